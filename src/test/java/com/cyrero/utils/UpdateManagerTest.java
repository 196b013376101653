/*
 * Checks the update check and the file download service against the test server. The installed
 * versionCode is set through Robolectric's package manager shadow so that the server's VersionCode
 * 1 is either newer or current. Storage and network state are switched through shadows to reach
 * each message. Results come from background work, so toasts, dialogs and started activities are
 * awaited with Idle.until. The download service tests check the stored file, the progress values
 * reported, reuse of a file already present, and that failed downloads leave nothing behind.
 */
package com.cyrero.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.wiseface.Idle;
import com.cyrero.wiseface.MainActivity;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.TestServers;
import com.cyrero.wiseface.helper.FileDownloadService;
import com.cyrero.wiseface.helper.MessageResponseTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.UpdateProgress;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * The apk stub the server offers; the installed download must match it byte for byte.
	 */
	private static final File APK = new File("stubs/server/files/wiseface-1.0.apk");

	private Application app;

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	@Before
	public void mountStorage() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The server offers VersionCode 1; this makes the installed app older or current. */
	private void installedVersion(int code) {
		// Changes the package info that the package manager reports for this app, which is the
		// version the update check compares against.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
	}

	/** MainActivity's silent check at start asks; "now" downloads with progress and starts the installer. */
	@Test
	public void startAsksForNewerVersionAndNowInstallsTheDownload() throws Exception {
		// 0 is below the server's 1, so the check at start finds an update.
		installedVersion(0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.0: the first release.", shadowOf(ask).getMessage().toString());
		// The check at start is silent, so a dialog appears but no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.update_version_update_later),
				ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the click dismiss the question and show the progress dialog
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(ask.isShowing());
		assertEquals(main.getString(R.string.update_version_downloading), shadowOf(progress).getTitle().toString());
		Intent[] install = new Intent[1];
		// The lambda cannot assign a local variable, so the one-slot array keeps the intent.
		// Started intents that are not ACTION_VIEW are passed over until the installer's intent
		// appears.
		assertTrue(Idle.until(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction())));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The apk is expected in the "update" subfolder of the external store path.
		assertEquals(new File(ApplicationUtils.getApplication(app).getExteranlStorePath("update")), apk.getParentFile());
		assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apk.toPath()));
		assertFalse(progress.isShowing());
		// The progress views still show 100 and "100%" after the dialog has closed.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.update_progress_text)).getText().toString());
	}

	/** Rules: messages only with isShowMsg (the silent ones run first: tasks run in order); "later" ends it. */
	@Test
	public void checkSpeaksOnlyWhenAskedAndLaterDoesNothingMore() throws Exception {
		// A plain Activity is used instead of MainActivity, so no silent check at start adds
		// dialogs or toasts.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		UpdateManager um = UpdateManager.getUpdateManager();

		// With storage removed, a check with messages turned on toasts the not-mounted message at
		// once.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		um.checkAppUpdate(act, true);
		assertEquals(act.getString(R.string.update_version_not_mount), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network gives the no-network message. The saved network is restored right
		// after.
		shadowOf(cm).setActiveNetworkInfo(null);
		um.checkAppUpdate(act, true);
		assertEquals(act.getString(R.string.update_version_not_network), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);

		// This context answers version_update_url with a path the server does not have, so a check
		// through it fails; every other string is passed through.
		Context failing = new ContextWrapper(act) {
			final Resources res = new Resources(act.getAssets(), act.getResources().getDisplayMetrics(),
					act.getResources().getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.version_update_url ? "api/no-such-version" : super.getString(id);
				}
			};

			@Override
			public Resources getResources() {
				return res;
			}
		};
		// Toast count trace: two toasts so far. The two silent checks add none. The loud check
		// adds "checking" (3) and then "was updated" (4), since the installed version is current.
		// The loud failing check adds "checking" (5) and "cannot update" (6). The counts only work
		// because tasks run in order.
		um.checkAppUpdate(act, false);
		um.checkAppUpdate(failing, false);
		um.checkAppUpdate(act, true);
		assertEquals(act.getString(R.string.update_version_checking), ShadowToast.getTextOfLatestToast());
		assertTrue(Idle.until(() -> ShadowToast.shownToastCount() == 4));
		assertEquals(act.getString(R.string.update_version_was_updated), ShadowToast.getTextOfLatestToast());
		um.checkAppUpdate(failing, true);
		assertTrue(Idle.until(() -> ShadowToast.shownToastCount() == 6));
		assertEquals(act.getString(R.string.update_version_cannot_update), ShadowToast.getTextOfLatestToast());
		// Neither the silent current check nor the failing one opened a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		installedVersion(0);
		// Now the app is older, so even a silent check asks.
		um.checkAppUpdate(act, false);
		assertTrue(Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		// After "later", no new dialog, no installer and no further toast appear; the count is
		// still 6.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(6, ShadowToast.shownToastCount());
	}

	/** A relative url is fetched from the server into the store path with percent progress, once. */
	@Test
	public void downloadServiceFetchesWithProgressAndReusesAFileItHas() throws Exception {
		// The store path with no subfolder, which is where FileDownloadService(app) stores by
		// default.
		File store = new File(ApplicationUtils.getApplication(app).getExteranlStorePath());
		List<Float> seen = new ArrayList<Float>();
		FileDownloadService service = new FileDownloadService(app);
		service.setUploadProgress(recorder(seen));
		// The file name is read straight after execute, so execute is expected to finish the
		// download before it returns.
		service.execute("files/wiseface-1.0.apk");
		File got = new File(service.getFileName());
		assertEquals(store, got.getParentFile());
		assertEquals("wiseface-1.0.apk", got.getName());
		assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(got.toPath()));
		// Progress is reported in percent, starting at 0, ending at 100, and never falling or
		// going above 100 in between.
		assertEquals(0f, seen.get(0), 0f);
		assertEquals(100f, seen.get(seen.size() - 1), 0f);
		for (int i = 1; i < seen.size(); i++) {
			assertTrue("progress never steps back", seen.get(i) >= seen.get(i - 1) && seen.get(i) <= 100);
		}

		Files.write(got.toPath(), "kept".getBytes());
		seen.clear();
		// This constructor takes the folder with a trailing separator. Because the file is already
		// there, the service returns its path without fetching, so "kept" stays and no progress is
		// reported.
		FileDownloadService again = new FileDownloadService(app, store.getPath() + File.separator);
		again.setUploadProgress(recorder(seen));
		again.execute("files/wiseface-1.0.apk");
		assertEquals(got.getPath(), again.getFileName());
		assertEquals("kept", new String(Files.readAllBytes(got.toPath())));
		assertTrue(seen.isEmpty());
	}

	/** An error status or a reply cut short leaves no file and no file name. */
	@Test
	public void downloadServiceKeepsNoErrorPageOrCutFile() throws Exception {
		File store = new File(ApplicationUtils.getApplication(app).getExteranlStorePath());
		FileDownloadService service = new FileDownloadService(app);
		// An error status gives a null file name and leaves no file.
		service.execute("files/missing.apk");
		assertNull(service.getFileName());
		assertFalse(new File(store, "missing.apk").exists());

		// The reply promises 100 bytes but sends only 4.
		int port = MessageResponseTest.rawServer("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart");
		// For the cut reply, execute throws IOException, unlike the error status, which returns
		// normally.
		assertThrows(IOException.class, () -> service.execute("http://127.0.0.1:" + port + "/cut.apk"));
		NetworkDetector.resetNetworkConnectStatus();
		assertFalse(new File(store, "cut.apk").exists());
	}

	/**
	 * Records every percent it receives, ignores begin and completed, and never asks to cancel.
	 */
	private static UpdateProgress recorder(final List<Float> seen) {
		return new UpdateProgress() {
			@Override
			public void updateProgress(float percent) {
				seen.add(percent);
			}

			@Override
			public void begin(boolean cancelable) {
			}

			@Override
			public void completed(boolean cancelled) {
			}

			@Override
			public boolean progressCancelled() {
				return false;
			}
		};
	}
}
