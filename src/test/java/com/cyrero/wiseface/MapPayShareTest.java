/*
 * Robolectric tests that play a page calling the "_wise" interface of a WebViewActivity, then
 * check what the app does in response: it starts the map or payment screen for a result, shows a
 * toast after a direct pay, or shows a share popup that sends to the chosen app. openPage builds
 * the activity from the extras a page launch uses, and script fetches the interface registered on
 * its web view. follow takes the activity the page started for a result, checks its request code
 * and class, and builds it from that intent. The app server, started once per class, serves PAGE.
 */
package com.cyrero.wiseface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrero.wiseface.fragments.BaiduMapFragement;
import com.cyrero.wiseface.webview.JavaScriptController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The page asks for the map, payment, direct pay and share through window._wise.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPayShareTest {
	/**
	 * Every test loads this page, and the share test also passes it as the shared URL, so the
	 * expected EXTRA_TEXT ends with it.
	 */
	static final String PAGE = TestServers.BASE + "pages/orders.html";

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	/** A web page opened as openWebPage opens one. */
	public static WebViewActivity openPage() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		it.putExtra(WebViewActivity.WebViewInitUrl, PAGE);
		it.putExtra(WebViewActivity.WebViewTitle, "Orders");
		// setup() runs create, start and resume, so the web view and its _wise interface exist
		// when this returns.
		return Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
	}

	public static JavaScriptController script(Activity page) {
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// Calling methods on this object is how the tests act as the page calling window._wise.
		return (JavaScriptController) shadowOf(web).getJavascriptInterface("_wise");
	}

	static <T extends Activity> T follow(Activity from, int requestCode, Class<T> cls) {
		// This takes the queued start off the shadow; if the call started nothing it is null and
		// the next line throws.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		// Building from the recorded intent gives the new activity the extras the page set, which
		// the tests read back through getIntent().
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	static void assertCustomHeader(Activity a) {
		// The custom title feature plus the title and left_button views is what the tests count as
		// the app's header.
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE));
		assertNotNull(a.findViewById(R.id.title));
		assertNotNull(a.findViewById(R.id.left_button));
	}

	@Test
	public void openMapShowsMapUnderHeader() {
		WebViewActivity page = openPage();
		script(page).openMap("m1", "/wise/api/points");
		BaiduMapActivity map = follow(page, BaiduMapActivity.REQUEST_MAP, BaiduMapActivity.class);
		assertEquals("/wise/api/points", map.getIntent().getStringExtra(BaiduMapActivity.FLAG_MAP_POINT_FETCH_URL));
		assertCustomHeader(map);
		assertNotNull(map.findViewById(R.id.progressLayout));

		// A PopupMenu supplies a real Menu without an action bar; the map fills it with exactly
		// one item, action_settings, and reports that item as handled.
		Menu menu = new PopupMenu(map, map.findViewById(R.id.title)).getMenu();
		assertTrue(map.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		assertTrue(map.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void mapFragmentShownByHost() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		BaiduMapFragement fragment = new BaiduMapFragement();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// commit() only schedules the transaction, so it is run here; otherwise getView() below
		// could still be null.
		host.getSupportFragmentManager().executePendingTransactions();
		View view = fragment.getView();
		assertNotNull(view);
		assertTrue(view.findViewById(R.id.text_splash) instanceof TextView);
		assertNotNull(view.findViewById(R.id.position_indicator));
		// A false return means the fragment does not claim the result for the new-page request
		// code.
		assertFalse(fragment.processActivityResult(JavaScriptController.NEW_WEBPAGE_REQUECE_CODE, Activity.RESULT_OK, new Intent()));
	}

	@Test
	public void paymentOpensPaymentScreen() {
		WebViewActivity page = openPage();
		// The four arguments come back below as the track id, title, description and price extras,
		// in that order.
		script(page).payment("T-100", "Order 100", "Two lessons", "99.00");
		PaymentActivity pay = follow(page, PaymentActivity.PAYMENT_REQUESTCODE, PaymentActivity.class);
		Intent it = pay.getIntent();
		assertEquals("T-100", it.getStringExtra(PaymentActivity.PAYMENT_TRACK_ID));
		assertEquals("Order 100", it.getStringExtra(PaymentActivity.PAYMENT_TITLE));
		assertEquals("Two lessons", it.getStringExtra(PaymentActivity.PAYMENT_DESC));
		assertEquals("99.00", it.getStringExtra(PaymentActivity.PAYMENT_PRICE));
		assertCustomHeader(pay);
	}

	@Test
	public void directPayIsNotPaidByTheStandIn() throws Exception {
		WebViewActivity page = openPage();
		final JavaScriptController script = script(page);
		// a page's calls come on the web view's script thread
		Thread js = new Thread(new Runnable() {
			@Override
			public void run() {
				script.directPay("alipay", "T-100", "Order 100", "Two lessons", "partner=1&sign=x");
			}
		});
		// Joining first means directPay has returned before the main looper is idled, so whatever
		// it posted to the main thread runs on the next line.
		js.start();
		js.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The only visible outcome is the pay_result_tip toast; no other activity is started.
		assertEquals(page.getString(R.string.pay_result_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void shareThisPageSendsToTheTargetApp() {
		WebViewActivity page = openPage();
		openPage(); // a second web view runs ShareUtils.init again
		// Arguments are the URL, title, text and image URL; the title becomes the subject, and the
		// text and URL become the body.
		script(page).shareThisPage(PAGE, "Orders", "My orders", TestServers.BASE + "files/avatar.png");
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The root view's layout params carry the gravity the popup was shown with: bottom,
		// centred horizontally.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, lp.gravity);

		GridView grid = (GridView) popup.getContentView().findViewById(R.id.share_gridview);
		// Seven share targets are listed, and position 4 is titled Weibo.
		assertEquals(7, grid.getAdapter().getCount());
		View weibo = grid.getAdapter().getView(4, null, grid);
		assertEquals("Weibo", ((TextView) weibo.findViewById(R.id.share_title)).getText().toString());

		weibo.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.sina.weibo", sent.getPackage());
		assertEquals("Orders", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the text, a space and the URL, e.g. "My orders " followed by PAGE.
		assertEquals("My orders " + PAGE, sent.getStringExtra(Intent.EXTRA_TEXT));

		// The cancel button dismisses the popup.
		popup.getContentView().findViewById(R.id.share_cancel).performClick();
		assertFalse(popup.isShowing());
	}
}
