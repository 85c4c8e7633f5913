package com.meltatia.sdk.common;

/**
 * Reads Android system properties.
 */
public class SystemProperties {

	/** The property's value, or "" when it is not set; never null. */
	public static String getSystemPropertie(String key) {
		return android.os.SystemProperties.get(key, "");
	}
}
