/*
 * Exercises WebViewActivity by calling the WebViewClient and WebChromeClient it registered on its
 * WebView directly, as the browser engine would. Each test then checks views, loaded URLs,
 * registered JavaScript bridges, dialogs and started intents. Every test calls open() first: it
 * builds the activity on a page of the local app server and caches the web view, its shadow and
 * both clients in fields. idle() drains the main looper for work the activity posts from those
 * callbacks before a view is checked.
 */
package com.cyrero.wiseface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The page shell, played through the web view's client callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * A page under the app server's base. The bridge test treats pages under this host as the
	 * server's own.
	 */
	private static final String PAGE = TestServers.BASE + "pages/orders.html";

	/**
	 * These fields are null until open() fills them.
	 */
	private WebViewActivity activity;
	private WebView web;
	private ShadowWebView shadowWeb;
	private WebViewClient client;
	private WebChromeClient chrome;

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	private void open() {
		// The extras the activity reads for its first URL and its header title.
		Intent it = new Intent(Intent.ACTION_VIEW).putExtra("WebViewInitUrl", PAGE).putExtra("WebViewTitle", "Orders");
		activity = Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
		web = (WebView) activity.findViewById(R.id.webView1);
		shadowWeb = shadowOf(web);
		// ShadowWebView keeps the clients the activity set, which lets the tests fire callbacks
		// without a real engine.
		client = shadowWeb.getWebViewClient();
		chrome = shadowWeb.getWebChromeClient();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void opensTitledPageWithHeaderProgressAndBack() {
		open();
		assertEquals(PAGE, shadowWeb.getLastLoadedUrl());
		assertEquals("Orders", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, visibility(R.id.headerToolbar));
		// A title reported by the page replaces the one from the WebViewTitle extra.
		chrome.onReceivedTitle(web, "My orders");
		assertEquals("My orders", ((TextView) activity.findViewById(R.id.title)).getText().toString());

		client.onPageStarted(web, PAGE, null);
		// The progress layout is shown from posted work, so the looper is drained before checking
		// it.
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.progressLayout));
		assertFalse(activity.progressCancelled());
		activity.findViewById(R.id.btnCancel).performClick();
		// The cancel button only records the cancellation. The layout is hidden later by
		// onPageFinished.
		assertTrue(activity.progressCancelled());

		// a first page cannot go back: no back button
		shadowWeb.setCanGoBack(false);
		// canGoBack is set before each onPageFinished because the back button's visibility is
		// decided there.
		client.onPageFinished(web, PAGE);
		idle();
		assertEquals(View.GONE, visibility(R.id.progressLayout));
		assertEquals(View.GONE, visibility(R.id.left_button2));

		shadowWeb.setCanGoBack(true);
		client.onPageFinished(web, PAGE);
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.left_button2));
		activity.findViewById(R.id.left_button2).performClick();
		// While history remains, back calls goBack once and keeps the screen open.
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// with no page left behind it, the back button closes the screen
		shadowWeb.setCanGoBack(false);
		activity.findViewById(R.id.left_button2).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksDialLoadInPlaceAndLoadErrorsShowErrorPage() {
		open();
		// A tel: link is handled by the activity (true), and it asks before dialing. Nothing
		// starts until the dialog is confirmed.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_dial_up, "10086"), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		// Confirming starts ACTION_DIAL, which opens the dialer with the number instead of placing
		// the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		// An https link is loaded in this same web view and reported as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://127.0.0.1:18089/wise/pages/a.html"));
		assertEquals("https://127.0.0.1:18089/wise/pages/a.html", shadowWeb.getLastLoadedUrl());
		// The asset error page and mailto: links return false, so the web view handles them
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/error.html"));
		assertFalse(client.shouldOverrideUrlLoading(web, "mailto:a@b.c"));

		// an error above ERROR_HOST_LOOKUP only tells the page
		client.onReceivedError(web, WebViewClient.ERROR_UNKNOWN, "unknown", PAGE);
		// ERROR_UNKNOWN is -1, above ERROR_HOST_LOOKUP at -2. It only clears the cache and calls
		// window.onWiseConnected() through a javascript: URL.
		assertTrue(shadowWeb.getLastLoadedUrl().contains("window.onWiseConnected()"));
		assertTrue(shadowWeb.wasClearCacheCalled());
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
		// A host lookup failure replaces the page with the bundled error page through
		// window.location.replace.
		assertEquals("javascript:window.location.replace(\"file:///android_asset/error.html\");",
				shadowWeb.getLastLoadedUrl());
	}

	/** The bridges serve the server's own pages only, not another site's, opened or linked to. */
	@Test
	public void bridgesOnlyForTheServersOwnPages() {
		open();
		// The activity itself is registered as the android bridge.
		assertSame(activity, shadowWeb.getJavascriptInterface("android"));
		client.shouldOverrideUrlLoading(web, "http://localhost:18089/wise/pages/find.html");
		assertNull(shadowWeb.getJavascriptInterface("_wise"));
		assertNull(shadowWeb.getJavascriptInterface("android"));
		// Returning to a page on the server's own host registers the _wise bridge again.
		client.shouldOverrideUrlLoading(web, PAGE);
		assertNotNull(shadowWeb.getJavascriptInterface("_wise"));
		Intent it = new Intent().putExtra("WebViewInitUrl", "http://localhost:18089/wise/pages/find.html");
		WebView other = Robolectric.buildActivity(WebViewActivity.class, it).setup().get().findViewById(R.id.webView1);
		// A screen opened directly on the other host never registers the bridge at all.
		assertNull(shadowOf(other).getJavascriptInterface("_wise"));
	}

	@Test
	public void pageAlertAndConfirmShowDialogs() {
		open();
		final Boolean[] settled = new Boolean[1];
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				settled[0] = result.getResult();
			}
		};
		// onJsAlert is handled (true). The JsResult is confirmed at once while the message shows
		// in a native dialog.
		assertTrue(chrome.onJsAlert(web, PAGE, "Saved", new JsResult(receiver)));
		assertEquals(Boolean.TRUE, settled[0]);
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		settled[0] = null;
		JsResult no = new JsResult(receiver);
		assertTrue(chrome.onJsConfirm(web, PAGE, "Delete?", no));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete?", shadowOf(dialog).getMessage().toString());
		// A confirm cannot be dismissed by back or an outside touch, so the page always gets an
		// answer from a button.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button cancels the JsResult. The test expects the shadow to record this and
		// the receiver to stay unset.
		assertTrue(shadowOf(no).wasCancelled());
		assertNull(settled[0]);

		chrome.onJsConfirm(web, PAGE, "Delete?", new JsResult(receiver));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button confirms, so the receiver gets TRUE.
		assertEquals(Boolean.TRUE, settled[0]);
	}

	@Test
	public void fullScreenVideoHidesHeaderUntilHiddenOrBack() {
		open();
		// Counts onCustomViewHidden calls so the test can check that hiding reports back exactly
		// once.
		final int[] hidden = new int[1];
		WebChromeClient.CustomViewCallback callback = new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden[0]++;
			}
		};
		ViewGroup player = (ViewGroup) activity.findViewById(R.id.activity_view_player);
		View video = new View(activity);
		chrome.onShowCustomView(video, callback);
		// Full screen puts the video in the player container and hides both the header and the
		// normal layout.
		assertEquals(View.VISIBLE, player.getVisibility());
		assertSame(video, player.getChildAt(0));
		assertEquals(View.GONE, visibility(R.id.headerToolbar));
		assertEquals(View.GONE, visibility(R.id.none_video_player_layout));

		chrome.onHideCustomView();
		// Hiding removes the video, restores both layouts and calls the engine's callback.
		assertEquals(0, player.getChildCount());
		assertEquals(View.VISIBLE, visibility(R.id.headerToolbar));
		assertEquals(View.VISIBLE, visibility(R.id.none_video_player_layout));
		assertEquals(1, hidden[0]);

		// back leaves full screen first, and only then closes the screen
		chrome.onShowCustomView(video, callback);
		// The first back press only leaves full screen. The second closes the screen.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, visibility(R.id.headerToolbar));
		assertEquals(0, player.getChildCount());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
