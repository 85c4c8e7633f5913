package com.meltatia.jniinterface;

import android.os.Build;

/**
 * Constants of the terminal and of the apps the SDK works with.
 */
public class SDKConstant {

	/** The device's manufacturer (ro.product.manufacturer). */
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/** The package of the adapter app whose service drives the printer on some models. */
	public static String getApiAdapterPackageName() {
		return "com.meltatia.apiadapter";
	}

	public static String getApiAdapterPackageService() {
		return "com.meltatia.apiadapter.ApiAdapterService";
	}
}
