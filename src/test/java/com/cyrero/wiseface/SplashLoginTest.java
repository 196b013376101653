/*
 * Drives SplashActivity and LoginActivity under Robolectric against a local app server, then
 * checks the activity each one starts next, what it stores through PreferenceUtils and which
 * SessionToken cookie it leaves for the server base. The splash helper first drains intents that
 * earlier activities started, then builds the splash and hands it to next(), which polls until the
 * splash starts something and finishes. The login helper opens LoginActivity with or without a
 * parent refresh id. The sign-in helper fills both fields, clicks, and waits until either an
 * activity starts or an alert shows. The alert helper reads that alert. The server is started once
 * per class and shared by every test in it.
 */
package com.cyrero.wiseface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.cyrero.utils.PreferenceUtils;
import com.cyrero.wiseface.entity.SystemInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {

	/**
	 * Runs once before any test of the class. Because TestServers.start returns early when the
	 * port already answers, every test class reuses the same server process.
	 */
	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	/**
	 * Cookie and page-URL assertions are built from this resource string, so they follow whatever
	 * server base the build configures.
	 */
	private static String base() {
		return RuntimeEnvironment.getApplication().getString(R.string.wise_server_base);
	}

	/**
	 * A new wrapper is made on each call, and the tests call prefs() again after each step instead
	 * of keeping one.
	 */
	private static PreferenceUtils prefs() {
		return new PreferenceUtils(RuntimeEnvironment.getApplication());
	}

	/** Starts SplashActivity with the intent and returns the intent it starts next. */
	private static Intent splash(Intent it) {
		// drop what earlier activities started
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		// setup() takes the splash through create, start and resume. Its hand-off to the next
		// screen then completes on the looper, which is why next() polls instead of reading the
		// intent at once.
		return next(Robolectric.buildActivity(SplashActivity.class, it).setup().get());
	}

	/** Waits for the splash to start its next activity and end. */
	private static Intent next(final Activity splash) {
		// A one-element array lets the lambda store the intent it polled, since a lambda cannot
		// assign a local variable.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the first non-null result must
		// be captured here. Idle.until gives false if nothing ever starts, which fails the test.
		assertTrue(Idle.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
		// The splash must close itself once it has handed off. Otherwise it would stay under the
		// started screen.
		assertTrue(splash.isFinishing());
		return next[0];
	}

	/** LoginActivity opened as JavaScriptController.logout does, or as requireLogin does (a parent refresh id). */
	private static LoginActivity login(String parentRefreshId) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// With no id the screen behaves like a plain login. With an id it shows the cancel button,
		// as the last part of the sign-in test checks.
		if (parentRefreshId != null) {
			it.putExtra(BaseActivity.PARENT_REFRESH_ID, parentRefreshId);
		}
		return Robolectric.buildActivity(LoginActivity.class, it).setup().get();
	}

	/**
	 * Returns null when the attempt ends in an alert instead of a started activity. The
	 * wrong-password case relies on this.
	 */
	private static Intent signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.phone_text)).setText(user);
		((EditText) login.findViewById(R.id.pas_text)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		final ShadowActivity sa = shadowOf(login);
		final Intent[] next = new Intent[1];
		// The wait stops on either outcome, and its result is not asserted here, so each caller
		// decides which outcome it expects.
		Idle.until(() -> (next[0] = sa.getNextStartedActivity()) != null || alertMessage() != null);
		return next[0];
	}

	/** The message of the alert shown (not a loading dialog), or null. */
	private static String alertMessage() {
		// getShownDialogs also lists dialogs shown earlier in the test. The isShowing check skips
		// dismissed ones, and ProgressDialog is excluded because it is itself an AlertDialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof android.app.AlertDialog && !(d instanceof ProgressDialog)) {
				return shadowOf((android.app.AlertDialog) d).getMessage().toString();
			}
		}
		return null;
	}

	@Test
	public void startWithoutSessionShowsVersionRegistersPushClearsCookiesAndGoesToMain() {
		// Plants an old session cookie so the test can see that guest sign-in replaces it instead
		// of adding to it.
		CookieManager.getInstance().setCookie(base(), "SessionToken=old");
		// The push start counter is read before the splash runs because it is not reset per test,
		// so only the increase of one is checked.
		int pushStarts = PushManager.getStartCount();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionNumber)).getText().toString());
		assertEquals(pushStarts + 1, PushManager.getStartCount());
		assertEquals(PushConstants.LOGIN_TYPE_API_KEY, PushManager.getLoginType());
		assertEquals("wiseface-local-push-key", PushManager.getApiKey());
		assertTrue(((SplashActivity) splash).hasTourityLoginUrl());
		// Waiting for MainActivity also waits for the guest sign-in. The preference and cookie
		// checks below depend on it having finished.
		assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
		// signed in as a guest, whose session replaced the old cookie
		assertEquals(32, prefs().get("_WiseSessionToken").length());
		// The cookie string holds exactly the new session, so the old value is gone.
		assertEquals("SessionToken=" + prefs().get("_WiseSessionToken"), CookieManager.getInstance().getCookie(base()));
	}

	@Test
	public void signedInOnlyWithAnApplicationToken() {
		SystemInfo info = new SystemInfo();
		// A fresh SystemInfo reports signed out. Setting only an application token is enough to
		// report signed in.
		assertFalse(info.isUserSignedIn());
		info.setApplicationToken("t1");
		assertTrue(info.isUserSignedIn());
	}

	@Test
	public void startWithStoredSessionRenewsAValidTokenAndClearsAnUnknownOne() {
		// Signs alice in first so that the splash below starts with a stored session and token.
		assertNotNull(signIn(login(null), "alice", "alice456"));
		String session = prefs().get("_WiseSessionToken");
		String token = prefs().get("_WiseToken");
		assertFalse(session.isEmpty());

		// An empty intent means no link or notification extras, so the splash simply renews the
		// session and goes to MainActivity.
		Intent next = splash(new Intent());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(prefs().get("_WiseSessionToken").isEmpty());
		// A valid stored token renews the session: a different session value, the same token, and
		// the server's user id for alice.
		assertNotEquals(session, prefs().get("_WiseSessionToken"));
		assertEquals(token, prefs().get("_WiseToken"));
		assertEquals("1002", prefs().get("_WiseUserId"));

		// Replaces the stored token with one the server never issued. The splash still goes to
		// MainActivity, but clears both the session and the token to empty strings.
		prefs().put("_WiseToken", "not-issued");
		next = splash(new Intent());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", prefs().get("_WiseSessionToken"));
		assertEquals("", prefs().get("_WiseToken"));
	}

	@Test
	public void startFromAppUriOpensThePageAndNotificationExtrasReachMain() {
		String page = base() + "pages/orders.html";
		// The page URL is encoded so its own characters stay inside the url parameter. The
		// from=mail parameter is checked later as an extra.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("wiseface://open?url=" + Uri.encode(page) + "&from=mail"));
		// The manifest must route this ACTION_VIEW URI to SplashActivity, or a tapped link would
		// never reach the splash.
		assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		Intent next = splash(view);
		// The splash marks the intent for MainActivity so that Main opens a web view instead of
		// its own content.
		assertTrue(next.getBooleanExtra("ShouldDirectWebView", false));
		assertEquals("mail", next.getStringExtra("from"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// MainActivity forwards to WebViewActivity for a result, with the url parameter decoded
		// back to the full page address.
		Intent web = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(page, web.getStringExtra("WebViewInitUrl"));

		Intent note = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		note.putExtra("MessageBody", "Your order shipped");
		note.putExtra("MessageTitle", "Orders");
		note.putExtra("MessageId", 7);
		note.putExtra("MessageKind", "me");
		// Notification extras pass through the splash unchanged to the intent it starts, including
		// the int MessageId.
		next = splash(note);
		assertEquals("Your order shipped", next.getStringExtra("MessageBody"));
		assertEquals("Orders", next.getStringExtra("MessageTitle"));
		assertEquals(7, next.getIntExtra("MessageId", 0));
	}

	@Test
	public void loginEnablesOnBothFieldsClearsAndSignsInOrFails() {
		LoginActivity login = login(null);
		EditText phone = (EditText) login.findViewById(R.id.phone_text);
		EditText pas = (EditText) login.findViewById(R.id.pas_text);
		// Without a parent refresh id there is nothing to return to, so the cancel button stays
		// hidden.
		assertEquals(android.view.View.GONE, login.findViewById(R.id.left_button_cancel).getVisibility());
		assertFalse(login.findViewById(R.id.login_btn).isEnabled());
		phone.setText("demo");
		// The login button is enabled only when both fields are non-empty. Filling one field keeps
		// it off, and clearing the password turns it off again.
		assertFalse(login.findViewById(R.id.login_btn).isEnabled());
		pas.setText("x");
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());
		login.findViewById(R.id.delete_pas).performClick();
		assertEquals("", pas.getText().toString());
		assertFalse(login.findViewById(R.id.login_btn).isEnabled());
		login.findViewById(R.id.delete_phone).performClick();
		assertEquals("", phone.getText().toString());

		// A wrong password starts nothing, so the helper returns null. An alert shows
		// msg_userpassword_failed and no session is stored.
		assertNull(signIn(login, "demo", "wrong"));
		assertEquals(login.getString(R.string.msg_userpassword_failed), alertMessage());
		assertEquals("", prefs().get("_WiseSessionToken"));
		// Dismissed so that the next sign-in does not stop early on this stale alert.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Intent next = signIn(login, "demo", "demo123");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		String session = prefs().get("_WiseSessionToken");
		// Success stores a 32-character session and token, plus the profile fields the server
		// returns for demo. The password is stored as an empty string.
		assertEquals(32, session.length());
		assertEquals(32, prefs().get("_WiseToken").length());
		assertEquals("1001", prefs().get("_WiseUserId"));
		assertEquals("Demo User", prefs().get("_WiseFullName"));
		assertEquals("demo", prefs().get("_WiseLoginName"));
		assertEquals("13800000001", prefs().get("_WiseMobile"));
		assertEquals("", prefs().get("_WisePassword"));
		assertEquals("SessionToken=" + session, CookieManager.getInstance().getCookie(base()));

		// With a parent refresh id the cancel button shows. Clicking it ends the screen with
		// RESULT_CANCELED.
		LoginActivity required = login("parent-page");
		assertEquals(android.view.View.VISIBLE, required.findViewById(R.id.left_button_cancel).getVisibility());
		required.findViewById(R.id.left_button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(required).getResultCode());
		assertTrue(required.isFinishing());
	}

	@Test
	public void smsCodeButtonRequestsACodeAndCountsDown() {
		LoginActivity login = login(null);
		TimeButton code = (TimeButton) login.findViewById(R.id.login_msg_code);
		// The label the button shows before any click, and again once a countdown ends.
		assertEquals("验证码", code.getText().toString());
		// a number of this run only, so that the code the server logs for it is this request's
		String phone = String.format("138%08d", Math.floorMod(System.nanoTime(), 100000000L));
		((EditText) login.findViewById(R.id.phone_text)).setText(phone);
		code.performClick();
		// The click time is taken at once so that the countdown checks below can be measured from
		// it.
		long clicked = SystemClock.elapsedRealtime();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The request shows a ProgressDialog with the login_code message while it is in flight.
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		assertEquals(login.getString(R.string.login_code), shadowOf((ProgressDialog) loading).getMessage().toString());
		assertFalse(code.isEnabled());
		// The button turns off and shows the full 60-second count as soon as it is clicked, before
		// any reply arrives.
		assertEquals("60秒", code.getText().toString());
		// the server's reply closes the loading dialog, with no alert
		assertTrue(Idle.until(() -> !loading.isShowing()));
		assertNull(alertMessage());
		// The server logs one line per code request, so this waits for the line naming this run's
		// number.
		assertTrue(Idle.until(() -> serverLog().contains("Login code for " + phone + " (device ")));

		// Advances the looper to 59.5 s after the click. If 300 ms have already passed, it idles
		// 59,200 ms. The label then shows the 1-second count and the button is still off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clicked + 59500 - SystemClock.elapsedRealtime()));
		assertEquals("1秒", code.getText().toString());
		assertFalse(code.isEnabled());
		// One more second reaches 60.5 s, so the label returns to its idle text and the button
		// turns back on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("验证码", code.getText().toString());
		assertTrue(code.isEnabled());
	}

	private static String serverLog() {
		try {
			// Reads the output file that TestServers redirects the process to, decoded as UTF-8.
			return new String(Files.readAllBytes(TestServers.log(TestServers.APP_SERVER_PORT).toPath()), "UTF-8");
		} catch (IOException e) {
			// An unreadable or not-yet-written log counts as empty, so a polling caller simply
			// tries again.
			return "";
		}
	}

	// an empty field, or one that is not a phone number, gets the alert and sends no request
	@Test
	public void smsCodeButtonRefusesAnEmptyOrNonPhoneField() {
		LoginActivity login = login(null);
		TimeButton code = (TimeButton) login.findViewById(R.id.login_msg_code);
		EditText phone = (EditText) login.findViewById(R.id.phone_text);
		// Covers an empty field and an 11-digit number beginning with 12. Both must get the same
		// alert.
		for (String text : new String[] { "", "12800000001" }) {
			phone.setText(text);
			code.performClick();
			// The field text is the assertion message, so a failure shows which input went wrong.
			assertEquals(text, login.getString(R.string.msg_username_empty), alertMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			// the button counts down all the same
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			// After 61 s the countdown started by the refused click has ended.
			assertTrue(code.isEnabled());
		}
		// No ProgressDialog was ever shown, which means neither click sent a request.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog);
		}
	}

	@Test
	public void registerAndForgetPasswordOpenTheirPages() {
		LoginActivity login = login(null);
		login.findViewById(R.id.login_register).performClick();
		// Register opens WebViewActivity for a result, on the server's register page, titled with
		// the login_register string.
		ShadowActivity.IntentForResult reg = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.class.getName(), reg.intent.getComponent().getClassName());
		assertEquals(base() + "pages/register.html", reg.intent.getStringExtra("WebViewInitUrl"));
		assertEquals(login.getString(R.string.login_register), reg.intent.getStringExtra("WebViewTitle"));

		login.findViewById(R.id.login_forget_pas).performClick();
		// Forget-password works the same way, with its own page and the login_forget_pas title.
		Intent fget = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(WebViewActivity.class.getName(), fget.getComponent().getClassName());
		assertEquals(base() + "pages/forgetpwd.html", fget.getStringExtra("WebViewInitUrl"));
		assertEquals(login.getString(R.string.login_forget_pas), fget.getStringExtra("WebViewTitle"));
	}
}
