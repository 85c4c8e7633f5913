package com.meltatia.sdk.util;

import android.util.Log;

/**
 * The SDK's debug log.
 */
public class Debug {

	private static final String TAG = "MeltaTiaSDK";

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
