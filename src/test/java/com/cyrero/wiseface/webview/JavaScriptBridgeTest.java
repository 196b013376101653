/*
 * Robolectric tests that open WebViewActivity, LoginActivity or MainActivity, fetch the
 * JavaScriptController registered as `_wise` on the webView1 WebView, and call its methods
 * directly. They then check the intents started, the result codes, the header views, the stored
 * session and the URL last loaded. Calls whose effects land through the main looper are followed
 * by idle(), and onBridgeThread first makes the call from a separate thread, as a page's script
 * does. Results between activities are fed back by hand with receiveResult, so each step of a
 * screen chain is checked on its own.
 */
package com.cyrero.wiseface.webview;

import static com.cyrero.wiseface.TestServers.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.utils.PreferenceUtils;
import com.cyrero.widget.ActionItem;
import com.cyrero.wiseface.Idle;
import com.cyrero.wiseface.LoginActivity;
import com.cyrero.wiseface.MainActivity;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.ScanBarCodeActivity;
import com.cyrero.wiseface.TestServers;
import com.cyrero.wiseface.WebViewActivity;
import com.cyrero.wiseface.WiseApplication;
import com.cyrero.wiseface.fragments.WebViewFragment;
import com.zxing.activity.CaptureActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A page calling the `_wise` bridge, as WebViewActivity and MainActivity host it. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeTest {

	/**
	 * Starts the app server once for the whole class; the page URLs below are built on
	 * TestServers.BASE.
	 */
	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	/**
	 * setup() creates, starts and resumes the activity, so its WebView and bridge exist before a
	 * test looks them up.
	 */
	private static WebViewActivity open(Intent it) {
		return Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
	}

	/**
	 * The page goes in the "WebViewInitUrl" extra, the same key the bridge fills when it opens a
	 * new page.
	 */
	private static WebViewActivity open(String url) {
		return open(new Intent(Intent.ACTION_VIEW).putExtra("WebViewInitUrl", url));
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webView1);
	}

	/**
	 * Reads the object the host added to the WebView under the name `_wise` from the WebView's
	 * shadow.
	 */
	private static JavaScriptController js(Activity a) {
		return (JavaScriptController) shadowOf(web(a)).getJavascriptInterface("_wise");
	}

	/**
	 * Runs every task queued on the main looper, such as view changes a bridge call posted, so the
	 * asserts after it see them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the bridge as a page does, from a thread other than the UI thread, then runs what it posted. */
	private static void onBridgeThread(Runnable call) {
		// A one-element array lets the lambda hand a Throwable back, since a lambda can only
		// capture effectively final locals.
		Throwable[] failed = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		t.start();
		try {
			// Waiting for the thread means any failure is recorded, and anything the call posted
			// is queued, before the check and the idle below.
			t.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Rethrows the worker's failure on the test thread, where JUnit sees it; an exception left
		// on the other thread would not fail the test.
		if (failed[0] != null)
			throw new AssertionError(failed[0]);
		idle();
	}

	private static WiseApplication app() {
		return (WiseApplication) RuntimeEnvironment.getApplication();
	}

	/** Opens the header's drop-down menu and returns its list. */
	private static ListView menu(Activity a) {
		// Each call clicks right_btn again and reads the list from the latest PopupWindow, so it
		// returns the rows as they are at that moment.
		a.findViewById(R.id.right_btn).performClick();
		return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.title_list);
	}

	private static int icon(Activity a, int id) {
		// Gives the drawable resource id the button's image was created from, so icons can be
		// compared with R.drawable ids.
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void navigationOpensClosesAndRefreshesParent() {
		WebViewActivity parent = open(BASE + "pages/list.html");
		js(parent).openWebPage(BASE + "pages/item.html", "Item");
		// openWebPage must start WebViewActivity for result with NEW_WEBPAGE_REQUECE_CODE,
		// carrying the url, the title and the parent's refresh id.
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(JavaScriptController.NEW_WEBPAGE_REQUECE_CODE, started.requestCode);
		assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(BASE + "pages/item.html", started.intent.getStringExtra("WebViewInitUrl"));
		assertEquals("Item", started.intent.getStringExtra("WebViewTitle"));
		assertEquals(parent.getCurrentRefreshId(), started.intent.getStringExtra("_ParentRefreshId"));

		// The child is built from the very intent the parent started, so it carries
		// _ParentRefreshId.
		WebViewActivity child = open(started.intent);
		js(child).notifyWebViewRefresh();
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
		// After notifyWebViewRefresh leaves RESULT_OK in the child, handing that result to the
		// parent makes it reload its WebView once.
		shadowOf(parent).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
		assertEquals(1, shadowOf(web(parent)).getReloadInvocations());
		js(child).close();
		idle();
		assertTrue(child.isFinishing());

		// A fresh child from the same intent checks closeToRoot, which must finish it with result
		// code 80001.
		child = open(started.intent);
		js(child).closeToRoot();
		idle();
		assertTrue(child.isFinishing());
		assertEquals(80001, shadowOf(child).getResultCode());
		// Handing 80001 to the parent reloads it a second time, as RESULT_OK did, bringing the
		// count to 2.
		shadowOf(parent).receiveResult(started.intent, 80001, shadowOf(child).getResultIntent());
		assertEquals(2, shadowOf(web(parent)).getReloadInvocations());
		// the parent passes it on towards the root
		assertTrue(parent.isFinishing());
		assertEquals(80001, shadowOf(parent).getResultCode());
	}

	@Test
	public void switchMainScreenClosesLoginThatOpenedRegister() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The register button opens the register page for result from LoginActivity.
		login.findViewById(R.id.login_register).performClick();
		IntentForResult register = shadowOf(login).getNextStartedActivityForResult();
		WebViewActivity page = open(register.intent);
		// switchMainScreen starts MainActivity and finishes the page with 1001; LoginActivity then
		// finishes on receiving 1001, so neither screen stays open.
		js(page).switchMainScreen();
		assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1001, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
		shadowOf(login).receiveResult(register.intent, 1001, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void headerCallsReachTheHostsHeader() {
		WebViewActivity page = open(BASE + "pages/list.html");
		JavaScriptController js = js(page);
		// setRightButton takes an icon name and a URL: "search" shows R.drawable.search, and a
		// click loads the URL in the page's WebView.
		js.setRightButton("search", "javascript:find()");
		idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.right_btn).getVisibility());
		assertEquals(R.drawable.search, icon(page, R.id.right_btn));
		page.findViewById(R.id.right_btn).performClick();
		assertEquals("javascript:find()", shadowOf(web(page)).getLastLoadedUrl());

		// Items are a script-style array with unquoted keys; icons are named as "R.drawable.x",
		// and the item without iconResource gets icon_menu_default, as rows 0 and 1 show.
		js.setRightButtonWithMenu("R.drawable.header_add_btn",
				"[{caption:'Share',iconResource:'R.drawable.header_del_btn',actionUrl:'javascript:share()',menuId:'share'},{caption:'Help',actionUrl:'pages/help.html',menuId:'help'}]");
		idle();
		assertEquals(R.drawable.header_add_btn, icon(page, R.id.right_btn));
		ListView list = menu(page);
		assertEquals(2, list.getCount());
		assertEquals(R.drawable.header_del_btn, ((ActionItem) list.getItemAtPosition(0)).getDrawableResId());
		assertEquals(R.drawable.icon_menu_default, ((ActionItem) list.getItemAtPosition(1)).getDrawableResId());
		// Clicking a row loads that row's actionUrl.
		list.performItemClick(null, 0, 0);
		assertEquals("javascript:share()", shadowOf(web(page)).getLastLoadedUrl());

		// setLeftButton takes text, an icon name and a URL; the icon is checked as index 2 of
		// getCompoundDrawables, which is the drawable to the right of the text.
		js.setLeftButton("Done", "back", "javascript:done()");
		idle();
		assertEquals(View.VISIBLE, page.findViewById(R.id.header_left_alter).getVisibility());
		TextView left = (TextView) page.findViewById(R.id.left_button_alter);
		assertEquals("Done", left.getText().toString());
		assertTrue("icon drawn beside the text", left.getCompoundDrawables()[2].getBounds().width() > 0);
		left.performClick();
		assertEquals("javascript:done()", shadowOf(web(page)).getLastLoadedUrl());
		// An empty icon name still replaces the text on the same view.
		js.setLeftButton("Edit", "", "javascript:edit()");
		idle();
		assertEquals("Edit", left.getText().toString());

		// These calls come from a thread other than the UI thread, as a page's script makes them;
		// the header changes show only after onBridgeThread idles.
		onBridgeThread(() -> js.showSearchButton(true));
		assertEquals(View.VISIBLE, page.findViewById(R.id.right_search_btn).getVisibility());
		onBridgeThread(() -> js.showSearchButton(false));
		// showBuycarButton(false) hides right_btn, the same view setRightButton showed.
		onBridgeThread(() -> js.showBuycarButton(false));
		assertEquals(View.GONE, page.findViewById(R.id.right_search_btn).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.right_btn).getVisibility());
	}

	@Test
	public void sessionCallsSaveAndClearTheSignIn() {
		WebViewActivity page = open(BASE + "pages/me.html");
		JavaScriptController js = js(page);
		// The id must be 32 lowercase hex characters, kept under "_WiseDeviceId", and the same on
		// a second call.
		String id = js.getDeviceId();
		assertTrue(id.matches("[0-9a-f]{32}"));
		assertEquals(id, new PreferenceUtils(app()).get("_WiseDeviceId"));
		assertEquals(id, js.getDeviceId());

		// autoLogin sets the app's current token and user and a SessionToken cookie for BASE, all
		// checked below.
		js.autoLogin("1001", "demo", "13800000000", "Demo User", "img/demo.png", "tok-1");
		TokenInfo token = app().getCurrentToken();
		assertEquals("tok-1", token.getSessionToken());
		assertEquals("1001", token.getUserId());
		assertEquals("Demo User", app().getCurrentUserInfo().getFullName());
		assertEquals("demo", app().getCurrentUserInfo().getUserName());
		assertTrue(CookieManager.getInstance().getCookie(BASE).contains("SessionToken=tok-1"));
		// A saved password is put in place so clearSession can be seen removing it as well as
		// emptying the token and dropping BASE's cookies.
		new PreferenceUtils(app()).put("_WisePassword", "demo123");
		js.clearSession();
		assertEquals("", app().getCurrentToken().getSessionToken());
		assertEquals("", new PreferenceUtils(app()).get("_WisePassword"));
		assertNull(CookieManager.getInstance().getCookie(BASE));

		js.autoLogin("1001", "demo", "", "Demo User", "", "tok-2");
		// requireLogin empties the token signed in just above and opens LoginActivity for result,
		// carrying the page's refresh id.
		js.requireLogin();
		assertEquals("", app().getCurrentToken().getSessionToken());
		IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(page.getCurrentRefreshId(), login.intent.getStringExtra("_ParentRefreshId"));
		// The login screen is built from that intent; after signing in as demo it must finish
		// within Idle.until and start MainActivity.
		final LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		((EditText) loginActivity.findViewById(R.id.phone_text)).setText("demo");
		((EditText) loginActivity.findViewById(R.id.pas_text)).setText("demo123");
		loginActivity.findViewById(R.id.login_btn).performClick();
		assertTrue(Idle.until(loginActivity::isFinishing));
		assertEquals(MainActivity.class.getName(), shadowOf(loginActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutSignsOutOpensLoginAndReturns90001() {
		WebViewActivity page = open(BASE + "pages/me.html");
		js(page).autoLogin("1001", "demo", "", "Demo User", "", "tok-1");
		// logout empties the token, starts LoginActivity without a request code and finishes the
		// page with 90001.
		js(page).logout();
		assertEquals("", app().getCurrentToken().getSessionToken());
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals(90001, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	@Test
	public void openNativeOpensRegisteredScreenAndCallbacksFollowTheHandler() {
		WebViewActivity page = open(BASE + "pages/home.html");
		JavaScriptController js = js(page);
		// openNative names a screen by its simple class name; the JSON string arrives as the
		// "UserInfo" extra of the activity started for result.
		js.openNative(ScanBarCodeActivity.class.getSimpleName(), "{\"from\":\"home\"}");
		IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(ScanBarCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals("{\"from\":\"home\"}", scan.intent.getStringExtra("UserInfo"));
		assertEquals(page.getCurrentRefreshId(), scan.intent.getStringExtra("_ParentRefreshId"));

		// openScanQrcode starts CaptureActivity for result; its argument comes back as the second
		// argument of the script callback.
		js.openScanQrcode("code1");
		IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
		// The handler is set before the result arrives and names the script object whose
		// setScanQrcodeResult is called with the scanned text and "code1".
		js.setCallbackHandler("window.shop");
		shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("result", "x"));
		assertEquals("javascript:window.shop.setScanQrcodeResult('x', 'code1');", shadowOf(web(page)).getLastLoadedUrl());
	}

	@Test
	public void tabMenuAndOpenPageCallsOfATabPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		JavaScriptController js = js(main);
		// Selecting "find" checks widget_tab_2, unchecks widget_tab_1 and loads pages/find.html in
		// MainActivity's WebView.
		js.selectCurrentTabWidget("find");
		idle();
		assertTrue(((RadioButton) main.findViewById(R.id.widget_tab_2)).isChecked());
		assertFalse(((RadioButton) main.findViewById(R.id.widget_tab_1)).isChecked());
		assertEquals(BASE + "pages/find.html", shadowOf(web(main)).getLastLoadedUrl());
		// An unknown tab name leaves the checked tab as it was.
		js(main).selectCurrentTabWidget("nowhere");
		idle();
		assertTrue(((RadioButton) main.findViewById(R.id.widget_tab_2)).isChecked());

		// header calls of a tab page reach MainActivity's header
		JavaScriptController tabJs = js(main);
		onBridgeThread(() -> tabJs.showSearchButton(true));
		assertEquals(View.VISIBLE, main.findViewById(R.id.right_search_btn).getVisibility());

		// a sliding menu row named by the page hides and shows again
		ListAdapter slide = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListAdapter();
		// Hiding "orders" collapses the body of row 0 to GONE while row 1 stays visible; showing
		// it again restores row 0.
		tabJs.setMenuItemVisible("orders", false);
		idle();
		assertEquals(View.GONE, slide.getView(0, null, null).findViewById(R.id.menu_body).getVisibility());
		assertEquals(View.VISIBLE, slide.getView(1, null, null).findViewById(R.id.menu_body).getVisibility());
		tabJs.setMenuItemVisible("orders", true);
		idle();
		assertEquals(View.VISIBLE, slide.getView(0, null, null).findViewById(R.id.menu_body).getVisibility());

		// The tab's WebViewFragment is registered on the same WebView under "android"; its
		// openWebPage starts WebViewActivity with the fragment's own refresh id.
		WebViewFragment tab = (WebViewFragment) shadowOf(web(main)).getJavascriptInterface("android");
		tab.openWebPage(BASE + "pages/item.html");
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(JavaScriptController.NEW_WEBPAGE_REQUECE_CODE, started.requestCode);
		assertEquals(BASE + "pages/item.html", started.intent.getStringExtra("WebViewInitUrl"));
		assertEquals(tab.getCurrentRefreshId(), started.intent.getStringExtra("_ParentRefreshId"));
	}

	@Test
	public void pageMenuRowsHideAndShowByMenuId() {
		WebViewActivity page = open(BASE + "pages/list.html");
		JavaScriptController js = js(page);
		// In the header popup a hidden row is left out of the list: after hiding "share" one row,
		// "Help", remains.
		js.setRightButtonWithMenu("add", "[{caption:'Share',actionUrl:'javascript:share()',menuId:'share'},"
				+ "{caption:'Help',actionUrl:'javascript:help()',menuId:'help'}]");
		// Visibility set before the popup opens still applies, since menu() reads the rows each
		// time it opens them.
		js.setMenuItemVisible("share", false);
		idle();
		ListView rows = menu(page);
		assertEquals(1, rows.getCount());
		assertEquals("Help", ((ActionItem) rows.getItemAtPosition(0)).getTitle());
		js.setMenuItemVisible("share", true);
		idle();
		assertEquals(2, menu(page).getCount());
		// with every row hidden the menu button goes
		js.setMenuItemVisible("share", false);
		js.setMenuItemVisible("help", false);
		idle();
		assertEquals(View.GONE, page.findViewById(R.id.right_btn).getVisibility());
		// selecting a tab from a page with no tab bar does nothing
		js.selectCurrentTabWidget("find");
		idle();
		// The only check is that the page is not finishing after the call.
		assertFalse(page.isFinishing());
	}
}
