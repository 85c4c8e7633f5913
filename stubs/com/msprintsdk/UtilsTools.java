/*
 * Stand-in for the image helper of the USB printer library behind UsbDriver (not served).
 */
package com.msprintsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class UtilsTools {

	/** A grey-level copy of the bitmap, alpha kept. */
	public static Bitmap convertToBlackWhite(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int grey = (int) (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c));
			pixels[i] = Color.argb(Color.alpha(c), grey, grey, grey);
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
