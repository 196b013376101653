package com.cyrero.utils;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * Such utils class to operate preference values.
 * 
 *
 */
public class PreferenceUtils {
	public SharedPreferences sp;
	public SharedPreferences.Editor editor;
	
	/**
	 * Default to use the package name as the settings' name.
	 * 
	 * @param context
	 */
	public PreferenceUtils(Context context) {
		this(context, context.getPackageName());
	}
	
	/**
	 * Using the given name to construct the shared preference.
	 * 
	 * @param context
	 * @param name
	 */
	public PreferenceUtils(Context context, String name) {
		// Preferences are private to this app; the single editor is shared by every put.
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	/**
	 * Put a key-value to the preference
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		// commit() writes synchronously, so each put blocks on disk I/O.
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Get the values beside with the key.
	 * 
	 * @param key
	 * @return
	 */
	public String get(String key) {
		// A missing key returns an empty string, never null.
		return sp.getString(key, "");
	}
}
