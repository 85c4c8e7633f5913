package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.DeviceException;
import com.meltatia.jniinterface.PrinterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints a bitmap as ESC/POS rasters (GS v 0) of 1-bit dots.
 */
public class PrinterBitmapUtil {

	/** The width of the terminal's own printer, in dots. */
	public static final int PAPER_WIDTH = 384;

	/** The most raster bytes one GS v 0 command carries, as the printer's buffer takes them. */
	private static final int MAX_PART_BYTES = 4800;

	/**
	 * Prints the bitmap on the terminal's own printer, moved right by marginLeft and down by
	 * marginTop dots. A pixel prints when it is darker than brightness (0 to 255); a transparent one
	 * counts as white when transparentAsWhite.
	 */
	public static void printBitmap(Bitmap bitmap, int marginLeft, int marginTop,
			boolean transparentAsWhite, int brightness) throws DeviceException {
		for (byte[] part : toRasterParts(bitmap, marginLeft, marginTop, PAPER_WIDTH,
				transparentAsWhite, brightness)) {
			int result = PrinterInterface.write(part, part.length);
			if (result < 0) {
				throw new DeviceException(result);
			}
		}
	}

	/** The GS v 0 commands of the bitmap on paper paperWidth dots wide; dots beyond it are cut. */
	public static List<byte[]> toRasterParts(Bitmap bitmap, int marginLeft, int marginTop,
			int paperWidth, boolean transparentAsWhite, int brightness) {
		int widthBytes = (paperWidth + 7) / 8;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int height = marginTop + h;
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] raster = new byte[widthBytes * height];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w && marginLeft + x < paperWidth; x++) {
				int c = pixels[y * w + x];
				boolean dark = !(transparentAsWhite && Color.alpha(c) < 128)
						&& 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c) < brightness;
				if (dark) {
					int dot = marginLeft + x;
					raster[(marginTop + y) * widthBytes + dot / 8] |= 0x80 >> (dot % 8);
				}
			}
		}
		List<byte[]> parts = new ArrayList<byte[]>();
		int rowsPerPart = Math.max(1, MAX_PART_BYTES / widthBytes);
		for (int row = 0; row < height; row += rowsPerPart) {
			int rows = Math.min(rowsPerPart, height - row);
			byte[] part = new byte[8 + rows * widthBytes];
			byte[] header = { 0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8),
					(byte) rows, (byte) (rows >> 8) };
			System.arraycopy(header, 0, part, 0, 8);
			System.arraycopy(raster, row * widthBytes, part, 8, rows * widthBytes);
			parts.add(part);
		}
		return parts;
	}
}
