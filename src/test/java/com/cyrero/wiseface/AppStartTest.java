/*
 * Checks the start path under Robolectric: SplashActivity must ask for MainActivity, and
 * MainActivity, built from that same intent, must show a three-tab bar with Home checked and its
 * web view on the home page under the configured server base.
 */
package com.cyrero.wiseface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@BeforeClass
	public static void startServer() {
		// Runs once for the class, before any test, so every activity built here finds the app
		// server already up.
		TestServers.startAppServer();
	}

	@Test
	public void splashHandsOverToMainWithTabsAndCheckedTabPage() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A one-element array lets the lambda given to Idle.until keep the intent it finds, since
		// a lambda can only capture effectively final locals.
		Intent[] next = new Intent[1];
		assertTrue(Idle.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		RadioGroup bar = (RadioGroup) main.findViewById(R.id.tabhost_width_menu);
		assertEquals(3, bar.getChildCount());
		RadioButton home = (RadioButton) bar.getChildAt(0);
		assertEquals("Home", home.getText().toString());
		assertTrue(home.isChecked());
		WebView web = (WebView) main.findViewById(R.id.webView1);
		// The expected URL is built from the wise_server_base string resource, so the check still
		// holds if that base changes.
		assertEquals(main.getString(R.string.wise_server_base) + "pages/home.html", shadowOf(web).getLastLoadedUrl());
	}
}
