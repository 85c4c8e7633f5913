package com.meltatia;

import static com.meltatia.PrinterTestSupport.filled;
import static com.meltatia.PrinterTestSupport.freshPrinter;
import static com.meltatia.PrinterTestSupport.hex;
import static com.meltatia.PrinterTestSupport.rasterDots;
import static com.meltatia.PrinterTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.Charset;

/** The printer on the terminal's own printer (PrinterInterface). */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	/**
	 * Opens a new Q2 printer and checks that opening sends only ESC @. It then clears the log so
	 * the caller's first sent() holds only its own bytes.
	 */
	private PrinterDevice openPrinter() throws DeviceException {
		PrinterDevice printer = freshPrinter("Q2");
		printer.open();
		assertEquals("open resets the format", "1B 40", sent());
		ShadowLog.clear();
		return printer;
	}

	/**
	 * Builds a Format from key, value pairs taken in turn; an odd count makes the last key read
	 * past the array and throw.
	 */
	private static Format format(String... pairs) {
		Format format = new Format();
		for (int i = 0; i < pairs.length; i += 2) {
			format.setParameter(pairs[i], pairs[i + 1]);
		}
		return format;
	}

	@Test
	public void openAndCloseRules() throws Exception {
		PrinterDevice printer = freshPrinter("Q2");
		// Printing before open fails with code -3 and opening twice with -4. After close the
		// printer opens again, but a second close throws.
		assertEquals(-3, assertThrows(DeviceException.class, () -> printer.printText("x")).getCode());
		printer.open();
		assertEquals(-4, assertThrows(DeviceException.class, printer::open).getCode());
		// cancelRequest on the open printer throws; no code is checked.
		assertThrows(DeviceException.class, printer::cancelRequest);
		printer.close();
		assertThrows(DeviceException.class, printer::close);
		printer.open();
		printer.close();
	}

	@Test
	public void textGoesOutAsGb2312AfterTheFormatCommandsInOrder() throws Exception {
		PrinterDevice printer = openPrinter();
		printer.printText("ab");
		// With no Format, printText sends the text bytes alone, with no format commands and no
		// line feed.
		assertEquals("61 62", sent());
		ShadowLog.clear();
		printer.printlnText(format("bold", "true", "size", "large", "align", "center"), "中文");
		// A call with a Format first sends every default setting, ending with align left. It then
		// sends only what the Format names: bold 1B 45 01, large 1D 21 11 and centre 1B 61 01.
		// After those come the GB2312 text and the 0A that printlnText adds.
		String defaults = "1B 45 00 1D 42 00 1B 7B 00 1B 21 00 1B 4D 00 1B 61 00";
		assertEquals(defaults + " 1B 45 01 1D 21 11 1B 61 01 "
				+ hex("中文".getBytes(Charset.forName("GB2312"))) + " 0A", sent());
		// Compared by toString, the defaults are bold false, size medium, align left, reverse
		// false and inversion false.
		assertEquals(format("bold", "false", "size", "medium", "align", "left", "reverse", "false",
				"inversion", "false").toString(), printer.getDefaultParameters().toString());
	}

	@Test
	public void formatSizesReverseAndInversion() throws Exception {
		PrinterDevice printer = openPrinter();
		printer.printText(format("bold", "true", "size", "small"), "");
		// Small with bold comes out as ESC ! 09, the 0x08 bold bit added to the 0x01 of small. The
		// empty text adds no bytes after the commands.
		assertTrue(sent(), sent().endsWith("1B 45 01 1B 21 09"));
		ShadowLog.clear();
		printer.printText(format("size", "extra-large", "reverse", "true", "inversion", "true",
				"align", "right"), "");
		// Extra-large is GS ! 22, three times width and height, against 11 for large; right
		// alignment is ESC a 2.
		assertTrue(sent(), sent().endsWith("1D 42 01 1B 7B 01 1D 21 22 1B 61 02"));
		ShadowLog.clear();
		printer.printText(format("size", "small"), "");
		// Small without bold is ESC ! 01 followed by ESC M 1.
		assertTrue(sent(), sent().endsWith("1B 21 01 1B 4D 01"));
		ShadowLog.clear();
		printer.resetFormat();
		assertEquals("1B 40", sent());
	}

	@Test
	public void barcodesOfEveryTypeAndTheirLimits() throws Exception {
		PrinterDevice printer = openPrinter();
		printer.printBarcode(null, 4, "A1");
		// Type 4 goes out in the NUL-terminated form: GS k 4, the data, then 00.
		assertEquals("1D 6B 04 41 31 00", sent());
		ShadowLog.clear();
		printer.printBarcode(null, 7, "A1");
		// Type 7 uses the counted form: 0x48, then the length 2, then the data.
		assertEquals("1D 6B 48 02 41 31", sent());
		ShadowLog.clear();
		printer.printBarcode(format("HRI-location", "UP-DOWN"), 8, "A{");
		// Type 8 is 0x49, with the data prefixed by {B and each { doubled, so A{ becomes 7B 42 41
		// 7B 7B, five bytes. HRI UP-DOWN first sends GS H 3.
		assertTrue(sent(), sent().endsWith("1D 48 03 1D 6B 49 05 7B 42 41 7B 7B"));
		// All nine types, 0 to 8, accept the 12-digit number without throwing.
		for (int type = 0; type <= 8; type++) {
			printer.printBarcode(null, type, "012345678905");
		}
		// Type 9 is refused with code -7, as are 128 characters for type 8; 127 characters are
		// accepted.
		assertEquals(-7, assertThrows(DeviceException.class,
				() -> printer.printBarcode(null, 9, "1")).getCode());
		assertEquals(-7, assertThrows(DeviceException.class,
				() -> printer.printBarcode(null, 8, "1".repeat(128))).getCode());
		printer.printBarcode(null, 8, "1".repeat(127));
	}

	@Test
	public void bitmapAlignmentMovesItByTheFreeWidth() throws Exception {
		PrinterDevice printer = openPrinter();
		// GS v 0 with 0x30 = 48 bytes per row, that is 384 dots, the width freshPrinter sets, and
		// one row.
		String header = "1D 76 30 00 30 00 01 00 ";
		printer.printBitmap(filled(200, 1, Color.BLACK));
		// Aligned left, the 200 dark dots fill the first 25 bytes and the other 23 bytes are
		// blank.
		assertEquals(header + "FF ".repeat(25) + "00 ".repeat(22) + "00", sent());
		ShadowLog.clear();
		printer.printBitmap(format("align", "right"), filled(200, 1, Color.BLACK));
		// Right alignment shifts the image by the 184 free dots: 23 blank bytes, then 25 dark.
		assertTrue(sent(), sent().endsWith(header + "00 ".repeat(23) + "FF ".repeat(24) + "FF"));
		ShadowLog.clear();
		printer.printBitmap(format("align", "center"), filled(200, 1, Color.BLACK));
		// Centring shifts by half of 184, that is 92 dots. The row is 11 blank bytes, 0F for 4
		// blank bits and 4 dark ones, 24 FF, F0 for the last 4 dots, then 11 blank bytes.
		assertTrue(sent().endsWith(header + "00 ".repeat(11) + "0F " + "FF ".repeat(24) + "F0 "
				+ "00 ".repeat(10) + "00"));
		ShadowLog.clear();
		printer.printBitmap(format("align", "center"), filled(400, 1, Color.BLACK));
		// Only 384 of the 400 dots appear in any raster, so the other 16 are not printed on a
		// further row.
		assertEquals("wider than the paper: cut at its edge", 384, rasterDots());
	}

	@Test
	public void bitmapBrightnessIsTheDarknessThreshold() throws Exception {
		PrinterDevice printer = openPrinter();
		// Mid-gray 128 is dark at brightness 200, giving all 8 x 300 = 2400 dots, and blank at
		// brightness 100.
		printer.printBitmap(null, filled(8, 300, Color.rgb(128, 128, 128)), 200);
		assertEquals(2400, rasterDots());
		// Counting split parts works because the last raster ends in data, not in a header, so no
		// trailing empty part is dropped.
		assertEquals("in parts of at most 100 rows", 3, sent().split("1D 76 30 00").length - 1);
		ShadowLog.clear();
		printer.printBitmap(null, filled(8, 300, Color.rgb(128, 128, 128)), 100);
		assertEquals(0, rasterDots());
	}

	@Test
	public void autoGrayscaleBrightensDarkImagesThenDithers() throws Exception {
		PrinterDevice printer = openPrinter();
		// A 60 x 60 image has 3600 dots. Gray 128 gives none, gray 20 gives between 1980 and 2340
		// (55 to 65 percent), and gray 140 gives between 1440 and 1800 (40 to 50 percent).
		printer.printBitmapAutoGrayscale(filled(60, 60, Color.rgb(128, 128, 128)));
		assertEquals("darkness under 128: brightened to white", 0, rasterDots());
		ShadowLog.clear();
		printer.printBitmapAutoGrayscale(filled(60, 60, Color.rgb(20, 20, 20)));
		int brightened = rasterDots();
		assertTrue("20 x 5 + 2 = 102, dithered to 60% dots: " + brightened,
				brightened > 60 * 60 * 55 / 100 && brightened < 60 * 60 * 65 / 100);
		ShadowLog.clear();
		printer.printBitmapAutoGrayscale(filled(60, 60, Color.rgb(140, 140, 140)));
		int dithered = rasterDots();
		assertTrue("not adjusted, half dithered: " + dithered, dithered > 60 * 60 * 4 / 10
				&& dithered < 60 * 60 / 2);
	}

	@Test
	public void commandsQueriesAndCut() throws Exception {
		PrinterDevice printer = openPrinter();
		// sendESCCommand returns the 3 bytes written. DLE EOT 4 is answered with the single status
		// byte 0x12, though 4 bytes were allowed.
		assertEquals(3, printer.sendESCCommand(new byte[] { 0x1B, 0x4A, 0x10 }));
		assertEquals("12", hex(printer.queryESC(new byte[] { 0x10, 0x04, 0x04 }, 4, 1000)));
		// queryStatus gives 1, and queryVoltage returns 0 with the capacity 100 from
		// PrinterInterface.
		assertEquals(1, printer.queryStatus());
		int[] capacity = new int[1];
		int[] voltage = new int[1];
		assertEquals(0, printer.queryVoltage(capacity, voltage));
		assertEquals(100, capacity[0]);
		printer.cutPaper();
		// The raw command, the status request and the cut GS V 1 arrive in call order; the read
		// adds no bytes.
		assertEquals("1B 4A 10 10 04 04 1D 56 01", sent());
	}
}
