/*
 * Drives NetworkDetector through Robolectric's shadow ConnectivityManager and TelephonyManager.
 * The networks helper sets which interfaces are connected, detect reads them, and each test checks
 * the detected type and the connected flag. Detection on Wi-Fi also runs a background probe, which
 * Idle.asyncTasksDone waits for. Pointing http.proxyPort at a gateway server makes that probe
 * report a sign-in requirement. A sign-in dialog is expected only when detect is given an
 * Activity. The last test times the network-exception window with real sleeps.
 */
package com.cyrero.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cyrero.utils.NetworkDetector.NetworkType;
import com.cyrero.wiseface.Idle;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.TestServers;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * NetworkDetector's state is static and the app's start detects too (its Wi-Fi probe running in the
 * background): each test first lets that probe finish, then sets the interfaces it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDetectorTest {

	@BeforeClass
	public static void startServer() {
		// One server serves every test in the class.
		TestServers.startAppServer();
	}

	@Before
	public void finishStartProbe() {
		// Called before each test so a probe still running cannot overwrite the state the test
		// sets.
		Idle.asyncTasksDone();
	}

	/** Makes the interfaces of the given types available (subtype for mobile) and the others not. */
	private static void networks(int subtype, int... available) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only these three types are set. Each is connected when listed in available and
		// disconnected otherwise, with its available and connected flags matching.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX }) {
			boolean on = false;
			for (int a : available) {
				on |= a == type;
			}
			NetworkInfo.DetailedState state = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(state, type, subtype, on, on));
		}
		// The subtype is also set on the telephony manager, so either source gives the same mobile
		// generation.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(subtype);
	}

	// the type by interface and mobile subtype
	@Test
	public void detectsTheTypeFromTheAvailableInterfaces() {
		Context app = RuntimeEnvironment.getApplication();
		int[] subtypes = { TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_LTE,
				TelephonyManager.NETWORK_TYPE_UMTS };
		// GPRS maps to plain mobile, LTE to 4G and UMTS to 3G.
		NetworkType[] types = { NetworkType.MobileNetwork, NetworkType.Mobile4GNetwork, NetworkType.Mobile3GNetwork };
		for (int i = 0; i < subtypes.length; i++) {
			networks(subtypes[i], ConnectivityManager.TYPE_MOBILE);
			assertTrue(NetworkDetector.detect(app));
			assertEquals(types[i], NetworkDetector.getDetectedType());
			assertTrue(NetworkDetector.isNetworkConnected());
		}

		// WiMAX counts as Wi-Fi. Its probe is waited out so it cannot finish during the next step.
		networks(0, ConnectivityManager.TYPE_WIMAX);
		NetworkDetector.detect(app);
		assertEquals(NetworkType.WifiConnected, NetworkDetector.getDetectedType());
		Idle.asyncTasksDone();

		// the network is lost
		networks(0);
		assertTrue(NetworkDetector.detect(app));
		assertEquals(NetworkType.NoNetworks, NetworkDetector.getDetectedType());
		assertFalse(NetworkDetector.isNetworkConnected());
	}

	// the Wi-Fi probe, plain and behind a sign-in gateway
	@Test
	public void wifiProbeFindsASignInGatewayAndTheDialogOpensTheBrowser() throws Exception {
		// A real Activity, so the detector has a window to show its dialog in.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		networks(0, ConnectivityManager.TYPE_WIFI);
		NetworkDetector.detect(activity);
		Idle.asyncTasksDone();
		assertEquals(NetworkType.WifiConnected, NetworkDetector.getDetectedType());
		assertTrue(NetworkDetector.isNetworkConnected());
		// Without the gateway the probe succeeds and no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		int port;
		// Binding to port 0 picks a free port, which is released for the gateway to take.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		TestServers.startGatewayServer(port);
		String proxyPort = System.getProperty("http.proxyPort");
		// HTTP requests now go through the gateway; the old value is put back in finally.
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			// not from an Activity: no dialog
			NetworkDetector.detect(RuntimeEnvironment.getApplication());
			Idle.asyncTasksDone();
			assertEquals(NetworkType.WifiRequiredLogin, NetworkDetector.getDetectedType());
			assertFalse(NetworkDetector.isNetworkConnected());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			NetworkDetector.detect(activity);
			// The dialog appears asynchronously, so the test polls until it shows.
			assertTrue(Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		assertEquals(NetworkType.WifiRequiredLogin, NetworkDetector.getDetectedType());
		assertFalse(NetworkDetector.isNetworkConnected());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.network_connected_require_login), shadowOf(dialog).getMessage().toString());
		// The positive button should open a browser view on the returned address. Idling the main
		// looper runs the work the click posts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://www.baidu.com?mtrack="));
		assertFalse(dialog.isShowing());
	}

	// the login dialog closed with the back key: the next prompt shows again
	@Test
	public void loginDialogClosedByBackShowsAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Run twice: a dialog dismissed with back must not stop the next call from showing one.
		for (int i = 0; i < 2; i++) {
			NetworkDetector.showNetwokUserSigninDialog(activity);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
	}

	// a network failure counts for TIME_FOR_NETWORK_RETRY; a detected network clears it
	@Test
	public void networkExceptionHoldsForTheRetryTime() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		networks(TelephonyManager.NETWORK_TYPE_LTE, ConnectivityManager.TYPE_MOBILE);
		NetworkDetector.detect(app);
		assertTrue(NetworkDetector.isNetworkConnected());

		// The exception flag overrides a connected network.
		NetworkDetector.setNetworkException(true);
		assertFalse(NetworkDetector.isNetworkConnected());
		// Half a window passes before the repeat.
		Thread.sleep(NetworkDetector.TIME_FOR_NETWORK_RETRY / 2);
		// a repeat inside the window does not lengthen it: the flag clears before a window of its own would end
		long again = System.currentTimeMillis();
		NetworkDetector.setNetworkException(true);
		assertFalse(NetworkDetector.isNetworkConnected());
		boolean cleared = false;
		// The poll stops one window after the repeat. The flag should clear about half a window
		// before that, when the first window ends.
		while (!cleared && System.currentTimeMillis() < again + NetworkDetector.TIME_FOR_NETWORK_RETRY) {
			Thread.sleep(10);
			cleared = NetworkDetector.isNetworkConnected();
		}
		assertTrue(cleared);

		NetworkDetector.setNetworkException(true);
		assertFalse(NetworkDetector.isNetworkConnected());
		// A fresh detect clears the flag at once, without waiting for the window.
		NetworkDetector.detect(app);
		assertTrue(NetworkDetector.isNetworkConnected());
	}
}
