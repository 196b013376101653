/*
 * Application subclass declaring a static map of string keys to long values, shared across the
 * process and null until assigned.
 */
package com.cyrero.wiseface;

import android.app.Application;

import java.util.Map;

public class App extends Application{
	public static Map<String, Long> map;
}
