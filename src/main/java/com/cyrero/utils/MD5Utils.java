package com.cyrero.utils;

import com.cyrero.todays.utils.Md5Util;

public class MD5Utils {

	/**
	 * 32 lower-case hex digits of the MD5 of the UTF-8 bytes of the text.
	 */
	public static String get32MD5(String str) {
		return Md5Util.md5(str);
	}
}
