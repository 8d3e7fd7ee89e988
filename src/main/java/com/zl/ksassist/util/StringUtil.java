package com.zl.ksassist.util;

import java.security.MessageDigest;

public class StringUtil {

	/** The MD5 of the text's UTF-8 bytes, in lower-case hex. */
	public static String getMd5Password(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
