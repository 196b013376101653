/*
 * Drives WiseBackendService under Robolectric against the app server. Boot and package-replaced
 * broadcasts must start the service and register push. A signed-in user's queued messages must
 * reach the front screen as an alert and a tab badge, or become notifications when another app is
 * in front. Temp tasks added to the application must run at once, and only the retrying one runs
 * again. Messages are queued over HTTP on the server's admin endpoint, and the front activity is
 * faked through ActivityManager's task list. Each test that creates the service destroys it and
 * joins its worker thread in a finally block.
 */
package com.cyrero.wiseface;

import static com.cyrero.wiseface.TestServers.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.cyrero.todays.utils.BaseApplication;
import com.cyrero.utils.AbstractBackendTask;
import com.cyrero.utils.WiseBackendTask;
import com.cyrero.widget.BadgeView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backend service, started with the app and by boot or update broadcasts, runs the app's
 * message task: the signed-in user's messages reach the screen in front, or notifications behind.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {

	/** The app as a caller configures it: asking for 0.2 s between fetches (the service waits 1 s at least). */
	public static class QuickFetchApplication extends WiseApplication {
		@Override
		public int getBackendServiceFetchTime() {
			// With the service's lower bound applied, fetches come about once a second, so the
			// quiet check below, about 1.5 s of sleeping, spans at least one empty fetch.
			return 200;
		}
	}

	/** A caller's temp task: answers a fixed result and notes when it ran. */
	static class Task extends AbstractBackendTask {
		final int result;
		/**
		 * Timestamps of each doTaskExecute call, in milliseconds. The list is copy-on-write
		 * because the service's task thread appends while the test thread reads.
		 */
		final List<Long> runs = new CopyOnWriteArrayList<Long>();

		Task(int result) {
			this.result = result;
		}

		@Override
		public int doTaskExecute(Context context) {
			runs.add(System.currentTimeMillis());
			return result;
		}
	}

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		// Runs only the main-looper work that is already due, without moving its clock, so delayed
		// work stays queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Queues a message for a user on the stand-in server, as its README says. */
	private static void queue(String user, String json) throws Exception {
		// Posts the JSON body for that user. Reading the input stream sends the request, and a
		// reply without status 0 fails the test at once.
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "admin/messages?user=" + user).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":0"));
	}

	/**
	 * The worker thread is read by reflection before destroy, so the test still holds it once the
	 * service is gone. The join then waits up to 5 s for it to end.
	 */
	private static void stop(ServiceController<WiseBackendService> controller) throws InterruptedException {
		// destroying the service ends its thread, so it leaves this test's app alone
		Thread thread = ReflectionHelpers.getField(controller.get(), "taskThread");
		controller.destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void bootAndUpdateStartTheServiceAndRegisterPush() {
		// PushManager's count is shared across tests, so the check below compares against the
		// count before these broadcasts, not against an absolute number.
		int started = PushManager.getStartCount();
		// Drops the service the app started at launch, so each getNextStartedService below returns
		// the one that the preceding broadcast caused.
		shadowOf(app()).clearStartedServices();
		// Each action is sent and idled on its own, so the service popped after it belongs to that
		// action. The action string is the assertion's message. Two actions must add two to the
		// push start count.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			app().sendBroadcast(new Intent(action));
			idle();
			Intent service = shadowOf(app()).getNextStartedService();
			assertEquals(action, WiseBackendService.class.getName(), service.getComponent().getClassName());
		}
		assertEquals(started + 2, PushManager.getStartCount());
		// Push is expected to log in by API key, with the key the app configures.
		assertEquals(PushConstants.LOGIN_TYPE_API_KEY, PushManager.getLoginType());
		assertEquals("wiseface-local-push-key", PushManager.getApiKey());
	}

	@Test
	@Config(application = QuickFetchApplication.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signedInUsersMessagesShowInFrontAndAsOwnNotificationsBehind() throws Exception {
		// The intent the app used at launch is kept and later given to buildService, so the
		// service starts as the app itself starts it.
		Intent startedByApp = shadowOf(app()).getNextStartedService();
		assertEquals(WiseBackendService.class.getName(), startedByApp.getComponent().getClassName());
		// Signing in through the login screen makes demo the current user whose queue the service
		// fetches. The wait ends once login asks for its next activity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone_text)).setText("demo");
		((EditText) login.findViewById(R.id.pas_text)).setText("demo123");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(Idle.until(() -> shadowOf(login).getNextStartedActivity() != null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow ActivityManager reports only this task, so MainActivity counts as in front.
		// The same object is changed later to put another app in front.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = main.getComponentName();
		shadowOf(am).setTasks(Collections.singletonList(top));
		// The other user's message must never show, since only the signed-in user's queue is
		// expected to arrive. Demo's message with a MessageId should become an alert, and the one
		// with kind find should become a badge on the find tab.
		queue("alice", "{\"MessageId\":9,\"MessageTitle\":\"Alice\",\"MessageBody\":\"For alice only\"}");
		queue("demo", "{\"MessageId\":7,\"MessageTitle\":\"Orders\",\"MessageBody\":\"Your order shipped\"}");
		queue("demo", "{\"MessageKind\":\"find\",\"MessageTitle\":\"Find\",\"MessageBody\":\"New places near you\"}");
		// No badge-coloured pixels before the service runs, which gives the baseline for the count
		// after.
		assertEquals(0, redPixels(main));

		// The service is created only now, so all three messages are already queued before its
		// first fetch.
		ServiceController<WiseBackendService> service = Robolectric.buildService(WiseBackendService.class, startedByApp).create();
		try {
			// The alert may appear only on a later idle, so the wait checks both that a dialog
			// exists and that it shows demo's message.
			assertTrue(Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Your order shipped".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
			// The private map of badges by message kind, read by reflection.
			Map<String, BadgeView> badges = ReflectionHelpers.getField(main, "badgeViewMap");
			assertTrue(Idle.until(() -> badges.get("find") != null && badges.get("find").getVisibility() == View.VISIBLE));
			assertEquals("1", badges.get("find").getText().toString());
			// More than 50 red pixels shows that the badge is actually drawn in the window, not
			// just marked visible.
			assertTrue("badge drawn on the window", redPixels(main) > 50);

			// nothing queued: nothing more in a period
			int dialogs = ShadowDialog.getShownDialogs().size();
			// With nothing queued, about 1.5 s of sleeping and idling must add no dialog and no
			// broadcast. The broadcast count is reused below to show that background messages send
			// none either.
			int broadcasts = shadowOf(app()).getBroadcastIntents().size();
			for (int i = 0; i < 15; i++) {
				Thread.sleep(100);
				idle();
			}
			assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
			assertEquals(broadcasts, shadowOf(app()).getBroadcastIntents().size());

			// Changing topActivity on the same RunningTaskInfo makes the shadow report another app
			// in front, so the next messages should become notifications.
			top.topActivity = new ComponentName("com.other.app", "com.other.app.Home");
			queue("demo", "{\"MessageId\":8,\"MessageTitle\":\"Orders\",\"MessageBody\":\"Your order arrived\"}");
			queue("demo", "{\"MessageKind\":\"find\",\"MessageTitle\":\"Find\",\"MessageBody\":\"A new shop opened\"}");
			// The message with an id is posted under its MessageId 8. The kind message has no id
			// and is posted under 0, as the lookups below show.
			assertTrue(Idle.until(() -> shadowOf(nm).size() == 2));
			assertEquals(broadcasts, shadowOf(app()).getBroadcastIntents().size());
			Notification first = shadowOf(nm).getNotification(8);
			assertEquals("Orders", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// getSavedIntent unwraps the PendingIntent. Tapping either notification opens
			// SplashActivity with the body and, for kind messages, the kind as extras.
			Intent opensFirst = shadowOf(first.contentIntent).getSavedIntent();
			assertEquals(SplashActivity.class.getName(), opensFirst.getComponent().getClassName());
			assertEquals("Your order arrived", opensFirst.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_BODY));
			Intent opensSecond = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
			assertEquals("A new shop opened", opensSecond.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_BODY));
			assertEquals("find", opensSecond.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_KIND));
			// No dialog appears while in the background, and none of all the shown dialogs ever
			// carried the other user's message.
			assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				assertFalse(d instanceof AlertDialog && "For alice only".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
			}
		} finally {
			stop(service);
		}
	}

	/** Pixels of the badge colour in the main screen's window, drawn as the launcher draws it. */
	private static int redPixels(Activity a) {
		// Idles first so that pending badge and layout changes are drawn. The whole decor view is
		// scanned, and only pixels exactly equal to R.color.red count.
		idle();
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		int red = a.getResources().getColor(R.color.red), n = 0;
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				n += bmp.getPixel(x, y) == red ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void tempTasksRunAtOnceAndOnlyRetriesRunAgain() throws Exception {
		// The service is created with no start intent. Three temp tasks, one for each result code,
		// are added after it is already running.
		BaseApplication app = (BaseApplication) app();
		ServiceController<WiseBackendService> controller = Robolectric.buildService(WiseBackendService.class).create();
		try {
			Task retry = new Task(WiseBackendTask.RETRY_FOR_NEXT);
			Task done = new Task(WiseBackendTask.EXIT_AFTER_SUCCESS);
			Task failed = new Task(WiseBackendTask.EXIT_EVEN_FAIL);
			long added = System.currentTimeMillis();
			app.addTempTask(retry);
			app.addTempTask(done);
			app.addTempTask(failed);
			// Waits in real time, not on the looper, because the tasks run on the service's own
			// thread. 15 s bounds the wait for the retry's second run.
			assertTrue(waitFor(() -> retry.runs.size() >= 2, 15000));
			// at once, not at the next period's start 10 s on
			assertTrue(failed.runs.get(0) - added < 2000);
			// The retry's second run comes at least 500 ms after its first. The finished and the
			// failed task each run exactly once.
			assertTrue(retry.runs.get(1) - retry.runs.get(0) >= 500);
			assertEquals(1, done.runs.size());
			assertEquals(1, failed.runs.size());
		} finally {
			stop(controller);
		}
	}

	/**
	 * Polls every 10 ms until the condition holds or the time is up, then checks once more, so a
	 * condition that turns true right at the deadline still counts.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}
}
