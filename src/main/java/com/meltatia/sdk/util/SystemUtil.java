package com.meltatia.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meltatia.sdk.common.SystemProperties;

/**
 * System properties and installed apps.
 */
public class SystemUtil {

	/** Set to "aisino" on terminals that carry that customer's logo. */
	public static final String PROPERTY_LOGO = "ro.wp.logo";

	/** The customer's serial number on such terminals. */
	public static final String PROPERTY_CUSTOM_SN = "ro.wp.custom.sn";

	public static String getProperty(String key) {
		return SystemProperties.getSystemPropertie(key);
	}

	public static boolean isLogoAisino() {
		return "aisino".equalsIgnoreCase(getProperty(PROPERTY_LOGO));
	}

	public static String getCustomSN() {
		return getProperty(PROPERTY_CUSTOM_SN);
	}

	/** The version code of the installed package, or -1 when it is not installed. */
	@SuppressWarnings("deprecation")
	public static int getAPPVersionCodeFromAPP(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
