/*
 * Stand-in for the Baidu Map SDK's com.baidu.mapapi.SDKInitializer (proprietary jar, not in any
 * registry). There is no map engine to load, so initialize does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private SDKInitializer() {
	}

	public static void initialize(Context ctx) {
	}
}
