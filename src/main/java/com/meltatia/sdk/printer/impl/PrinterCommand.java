package com.meltatia.sdk.printer.impl;

/**
 * ESC/POS commands of the receipt printer.
 */
public class PrinterCommand {

	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;

	/** ESC @: clears the buffer and resets the print modes. */
	public static byte[] getCmdClear() {
		return new byte[] { ESC, 0x40 };
	}

	/** GS V 1: partial cut. */
	public static byte[] getCmdCutPaper() {
		return new byte[] { GS, 0x56, 0x01 };
	}

	public static byte[] getCmdLf() {
		return new byte[] { 0x0A };
	}

	/** ESC E n: bold on (1) or off (0). */
	public static byte[] getCmdBold(int n) {
		return new byte[] { ESC, 0x45, (byte) n };
	}

	/** GS B n: white on black on (1) or off (0). */
	public static byte[] getCmdReverse(int n) {
		return new byte[] { GS, 0x42, (byte) n };
	}

	/** ESC { n: upside-down printing on (1) or off (0). */
	public static byte[] getCmdInversion(int n) {
		return new byte[] { ESC, 0x7B, (byte) n };
	}

	/** ESC ! 9: the small font (B), bold. */
	public static byte[] getCmdBoldFontSmall() {
		return new byte[] { ESC, 0x21, 0x09 };
	}

	/** ESC ! 8: the medium font (A), bold. */
	public static byte[] getCmdBoldFontMedium() {
		return new byte[] { ESC, 0x21, 0x08 };
	}

	/** ESC ! n: the small font (1) or the medium one (0), for all characters. */
	public static byte[] getCmdSmallFontCN(int n) {
		return new byte[] { ESC, 0x21, (byte) n };
	}

	/** ESC M n: the small ASCII font (1) or the medium one (0). */
	public static byte[] getCmdSmallFontEN(int n) {
		return new byte[] { ESC, 0x4D, (byte) n };
	}

	/** GS ! n: width times in the high nibble and height times in the low one, each less one. */
	public static byte[] getCmdFontSize(int n) {
		return new byte[] { GS, 0x21, (byte) n };
	}

	/** ESC a n: left (0), centre (1) or right (2). */
	public static byte[] getCmdAlignType(int n) {
		return new byte[] { ESC, 0x61, (byte) n };
	}

	/** GS H n: the barcode's text none (0), above (1), below (2) or both (3). */
	public static byte[] getBarcodeHRILocation(int n) {
		return new byte[] { GS, 0x48, (byte) n };
	}

	/**
	 * GS k m: types 0 to 6 are followed by the data and a NUL, 0x41 to 0x49 by a length byte and
	 * the data.
	 */
	public static byte[] getBarcode(int m) {
		return new byte[] { GS, 0x6B, (byte) m };
	}
}
