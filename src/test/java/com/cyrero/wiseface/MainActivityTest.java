/*
 * Exercises MainActivity under Robolectric, started with an intent as SplashActivity gives it,
 * against the app server. It covers tab switching and the tab bar's visibility limits, the sliding
 * menu's user header and rows, and header buttons that a page sets through the _wise JavaScript
 * bridge. It also covers back and exit, results from child activities, backend message broadcasts
 * with their badges, full-screen video and start-up network detection. Helpers build the activity
 * into the main field and idle the main looper 100 ms after each action. They read the web view's
 * last loaded URL and simulate page loads by calling its WebViewClient directly.
 */
package com.cyrero.wiseface;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.utils.NetworkDetector;
import com.cyrero.utils.PreferenceUtils;
import com.cyrero.widget.BadgeView;
import com.cyrero.wiseface.adapter.SlidingMenuListAdapter;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.entity.TabWidgetInfo;
import com.cyrero.wiseface.entity.UserInfo;
import com.cyrero.wiseface.helper.TabWidgetHelper;
import com.cyrero.wiseface.webview.JavaScriptController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The main screen, started as SplashActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Action of the message broadcast that MainActivity's receiver handles. The tests send it
	 * themselves with MessageId, MessageKind and MessageBody extras.
	 */
	private static final String MESSAGE = "com.cyrero.wiseface.BackendFetchMessage";

	/**
	 * Set by start. One test restarts it twice, replacing the earlier activity.
	 */
	private MainActivity main;

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	/** An app whose createFragment gives its own fragment for the "Me" tab, as a caller may. */
	public static class MeFragmentApp extends WiseApplication {
		@Override
		public Fragment createFragment(String name, Activity ctx) {
			// Returns a plain Fragment only for the me page and null for every other name, so only
			// the third tab is expected to show a native fragment.
			return "pages/me.html".equals(name) ? new Fragment() : null;
		}
	}

	/** Starts the main screen as SplashActivity does, with these start extras. */
	private void start(Intent extras) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The extras are copied into an explicit MainActivity intent, and null gives a plain
		// start. setup takes the activity through create, start, resume and visible.
		main = Robolectric.buildActivity(MainActivity.class, extras == null ? it : it.putExtras(extras)).setup().get();
		idle();
	}

	private static void idle() {
		// 100 ms of main-looper time lets posted and briefly delayed work run after each step.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String url(String relative) {
		return main.getString(R.string.wise_server_base) + relative;
	}

	private WebView web() {
		return (WebView) main.findViewById(R.id.webView1);
	}

	private String lastUrl() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	/** The page at this address loads, as the web view reports it to its client. */
	private void pageLoaded(String url) {
		WebView w = web();
		// The shadow web view loads nothing by itself, so the activity's own client is told that
		// the page started and finished, in that order.
		shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
		idle();
	}

	private JavaScriptController page() {
		// Null when no _wise bridge is attached to the current page.
		return (JavaScriptController) shadowOf(web()).getJavascriptInterface("_wise");
	}

	private RadioButton tab(int i) {
		return (RadioButton) ((RadioGroup) main.findViewById(R.id.tabhost_width_menu)).getChildAt(i);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	/**
	 * Fails unless the latest alert is showing with exactly this message.
	 */
	private static AlertDialog confirmDialog(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private void webViewActivityStarted(String initUrl) {
		// The child page is opened for result, with the URL under WebViewInitUrl, request code 1
		// and the activity's current refresh id.
		ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(initUrl, r.intent.getStringExtra("WebViewInitUrl"));
		assertEquals(1, r.requestCode);
		assertEquals(main.getCurrentRefreshId(), r.intent.getStringExtra("_ParentRefreshId"));
	}

	@Test
	public void tabsShowTheirPagesAndSwitch() {
		start(null);
		// On the home tab the bottom bar and both right buttons show. Switching to find loads its
		// page, checks only tab 1 and hides both right buttons.
		assertEquals(View.VISIBLE, visibility(R.id.bottom_menu));
		assertEquals(View.VISIBLE, visibility(R.id.right_btn));
		assertEquals(View.VISIBLE, visibility(R.id.right_search_btn));

		tab(1).performClick();
		idle();
		assertEquals(url("pages/find.html"), lastUrl());
		assertEquals(Arrays.asList(false, true, false),
				Arrays.asList(tab(0).isChecked(), tab(1).isChecked(), tab(2).isChecked()));
		assertEquals(View.GONE, visibility(R.id.right_btn));
		assertEquals(View.GONE, visibility(R.id.right_search_btn));
	}

	@Test
	@Config(application = MeFragmentApp.class)
	public void scriptTabRunsAfterLoadAndAppFragmentTabShowsItsFragment() {
		start(null);
		// a tab whose action is a script, as raw/tabhost may give one
		((TabWidgetInfo) tab(1).getTag()).setActionUrl("javascript:showFind()");
		tab(1).performClick();
		idle();
		// A script tab first loads the main product page, and the script is expected to run only
		// once that page reports it finished loading.
		assertEquals(url(main.getString(R.string.product_main_url)), lastUrl());
		pageLoaded(lastUrl());
		assertEquals("javascript:showFind()", lastUrl());

		tab(2).performClick();
		idle();
		// Under MeFragmentApp, tab 2 shows the app's fragment in tabcontent and the web view
		// leaves the activity, so web() returns null.
		Fragment shown = main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		assertEquals(Fragment.class, shown.getClass());
		assertNull(web());
		assertTrue(tab(2).isChecked());
	}

	/** A tab page's link to another site takes no bridge with it; one to the server's own does. */
	@Test
	public void tabPageBridgesOnlyTheServersOwnPages() {
		start(null);
		WebView w = web();
		// A link to another host is still handled, but neither the _wise nor the android interface
		// is added. A link under the server base adds the android interface.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://localhost:18089/wise/pages/find.html");
		assertNull(page());
		assertNull(shadowOf(w).getJavascriptInterface("android"));
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url("pages/find.html"));
		assertNotNull(shadowOf(w).getJavascriptInterface("android"));
	}

	@Test
	public void tabBarHidesForOneTabAndOverTwenty() {
		// Limits traced: 1 tab shows the group but hides the bottom bar, 20 tabs show both, and 21
		// hide the group while the bottom stays. The rule therefore changes between 20 and 21.
		assertEquals("bar shown, bottom hidden", barWith(1));
		assertEquals("bar shown, bottom shown", barWith(20));
		assertEquals("bar hidden, bottom shown", barWith(21));
	}

	/** Inflates the tab bar from a tabhost file with this many tabs. */
	private static String barWith(int tabs) {
		StringBuilder json = new StringBuilder("{\"data\":[");
		// Each entry gets widgetId t0, t1 and so on, joined by commas. For example, 2 tabs give
		// two entries and one comma between them.
		for (int i = 0; i < tabs; i++) {
			json.append(i > 0 ? "," : "").append("{\"widgetId\":\"t").append(i)
					.append("\",\"caption\":\"T\",\"iconResource\":\"R.drawable.tab_home\",\"actionUrl\":\"p\"}");
		}
		final byte[] raw = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
		Context app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		// A wrapping context whose Resources answer every openRawResource with these bytes, so
		// inflaterTabWidget reads the built JSON in place of R.raw.tabhost. Other resource calls
		// use the real assets, metrics and configuration.
		Context ctx = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new ByteArrayInputStream(raw);
					}
				};
			}
		};
		LinearLayout bottom = new LinearLayout(app);
		RadioGroup group = new RadioGroup(app);
		// Only the visibility of the group and the bottom bar is read afterwards.
		TabWidgetHelper.inflaterTabWidget(ctx, bottom, group, R.raw.tabhost, null, null);
		return "bar " + (group.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", bottom "
				+ (bottom.getVisibility() == View.VISIBLE ? "shown" : "hidden");
	}

	@Test
	public void slidingMenuShowsUserAndRowsAndOpensARowPage() {
		// The user is saved before start, so the menu header shows this name and fetches this
		// avatar path from the server.
		UserInfo user = new UserInfo();
		user.setFullName("Demo User");
		user.setUserAvator("files/avatar.png");
		((WiseApplication) RuntimeEnvironment.getApplication()).saveCurrentUserInfo(user);
		start(null);
		assertEquals("Demo User", ((TextView) main.findViewById(R.id.name)).getText().toString());
		final ImageView portrait = (ImageView) main.findViewById(R.id.portrait);
		// The portrait starts as the default user icon, so a different source resource id means
		// the downloaded avatar replaced it.
		assertTrue("avatar from the server", Idle.until(
				() -> shadowOf(portrait.getDrawable()).getCreatedFromResId() != R.drawable.icon_user_normal));

		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Row 0 is a normal entry with text, icon and body. Row 2 is a divider, which shows its
		// divide view and hides the body.
		View orders = list.getAdapter().getView(0, null, list);
		assertEquals("My orders", ((TextView) orders.findViewById(R.id.menu_text)).getText().toString());
		assertTrue(((ImageView) orders.findViewById(R.id.menu_logo)).getDrawable() != null);
		assertEquals(View.VISIBLE, orders.findViewById(R.id.menu_body).getVisibility());
		View divider = list.getAdapter().getView(2, null, list);
		assertEquals(View.VISIBLE, divider.findViewById(R.id.menu_divide).getVisibility());
		assertEquals(View.GONE, divider.findViewById(R.id.menu_body).getVisibility());

		// The menu button stays hidden until a page has loaded. After the home page loads,
		// clicking it opens the sliding menu.
		assertEquals(View.GONE, visibility(R.id.left_button));
		pageLoaded(url("pages/home.html"));
		click(R.id.left_button);
		assertTrue(main.getSlidingMenu().isMenuShowing());

		// Clicking row 0 loads the orders page in the main web view and closes the menu once the
		// idle lets that run.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(url("pages/orders.html"), lastUrl());
		assertFalse(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void menuRowsShowBadgesAndUrlIconsAndRunScriptsAndCommands() {
		WiseApplication app = (WiseApplication) RuntimeEnvironment.getApplication();
		TokenInfo token = new TokenInfo();
		token.setToken("t-1001");
		token.setSessionToken("s-1001");
		// The token is saved before start, so the server root gets the SessionToken cookie that
		// sign-out is later shown to remove.
		app.saveCurrentToken(token);
		start(null);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// One row has an icon resource that does not exist, an iconUrl and an alternative of 5.
		// The other has an empty icon resource.
		MenuInfo row = new MenuInfo();
		row.setCaption("Messages");
		row.setIconResource("R.drawable.no_such_icon");
		row.setIconUrl(url("files/avatar.png"));
		row.setAlternative("5");
		row.setVisible(true);
		MenuInfo plain = new MenuInfo();
		plain.setCaption("Plain");
		plain.setIconResource("");
		plain.setVisible(true);
		SlidingMenuListAdapter adapter = new SlidingMenuListAdapter(main, Arrays.asList(row, plain));
		View v = adapter.getView(0, null, list);
		TextView badge = (TextView) v.findViewById(R.id.menu_number);
		// A non-empty alternative shows as the number badge.
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", badge.getText().toString());
		final ImageView logo = (ImageView) v.findViewById(R.id.menu_logo);
		// The missing resource icon is replaced by the image loaded from iconUrl.
		assertTrue("icon from iconUrl", Idle.until(() -> logo.getDrawable() != null));
		// Recycling the same view for the plain row returns it and must hide the badge, so a
		// reused row carries no stale number.
		assertSame(v, adapter.getView(1, v, list));
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("Plain", ((TextView) v.findViewById(R.id.menu_text)).getText().toString());

		SlidingMenuFragment menu = (SlidingMenuFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.menu_frame);
		// A javascript: action from the menu fragment loads into the main web view.
		menu.doActionByUrl("javascript:showOrders()");
		assertEquals("javascript:showOrders()", lastUrl());
		// autoset starts the platform's background-apps settings screen, from the fragment and
		// from the activity alike, and nothing else starts after it.
		menu.doActionByUrl("autoset");
		assertEquals("com.android.settings.BackgroundApplicationsManager",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.doActionByUrl("autoset");
		assertEquals("com.android.settings.BackgroundApplicationsManager",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull("no page opens on autoset", shadowOf(main).getNextStartedActivity());
		// With checkActivities on, Robolectric only starts resolvable activities. No such settings
		// screen is installed, so autoset must start nothing and not throw. The check is turned
		// off again for the rest of the test.
		shadowOf(main.getApplication()).checkActivities(true);
		main.doActionByUrl("autoset");
		assertNull("a device without that settings screen opens nothing", shadowOf(main).getNextStartedActivity());
		shadowOf(main.getApplication()).checkActivities(false);
		// Row 3 asks to exit, and the negative button keeps the activity open.
		list.performItemClick(null, 3, 3);
		idle();
		press(confirmDialog("Do you want to exit WiseFace?"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		String root = url("");
		assertTrue(CookieManager.getInstance().getCookie(root).contains("SessionToken=s-1001"));
		// Sign-out confirmed with the positive button stores empty strings for both tokens,
		// removes the server root's cookie and finishes the activity.
		menu.doActionByUrl("signout");
		idle();
		press(confirmDialog("Do you want to exit WiseFace?"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", new PreferenceUtils(app).get("_WiseToken"));
		assertEquals("", new PreferenceUtils(app).get("_WiseSessionToken"));
		assertNull(CookieManager.getInstance().getCookie(root));
		assertTrue(main.isFinishing());
	}

	@Test
	public void headerButtonsRunThePageActions() {
		start(null);
		// Two popup items are given as JSON. The second has no iconResource, so its row shows the
		// default menu icon.
		page().setRightButtonWithMenu("R.drawable.header_add_btn",
				"[{\"caption\":\"Orders\",\"actionUrl\":\"" + url("pages/orders.html")
						+ "\",\"iconResource\":\"R.drawable.menu_icon_order\"},"
						+ "{\"caption\":\"Top\",\"actionUrl\":\"javascript:toTop()\"}]");
		idle();
		click(R.id.right_btn);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView items = (ListView) popup.getContentView().findViewById(R.id.title_list);
		assertEquals(R.drawable.menu_icon_order, iconOf(items, 0));
		assertEquals(R.drawable.icon_menu_default, iconOf(items, 1));
		// An item with an http URL opens WebViewActivity for result, while a javascript: item
		// loads into the current web view.
		items.performItemClick(null, 0, 0);
		webViewActivityStarted(url("pages/orders.html"));
		click(R.id.right_btn);
		items.performItemClick(null, 1, 1);
		assertEquals("javascript:toTop()", lastUrl());

		// With a single action, the right button runs it directly and no popup opens.
		page().setRightButton("R.drawable.search", "javascript:cart()");
		idle();
		click(R.id.right_btn);
		assertEquals("javascript:cart()", lastUrl());

		page().setLeftButton("Close", "R.drawable.icon_back_arraw", "javascript:closeAll()");
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.header_left_alter));
		TextView close = (TextView) main.findViewById(R.id.left_button_alter);
		assertEquals("Close", close.getText().toString());
		// Index 2 is the right-hand compound drawable. Non-zero width means it was given bounds
		// for drawing.
		assertTrue("icon drawn beside the text", close.getCompoundDrawables()[2].getBounds().width() > 0);
		click(R.id.left_button_alter);
		assertEquals("javascript:closeAll()", lastUrl());

		assertEquals(View.GONE, visibility(R.id.left_button2));
		// With two history entries, once a page loads the back button left_button2 replaces the
		// menu button, and clicking it calls goBack once.
		shadowOf(web()).pushEntryToHistory(url("pages/home.html"));
		shadowOf(web()).pushEntryToHistory(url("pages/orders.html"));
		pageLoaded(url("pages/orders.html"));
		assertEquals(View.VISIBLE, visibility(R.id.left_button2));
		assertEquals(View.GONE, visibility(R.id.left_button));
		click(R.id.left_button2);
		assertEquals(1, shadowOf(web()).getGoBackInvocations());

		click(R.id.right_search_btn);
		// The search button loads the search URL with an empty query and fixed sort and paging
		// parameters.
		assertEquals(main.getString(R.string.search_product_url)
				+ "?q=&sort=sales&asc=desc&cid=0&brand=0&vid=0&page=1", lastUrl());
	}

	private static int iconOf(ListView items, int position) {
		// Index 0 is the row's left compound drawable, and the method returns the resource id it
		// was created from.
		TextView row = (TextView) items.getAdapter().getView(position, null, items);
		return shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void backGoesBackThenAsksToExitAndExitFinishesAll() {
		start(null);
		// A second activity is started so the test can show that exit finishes it too.
		Activity other = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(main, WebViewActivity.class).putExtra("WebViewInitUrl", url("pages/orders.html")))
				.setup().get();
		shadowOf(web()).pushEntryToHistory(url("pages/home.html"));
		shadowOf(web()).pushEntryToHistory(url("pages/find.html"));
		// With back history, the first back goes back in the web view and no dialog appears.
		main.onBackPressed();
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The second back shows the exit dialog, and confirming finishes both this activity and
		// the other one.
		main.onBackPressed();
		idle();
		press(confirmDialog("Do you want to exit WiseFace?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void resultsReloadThePageCloseOnLogoutOrReachThePage() {
		start(null);
		// reloads holds the expected running total. Any result from a page opened by
		// doActionByUrl, even a cancel with no data, reloads the web view once.
		int reloads = 0;
		main.doActionByUrl(url("pages/orders.html"));
		Intent child = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(child, Activity.RESULT_CANCELED, null);
		assertEquals(++reloads, shadowOf(web()).getReloadInvocations());

		// For the scan started by openScanQrcode, a cancel changes nothing and code 80001 reloads.
		// OK reloads and hands the result and the request code string to the page's wiseCallback.
		page().openScanQrcode("code1");
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
		assertEquals(reloads, shadowOf(web()).getReloadInvocations());
		shadowOf(main).receiveResult(scan, 80001, new Intent());
		assertEquals(++reloads, shadowOf(web()).getReloadInvocations());
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "abc"));
		assertEquals(++reloads, shadowOf(web()).getReloadInvocations());
		assertEquals("javascript:window.wiseCallback.setScanQrcodeResult('abc', 'code1');", lastUrl());

		// Code 90001 finishes the activity. A message broadcast after that must show no dialog.
		shadowOf(main).receiveResult(scan, 90001, null);
		assertTrue(main.isFinishing());
		main.sendBroadcast(new Intent(MESSAGE).putExtra("MessageId", 3).putExtra("MessageBody", "late"));
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backendMessageAsksToOpenTheMessageList() {
		start(null);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification.Builder(main).setSmallIcon(R.drawable.ic_launcher).build();
		// Two notifications are posted so the test can show that a message with MessageId 7
		// cancels only notification 7.
		nm.notify(7, n);
		nm.notify(8, n);
		main.sendBroadcast(new Intent(MESSAGE).putExtra("MessageId", 7).putExtra("MessageBody", "New order"));
		idle();
		assertNull(shadowOf(nm).getNotification(7));
		assertTrue(shadowOf(nm).getNotification(8) != null);
		// Confirming the alert opens the backend message list page in WebViewActivity.
		press(confirmDialog("New order"), AlertDialog.BUTTON_POSITIVE);
		webViewActivityStarted(url(main.getString(R.string.url_backend_message_list)));
		// A kind message for the me tab clears every remaining notification, including 8.
		main.sendBroadcast(new Intent(MESSAGE).putExtra("MessageKind", "me").putExtra("MessageBody", "x"));
		idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void kindMessagesBadgeTheirTabAndStartExtrasSelectIt() throws Exception {
		start(null);
		// An unknown kind makes no badge, so after both broadcasts the map holds only the find
		// entry.
		main.sendBroadcast(new Intent(MESSAGE).putExtra("MessageKind", "nothing").putExtra("MessageBody", "x"));
		main.sendBroadcast(new Intent(MESSAGE).putExtra("MessageKind", "find").putExtra("MessageBody", "x"));
		idle();
		Map<?, ?> badges = badges();
		assertEquals(1, badges.size());
		BadgeView badge = (BadgeView) badges.get("find");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		// The badge background is a GradientDrawable in the app's red.
		assertEquals(main.getResources().getColor(R.color.red),
				((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
		// cancelBadge hides the badge, and the next find message shows the same BadgeView again
		// instead of creating another.
		main.cancelBadge("find");
		assertEquals(View.GONE, badge.getVisibility());
		main.sendBroadcast(new Intent(MESSAGE).putExtra("MessageKind", "find").putExtra("MessageBody", "y"));
		idle();
		assertSame(badge, badges().get("find"));
		assertEquals(View.VISIBLE, badge.getVisibility());
		// cancelCurrentBadge acts only on the checked tab. While home is checked the find badge
		// stays, and after switching to find it hides.
		main.cancelCurrentBadge();
		assertEquals(View.VISIBLE, badge.getVisibility());
		tab(1).performClick();
		idle();
		main.cancelCurrentBadge();
		assertEquals(View.GONE, badge.getVisibility());

		// Start extras with kind me select tab 2 and load the me page. Extras with a MessageId
		// show the body as an alert on start.
		start(new Intent().putExtra("MessageBody", "z").putExtra("MessageKind", "me"));
		assertTrue(tab(2).isChecked());
		assertEquals(url("pages/me.html"), lastUrl());
		start(new Intent().putExtra("MessageBody", "Your order shipped").putExtra("MessageId", 9));
		confirmDialog("Your order shipped");
	}

	private Map<?, ?> badges() throws Exception {
		// The private map is read by reflection so its entries can be compared by identity.
		Field f = MainActivity.class.getDeclaredField("badgeViewMap");
		f.setAccessible(true);
		return (Map<?, ?>) f.get(main);
	}

	@Test
	public void fullScreenVideoHidesTheHeaderUntilItEnds() {
		start(null);
		WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
		View video = new View(main);
		// onShowCustomView hides the header and shows the player container until onHideCustomView
		// restores the header.
		chrome.onShowCustomView(video, () -> { });
		assertEquals(View.GONE, visibility(R.id.headerToolbar));
		assertEquals(View.VISIBLE, visibility(R.id.activity_view_player));
		chrome.onHideCustomView();
		assertEquals(View.VISIBLE, visibility(R.id.headerToolbar));

		// Back during full-screen video ends the video and restores the header instead of asking
		// to exit.
		chrome.onShowCustomView(video, () -> { });
		main.onBackPressed();
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.headerToolbar));
		assertNotEquals(View.VISIBLE, visibility(R.id.activity_view_player));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startDetectsTheNetworkAndChecksForUpdateSilently() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity reports Wi-Fi disconnected and an active, connected LTE mobile network.
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
		shadowOf(cm).setActiveNetworkInfo(lte);
		// the detected type is static: another one first, so that the start's detection shows
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		NetworkDetector.detect(app);
		// Switched back to LTE before start, so only the start's own detection can report
		// Mobile4GNetwork.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// External storage is reported mounted for the start-up work.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		start(null);
		// Waits for the detection, then for every AsyncTask queued before now to end. The update
		// check must finish without a toast or a dialog.
		assertTrue(Idle.until(() -> NetworkDetector.getDetectedType() == NetworkDetector.NetworkType.Mobile4GNetwork));
		Idle.asyncTasksDone();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
