package com.meltatia.sdk.util;

/**
 * Bytes to text.
 */
public class ByteConvertStringUtil {

	/** Two hex digits a byte, in upper or lower case. */
	public static String bytesToHexString(byte[] data, boolean upperCase) {
		StringBuilder text = new StringBuilder(data.length * 2);
		for (byte b : data) {
			text.append(String.format(upperCase ? "%02X" : "%02x", b & 0xFF));
		}
		return text.toString();
	}
}
