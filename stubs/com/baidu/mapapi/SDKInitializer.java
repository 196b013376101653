/*
 * Stand-in for the Baidu Map SDK's com.baidu.mapapi.SDKInitializer (proprietary jar, not in any
 * registry). There is no map engine to load: initialize only records that it ran.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static boolean sInitialized;

	private SDKInitializer() {
	}

	public static synchronized void initialize(Context ctx) {
		sInitialized = true;
	}

	public static synchronized boolean isInitialized() {
		return sInitialized;
	}
}
