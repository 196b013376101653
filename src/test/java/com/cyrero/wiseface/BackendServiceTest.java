package com.cyrero.wiseface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.cyrero.todays.utils.BaseApplication;
import com.cyrero.utils.AbstractBackendTask;
import com.cyrero.utils.WiseBackendTask;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backend service, started at boot, runs the tasks a caller registers with the application; a
 * task hands what it fetched to the UI as a broadcast or to the user as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {

	/** The app as a caller configures it: asking for 0.2 s between fetches. */
	public static class QuickFetchApplication extends WiseApplication {
		@Override
		public int getBackendServiceFetchTime() {
			return 200;
		}
	}

	/** A caller's backend task: answers a fixed result and notes when it ran. */
	static class Task extends AbstractBackendTask {
		final int result;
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

	@Test
	public void bootStartsTheServiceAndRegistersPush() {
		int started = PushManager.getStartCount();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(WiseBackendService.class.getName(), service.getComponent().getClassName());
		assertEquals(started + 1, PushManager.getStartCount());
		assertEquals(PushConstants.LOGIN_TYPE_API_KEY, PushManager.getLoginType());
		assertEquals("wiseface-local-push-key", PushManager.getApiKey());
	}

	@Test
	@Config(application = QuickFetchApplication.class)
	public void serviceRunsRoutineTasksEachPeriodAndTempTasksAtOnceRetryingOnlyRetries() throws Exception {
		BaseApplication app = (BaseApplication) app();
		Task routine = new Task(WiseBackendTask.EXIT_AFTER_SUCCESS);
		app.addRoutineTask(routine);
		app.addRoutineTask(routine);
		ServiceController<WiseBackendService> controller = Robolectric.buildService(WiseBackendService.class).create();
		try {
			assertTrue(waitFor(() -> routine.runs.size() >= 1, 2000));
			Task retry = new Task(WiseBackendTask.RETRY_FOR_NEXT);
			Task done = new Task(WiseBackendTask.EXIT_AFTER_SUCCESS);
			Task failed = new Task(WiseBackendTask.EXIT_EVEN_FAIL);
			app.addTempTask(retry);
			app.addTempTask(done);
			app.addTempTask(failed);
			assertTrue(waitFor(() -> !failed.runs.isEmpty(), 2000));

			assertTrue(waitFor(() -> routine.runs.size() >= 3, 5000));
			// temp tasks run at once, not at the next period's start
			assertTrue(failed.runs.get(0) < routine.runs.get(1));
			for (int i = 1; i < 3; i++) {
				long gap = routine.runs.get(i) - routine.runs.get(i - 1);
				assertTrue("period " + gap, gap >= 990 && gap < 3000);
			}
			assertTrue(retry.runs.size() >= 2);
			assertTrue(retry.runs.get(1) - retry.runs.get(0) >= 500);
			assertEquals(1, done.runs.size());
			assertEquals(1, failed.runs.size());
		} finally {
			// The service has no way to stop its thread: end its loop so it leaves this test's app alone.
			WiseBackendService service = controller.get();
			ReflectionHelpers.setField(service, "running", false);
			((Thread) ReflectionHelpers.getField(service, "taskThread")).join(5000);
		}
	}

	@Test
	public void messageIsBroadcastToTheAppOnTopAndNotifiedOtherwise() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		JSONObject msg = new JSONObject().put("MessageId", 7).put("MessageTitle", "Orders")
				.put("MessageBody", "Your order shipped").put("MessageKind", "me").put("OrderNo", "A-1");

		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = main.getComponentName();
		shadowOf(am).setTasks(Collections.singletonList(top));
		new Task(0).doSendMessage(app(), msg);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent b = sent.get(sent.size() - 1);
		assertEquals(WiseBackendTask.ACTION_BACKEND_FETCH_MESSAGE, b.getAction());
		assertEquals(app().getPackageName(), b.getPackage());
		assertExtras(b);
		assertEquals(msg.toString(), b.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_EXTERNAL_JSON));
		assertNull(shadowOf(nm).getNotification(7));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		assertEquals("Your order shipped", shadowOf(shown).getMessage().toString());

		top.topActivity = new ComponentName("com.other.app", "com.other.app.Home");
		int broadcasts = sent.size();
		new Task(0).doSendMessage(app(), msg);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(broadcasts, shadowOf(app()).getBroadcastIntents().size());
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals(R.drawable.ic_launcher, n.icon);
		assertEquals("Orders", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your order shipped", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertExtras(open);
	}

	private static void assertExtras(Intent it) {
		assertEquals(7, it.getIntExtra(WiseBackendTask.BACKEND_MESSAGE_ID, 0));
		assertEquals("Orders", it.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_TITLE));
		assertEquals("Your order shipped", it.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_BODY));
		assertEquals("me", it.getStringExtra(WiseBackendTask.BACKEND_MESSAGE_KIND));
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}
}
