/*
 * Stand-in for the Baidu Push SDK's com.baidu.android.pushservice.PushConstants (proprietary jar,
 * not in any registry). Only the constant the app uses.
 */
package com.baidu.android.pushservice;

public class PushConstants {

	/** Bind by the app's api key (WiseInstalledAndStartReceiver passes the literal 0). */
	public static final int LOGIN_TYPE_API_KEY = 0;

	private PushConstants() {
	}
}
