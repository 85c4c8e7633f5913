package com.meltatia.sdk.common;

/**
 * Facts about the terminal that the devices choose their paths by.
 */
public class Common {

	/** The terminal's model, as the system property ro.product.model gives it. */
	public static String getWPModel() {
		return SystemProperties.getSystemPropertie("ro.product.model");
	}
}
