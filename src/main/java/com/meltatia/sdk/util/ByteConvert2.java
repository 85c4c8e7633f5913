package com.meltatia.sdk.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteConvert2 {

	/** The first length bytes of data. */
	public static byte[] subByteArray(byte[] data, int length) {
		return Arrays.copyOf(data, length);
	}
}
