package com.meltatia.jniinterface;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Floyd–Steinberg dithering of an image to black and white, for the thermal printer.
 */
public class PrinterFloydDitherInterface {

	/** A new bitmap of black and white pixels; the error of each pixel goes to its neighbours. */
	public static Bitmap floydSteinbergDithering(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		float[] grey = new float[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			grey[i] = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				float value = grey[i] < 128 ? 0 : 255;
				float error = grey[i] - value;
				pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
				if (x + 1 < w) grey[i + 1] += error * 7 / 16;
				if (y + 1 < h) {
					if (x > 0) grey[i + w - 1] += error * 3 / 16;
					grey[i + w] += error * 5 / 16;
					if (x + 1 < w) grey[i + w + 1] += error * 1 / 16;
				}
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
