/*
 * Stand-in for the Baidu Push SDK's com.baidu.android.pushservice.PushManager (proprietary jar,
 * not in any registry). There is no push cloud here: startWork only records the binding, so a
 * caller or a test can see that it happened and with which key.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

	private static int sLoginType = -1;

	private static String sApiKey;

	private static int sStartCount;

	private PushManager() {
	}

	/**
	 * Binds the app to the push service with the given login type and api key.
	 */
	public static void startWork(Context ctx, int loginType, String apiKey) {
		synchronized (PushManager.class) {
			sLoginType = loginType;
			sApiKey = apiKey;
			sStartCount++;
		}
		Log.d("PushManager", "startWork loginType=" + loginType + " apiKey=" + apiKey);
	}

	/** The api key of the last startWork, or null if it never ran. */
	public static synchronized String getApiKey() {
		return sApiKey;
	}

	/** The login type of the last startWork, or -1 if it never ran. */
	public static synchronized int getLoginType() {
		return sLoginType;
	}

	/** How many times startWork has run in this process. */
	public static synchronized int getStartCount() {
		return sStartCount;
	}
}
