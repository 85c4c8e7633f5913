/*
 * Stand-in for the command builder of the USB printer library behind UsbDriver (not served). Each
 * method returns the ESC/POS bytes of what it says, computed from its arguments.
 */
package com.msprintsdk;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class PrintCmd {

	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	private static final byte FS = 0x1C;

	/** ESC @. */
	public static byte[] SetClean() {
		return new byte[] { ESC, 0x40 };
	}

	/** GS V n. */
	public static byte[] PrintCutpaper(int n) {
		return new byte[] { GS, 0x56, (byte) n };
	}

	/** ESC a n: left (0), centre (1), right (2). */
	public static byte[] SetAlignment(int n) {
		return new byte[] { ESC, 0x61, (byte) n };
	}

	public static byte[] SetBold(int n) {
		return new byte[] { ESC, 0x45, (byte) n };
	}

	/** GS B n: white on black. */
	public static byte[] SetWhitemodel(int n) {
		return new byte[] { GS, 0x42, (byte) n };
	}

	/** ESC { n: upside down. */
	public static byte[] SetDirection(int n) {
		return new byte[] { ESC, 0x7B, (byte) n };
	}

	/** FS & (0) enters the Chinese character mode, FS . (otherwise) leaves it. */
	public static byte[] SetReadZKmode(int n) {
		return new byte[] { FS, (byte) (n == 0 ? 0x26 : 0x2E) };
	}

	/** ESC ! n: double height, double width, underline, small font, each 0 or 1. */
	public static byte[] SetSizechar(int height, int width, int underline, int small) {
		int n = (height << 4) | (width << 5) | (underline << 7) | small;
		return new byte[] { ESC, 0x21, (byte) n };
	}

	/** GS ! n: height and width as multiples, 1 to 8. */
	public static byte[] SetSizetext(int height, int width) {
		return new byte[] { GS, 0x21, (byte) (((width - 1) << 4) | (height - 1)) };
	}

	/** The text as GB2312, ended with a line feed unless noNewline is 1. */
	public static byte[] PrintString(String text, int noNewline) {
		byte[] bytes = text.getBytes(Charset.forName("GB2312"));
		if (noNewline == 1) {
			return bytes;
		}
		byte[] line = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, line, 0, bytes.length);
		line[bytes.length] = 0x0A;
		return line;
	}

	public static byte[] PrintChargeRow() {
		return new byte[] { 0x0A };
	}

	/**
	 * A barcode: GS w width, GS h height, GS f font, GS H hriPosition, then GS k. Types 0 to 6 are
	 * followed by the data and a NUL; 9 (CODE93) and 10 (CODE128, code set B) by a length byte.
	 */
	public static byte[] Print1Dbar(int width, int height, int font, int hriPosition, int type,
			String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { GS, 0x77, (byte) width, GS, 0x68, (byte) height, GS, 0x66,
				(byte) font, GS, 0x48, (byte) hriPosition });
		byte[] text = (type == 10 ? "{B" + data : data).getBytes(Charset.forName("US-ASCII"));
		if (type <= 6) {
			out.writeBytes(new byte[] { GS, 0x6B, (byte) type });
			out.writeBytes(text);
			out.write(0);
		} else {
			out.writeBytes(new byte[] { GS, 0x6B, (byte) (type == 9 ? 0x48 : 0x49), (byte) text.length });
			out.writeBytes(text);
		}
		return out.toByteArray();
	}

	/** GS v 0 raster of the pixels: a dot where a pixel is opaque and darker than mid-grey. */
	public static byte[] PrintDiskImagefile(int[] pixels, int width, int height) {
		int widthBytes = (width + 7) / 8;
		byte[] cmd = new byte[8 + widthBytes * height];
		byte[] header = { GS, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8),
				(byte) height, (byte) (height >> 8) };
		System.arraycopy(header, 0, cmd, 0, 8);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				if (Color.alpha(c) >= 128 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000) {
					cmd[8 + y * widthBytes + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		return cmd;
	}
}
