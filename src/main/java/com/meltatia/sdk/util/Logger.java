package com.meltatia.sdk.util;

/**
 * Debug log under the name some classes use; it writes to Debug's log.
 */
public class Logger {

	public static void debug(String message) {
		Debug.debug(message);
	}
}
