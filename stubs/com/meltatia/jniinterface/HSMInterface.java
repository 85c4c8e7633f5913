/*
 * Stand-in for the terminal's hardware security module (a device). It keeps its open state. What
 * it holds comes from two system properties, so that a run can set them:
 *   persist.wp.stub.hsm.key00   "true" when key (0, 0) exists
 *   persist.wp.stub.hsm.flashid the flash ID as hex digits; unset, the module returns none
 */
package com.meltatia.jniinterface;

import android.os.SystemProperties;

public class HSMInterface {

	public static final String PROPERTY_KEY00 = "persist.wp.stub.hsm.key00";
	public static final String PROPERTY_FLASH_ID = "persist.wp.stub.hsm.flashid";

	private static boolean opened = false;

	public static synchronized boolean isOpened() {
		return opened;
	}

	public static synchronized int open() {
		opened = true;
		return 0;
	}

	public static synchronized int close() {
		opened = false;
		return 0;
	}

	public static synchronized boolean isKeyExist(int keyType, int keyID) throws NoSuchMethodException {
		return opened && keyType == 0 && keyID == 0
				&& "true".equals(SystemProperties.get(PROPERTY_KEY00, ""));
	}

	/** Copies the flash ID into buffer and returns its length in bytes. */
	public static synchronized int getFlashID(byte[] buffer) throws NoSuchMethodException {
		if (!opened) {
			return -1;
		}
		String hex = SystemProperties.get(PROPERTY_FLASH_ID, "");
		int length = Math.min(hex.length() / 2, buffer.length);
		for (int i = 0; i < length; i++) {
			buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return length;
	}
}
