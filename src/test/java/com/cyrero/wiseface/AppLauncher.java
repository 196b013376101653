package com.cyrero.wiseface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its host would, under Robolectric: the stand-in server first, then the backend
 * service and SplashActivity, then each activity that the shown one asks for. It prints what each
 * screen shows and writes target/screens/NAME.png. Not a test: run it by name,
 * mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * with -Dwiseface.menu=true to show the open sliding menu, and -Dwiseface.user=demo
 * -Dwiseface.password=demo123 to sign in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the backend service that the app starts with itself
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(WiseBackendService.class, service).create();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash);
		Activity main = next(splash);
		show(main);
		if (Boolean.getBoolean("wiseface.menu")) {
			((MainActivity) main).getSlidingMenu().showMenu();
			show(main, "MainActivity-menu");
		}
		String user = System.getProperty("wiseface.user");
		if (user != null) {
			Intent it = new Intent(main, LoginActivity.class);
			Activity login = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
			((EditText) login.findViewById(R.id.phone_text)).setText(user);
			((EditText) login.findViewById(R.id.pas_text)).setText(System.getProperty("wiseface.password", ""));
			show(login);
			login.findViewById(R.id.login_btn).performClick();
			show(next(login));
		}
	}

	/** Lets the shown activity's work finish, then starts the activity it asked for. */
	private static Activity next(Activity from) throws Exception {
		Intent it = null;
		for (int i = 0; i < 100 && it == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			it = shadowOf(from).getNextStartedActivity();
		}
		if (it == null) {
			throw new IllegalStateException(from.getClass().getSimpleName() + " started nothing");
		}
		Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	private static void show(Activity a) throws Exception {
		show(a, a.getClass().getSimpleName());
	}

	private static void show(Activity a, String name) throws Exception {
		// a second on screen lets the activity's delayed work (such as closing the menu) run
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = a.getWindow().getDecorView();
		StringBuilder sb = new StringBuilder("== " + name + ": title \"" + a.getTitle() + "\"");
		TextView title = (TextView) a.findViewById(R.id.title);
		if (title != null) {
			sb.append(", header \"").append(title.getText()).append('"');
		}
		describe(root, sb);
		System.out.println(sb);
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File(System.getProperty("wiseface.classes", "target/classes"), "../screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void describe(View v, StringBuilder sb) {
		if (v instanceof RadioButton) {
			sb.append("\n  tab \"").append(((RadioButton) v).getText()).append('"')
					.append(((RadioButton) v).isChecked() ? " (checked)" : "");
		} else if (v instanceof WebView) {
			sb.append("\n  web view loads ").append(shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			sb.append("\n  text \"").append(((TextView) v).getText()).append('"');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), sb);
			}
		}
	}
}
