/*
 * Holds app-wide static settings: message and progress codes, view and image sizes, a user-agent
 * string and mutable device fields. It also has helpers that build the data directory, a device
 * description string and server URLs from string resources. Other helpers call hidden Dalvik
 * VMRuntime methods through reflection and look up resource ids by name, and each of these
 * swallows its failures. setDisplayMetrics must be called before getDeviceType for the screen size
 * to appear.
 */
package com.cyrero.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.cyrero.wiseface.R;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class CONFIG {

	public static String LINE1NUMBER = "";
	public static String DEVICEID = "";

	public static final String BAIDU_MAP_KEY = "YOUR_BAIDU_MAP_KEY";
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static final int UPDATE_VIEW_BACKGROUND = 10000;
	public static final int UPDATE_VIEW_TEXT = 10001;
	public static final int UPDATE_VIEW_IMAGE = 10002;
	public static final int SHOW_TOAST_MESSAGE = 10003;
	public static final int SHOW_TOAST_MESSAGE_INT = 10004;
	public static final int UPDATE_VIEW_ADAPTER = 10005;
	public static final int SWITCH_VIEW = 10006;
	public static final int PUSH_VIEW = 10007;
	public static final int POP_VIEW = 10008;
	public static final int RELEASE_VIEW = 10009;
	public static final int UPDATE_VIEW_REQUERY = 10010;
	public static final int UPDATE_VIEW = 10011;

	public static final int QUERY_SIMPLE_CARD = 10012;
	public static final int QUERY_MY_CARD = 10013;

	public static final int PROGRESS_BEGIN = 1000;
	public static final int PROGRESS_END = 1001;
	public static final int PROGRESS_UPDATE = 1002;

	public static final int CARD_VIEW_WIDTH = 320;
	public static final int CARD_VIEW_HEIGHT = 210;
	public static final int AVATOR_VIEW_WIDTH = 160;
	public static final int AVATOR_VIEW_HEIGHT = 120;
	public static final int LOGO_VIEW_WIDTH = 160;
	public static final int LOGO_VIEW_HEIGHT = 60;

	public static final int CROP_IMAGE_SIZE = 450;

	public static String XCardAgent = "Today's Life for Android 1.0";

	/**
	 * Creates the hidden directory on first use. The result of mkdirs is not checked, so callers
	 * get the File whether or not it exists.
	 */
	public static File getHomePath() {
		File path = Environment.getExternalStorageDirectory();
		File ncardHome = new File(path, ".todays");
		if (!ncardHome.exists())
			ncardHome.mkdirs();
		return ncardHome;
	}

	private static DisplayMetrics _dm = null;

	public static void setDisplayMetrics(DisplayMetrics dm) {
		_dm = dm;
	}

	/**
	 * Example: a 480x800 screen gives Android:<model>:<sdk>:480.000000x800.000000, because %f
	 * prints six decimals. Without metrics, both sizes are 0.000000.
	 */
	public static String getDeviceType() {
		float width = 0.0f, height = 0.0f;
		if (_dm != null) {
			width = _dm.widthPixels;
			height = _dm.heightPixels;
		}
		String deviceType = String
				.format("%s:%s:%s:%fx%f", "Android", android.os.Build.MODEL,
						android.os.Build.VERSION.SDK, width, height);
		return deviceType;
	}

	/**
	 * Returns null when the resource string is not a valid URL.
	 */
	public static URL getBaseURL(Context ctx) {
		URL url = null;
		try {
			String u = ctx.getString(R.string.wise_server_base);
			url = new URL(u);
		} catch (MalformedURLException me) {
		}
		return url;
	}

	public static URL getFileUploadURL(Context ctx) {
		URL url = null;
		try {
			String u = ctx.getString(R.string.file_upload_url);
			// The upload path is resolved against the base URL. With a null base, the path must be
			// a complete URL by itself; otherwise null is returned.
			url = new URL(getBaseURL(ctx), u);
		} catch (MalformedURLException me) {
		}
		return url;
	}

	public static void setTargetHeapUtilization(float utilization) {
		final String vmruntime = "dalvik.system.VMRuntime";

		try {
			// VMRuntime is not public API, so it is reached by reflection. On a runtime without
			// it, the exception is printed and the call has no effect. getRuntime is static, so
			// the receiver passed to invoke is ignored.
			Class runtimeClazz = Class.forName(vmruntime);
			Method getRuntime = runtimeClazz.getMethod("getRuntime");
			Object runtime = getRuntime.invoke(runtimeClazz);
			Method setTargetHeapUtilization = runtimeClazz.getMethod("setTargetHeapUtilization",
					float.class);
			setTargetHeapUtilization.invoke(runtime, utilization);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void setMinimumHeapSize(long size) {
		final String vmruntime = "dalvik.system.VMRuntime";

		try {
			Class runtimeClazz = Class.forName(vmruntime);
			Method getRuntime = runtimeClazz.getMethod("getRuntime");
			Object runtime = getRuntime.invoke(runtimeClazz);
			Method setMinimumHeapSize = runtimeClazz
					.getMethod("setMinimumHeapSize", long.class);
			setMinimumHeapSize.invoke(runtime, size);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Example: R.drawable.icon splits into the field icon and the class R.drawable. The class is
	 * rewritten to the nested R$drawable class of a fixed package, and its static int is read. res
	 * needs at least one dot, or substring throws before the try; any lookup failure returns 0.
	 */
	public static int getResourceId(String res) {
		int resId = 0;
		int last = res.lastIndexOf(".");
		String field = res.substring(last + 1);
		String className = res.substring(0, last);
		if (className.startsWith("R.")) {
			className = "com.s7turn.todays.R$"
					+ className.substring(2);
		}

		try {
			Class clz = Class.forName(className);
			resId = clz.getField(field).getInt(clz);
		} catch (Throwable t) {

		}

		return resId;
	}
}
