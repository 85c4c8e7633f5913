/*
 * Adds the pdfbox AAR named by the system property pdfbox.aar as an asset path when the app is
 * created; when the property is unset, nothing is added.
 */
package com.meltatia;

import android.app.Application;

/**
 * The host's part under Robolectric: an app's build merges pdfbox-android's assets (its fonts and
 * glyph list) into the app; here the AAR is added as an asset path instead.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String aar = System.getProperty("pdfbox.aar");
		if (aar != null) {
			getAssets().addAssetPath(aar);
		}
	}
}
