package com.meltatia.sdk.util;

/**
 * String helpers.
 */
public class StringUtility {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/** The first length bytes as hex, for the log. */
	public static String ByteArrayToString(byte[] data, int length) {
		return ByteConvertStringUtil.bytesToHexString(ByteConvert2.subByteArray(data, length), true);
	}
}
