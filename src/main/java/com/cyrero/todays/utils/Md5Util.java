package com.cyrero.todays.utils;

import java.security.MessageDigest;

/**
 * MD5 digest as a lower-case hex string.
 */
public class Md5Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Hashes the UTF-8 bytes of text; returns 32 hex characters.
	 */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
			}
			return sb.toString();
		} catch (Exception ex) {
			// MD5 and UTF-8 are always available.
			throw new RuntimeException(ex);
		}
	}
}
