package com.cyrero.wiseface;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run, its clock moving along with real time, while the app's background work
 * (AsyncTasks, threads talking to the stand-in servers) goes on, until a condition holds or ten
 * seconds pass.
 */
public final class Idle {
	private Idle() {
	}

	public static boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** AsyncTask.execute runs tasks one after another: once a task queued now has ended, those queued before it have too. */
	public static void asyncTasksDone() {
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		org.junit.Assert.assertTrue(until(() -> done[0]));
	}
}
