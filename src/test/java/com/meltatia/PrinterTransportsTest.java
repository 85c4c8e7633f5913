/*
 * Robolectric tests for three more printer paths, each chosen by the model given to freshPrinter.
 * D3 goes through the adapter app's bound service, X03H1 through a USB printer sent raw bytes, and
 * rk3288, with SDK_INT forced to 25, through a USB printer driven by named calls. Each test
 * attaches what its path needs, either a service for the bind intent or a USB device in the shadow
 * UsbManager. It then opens the printer, prints text, barcodes, bitmaps and HTML, and checks the
 * bytes from sent() or the call names from received().
 */
package com.meltatia;

import static com.meltatia.PrinterTestSupport.filled;
import static com.meltatia.PrinterTestSupport.freshPrinter;
import static com.meltatia.PrinterTestSupport.onWorker;
import static com.meltatia.PrinterTestSupport.rasterDots;
import static com.meltatia.PrinterTestSupport.received;
import static com.meltatia.PrinterTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.meltatia.apiadapter.ApiAdapterService;
import com.meltatia.jniinterface.SDKConstant;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The printer behind the adapter app's service, UsbPrinter and UsbDriver. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTransportsTest {

	private static final String HTML = "<h1>RECEIPT</h1>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The SDK_INT the run started with. usbPrinterPrinterUpToApi25 overwrites that static field,
	 * so restoreSdk puts it back after every test for the tests that follow.
	 */
	private final int sdk = Build.VERSION.SDK_INT;

	@After
	public void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	private void attachUsbPrinter(boolean permission) {
		// A device whose own class is the printer class, the first thing
		// PrinterStubs.findUsbPrinter checks. The permission flag decides whether open reports it
		// unauthorized, and a second call with the same path only updates that flag.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720,
				UsbConstants.USB_CLASS_PRINTER, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN1";
					}
				});
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(device, permission);
	}

	private static Format hri(String location) {
		Format format = new Format();
		format.setParameter("HRI-location", location);
		return format;
	}

	@Test
	public void adapterServicePrinterOpensOnceBound() throws Exception {
		String pkg = SDKConstant.getApiAdapterPackageName();
		String service = SDKConstant.getApiAdapterPackageService();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setClassName(pkg, service), new ComponentName(pkg, service),
				new ApiAdapterService());
		PrinterDevice printer = freshPrinter("D3");
		// open runs on a worker while this thread idles the main looper, which is where the
		// binding is delivered.
		onWorker(() -> {
			printer.open();
			return null;
		});
		printer.printText("ab");
		printer.printBarcode(null, 4, "A1");
		// Text and a type 4 barcode give the same bytes as on the terminal's own printer.
		assertEquals("61 62 1D 6B 04 41 31 00", sent());
		ShadowLog.clear();
		printer.printBitmap(filled(200, 2, Color.BLACK));
		// Here a raster row is 72 bytes, that is 576 dots: 25 FF and 47 blank bytes. The second
		// row therefore begins with FF.
		assertTrue("rows of 72 bytes, as the header says",
				sent().startsWith("1D 76 30 00 48 00 02 00 " + "FF ".repeat(25) + "00 ".repeat(47) + "FF"));
		ShadowLog.clear();
		printer.printHTML(app, HTML, null);
		// HTML is rendered to a raster of the same 72-byte width with some dark dots.
		assertTrue(sent().startsWith("1D 76 30 00 48 00") && rasterDots() > 100);
		// The service answers 0 for paper present, which queryStatus reports as 1. On this path
		// sendESCCommand returns 0 rather than the length, and queryVoltage fails with code -2.
		assertEquals(1, printer.queryStatus());
		assertEquals(0, printer.sendESCCommand(new byte[] { 0x1B, 0x40 }));
		assertEquals(-2, assertThrows(DeviceException.class,
				() -> printer.queryVoltage(new int[1], new int[1])).getCode());
		printer.close();
		assertThrows(DeviceException.class, () -> printer.printText("x"));
	}

	@Test
	public void usbDriverPrinterOpenRulesAndJobs() throws Exception {
		PrinterDevice printer = freshPrinter("X03H1");
		// With no USB printer attached, open fails with "Printer not connected!"; with one lacking
		// permission, with "Printer unauthorized! Retry Open!". Once permission is granted, open
		// sends ESC @.
		assertEquals("Printer not connected!",
				assertThrows(DeviceException.class, printer::open).getMessage());
		attachUsbPrinter(false);
		assertEquals("Printer unauthorized! Retry Open!",
				assertThrows(DeviceException.class, printer::open).getMessage());
		attachUsbPrinter(true);
		printer.open();
		assertEquals("1B 40", sent());
		ShadowLog.clear();
		Format bold = new Format();
		bold.setParameter("bold", "true");
		bold.setParameter("size", "large");
		printer.printlnText(bold, "ab");
		assertTrue(sent(), sent().endsWith("1B 45 01 1D 21 11 61 62 0A"));
		ShadowLog.clear();
		printer.printBarcode(null, 8, "A1");
		// Before the data a barcode sets module width 2 (GS w), height 80 (GS h 0x50), HRI font 0
		// (GS f) and, with no Format, HRI position 2 (GS H). A1 then goes out as {B A1, length 4.
		assertEquals("1D 77 02 1D 68 50 1D 66 00 1D 48 02 1D 6B 49 04 7B 42 41 31", sent());
		String[] locations = { "NONE", "UP", "DOWN", "UP-DOWN" };
		// NONE, UP, DOWN and UP-DOWN map in order to GS H 0 through 3.
		for (int i = 0; i < 4; i++) {
			ShadowLog.clear();
			printer.printBarcode(hri(locations[i]), 7, "1");
			assertTrue(sent().contains("1D 48 0" + i + " 1D 6B 48 01 31"));
		}
		// Types 0 to 6 use the NUL-terminated form, with m equal to the type.
		for (int type = 0; type <= 6; type++) {
			ShadowLog.clear();
			printer.printBarcode(null, type, "1");
			assertTrue(sent().endsWith("1D 6B 0" + type + " 31 00"));
		}
		ShadowLog.clear();
		printer.printBitmap(filled(16, 2, Color.BLACK));
		// A 16 x 2 black bitmap gives exactly 32 dots.
		assertEquals(32, rasterDots());
		ShadowLog.clear();
		printer.printBitmapAutoGrayscale(filled(60, 60, Color.rgb(140, 140, 140)));
		assertTrue(rasterDots() > 60 * 60 * 4 / 10);
		ShadowLog.clear();
		printer.printHTML(app, HTML, null);
		assertTrue(sent().startsWith("1D 76 30 00 48 00") && rasterDots() > 100);
		ShadowLog.clear();
		printer.cutPaper();
		// The cut is GS V 1 with nothing before it.
		assertEquals("1D 56 01", sent());
		assertEquals(1, printer.queryStatus());
		printer.close();
	}

	@Test
	public void usbPrinterPrinterUpToApi25() throws Exception {
		// SDK_INT is set before the printer is created; restoreSdk undoes it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		PrinterDevice printer = freshPrinter("rk3288");
		// With no USB printer attached, open fails with code -2.
		assertEquals(-2, assertThrows(DeviceException.class, printer::open).getCode());
		attachUsbPrinter(true);
		printer.open();
		Format center = new Format();
		center.setParameter("align", "center");
		printer.printlnText(center, "ab");
		printer.printBarcode(hri("UP"), 8, "A1");
		printer.printBitmap(filled(30, 20, Color.BLACK));
		printer.printHTML(app, HTML, null);
		printer.cutPaper();
		assertEquals(1, printer.queryStatus());
		printer.close();
		// This path logs calls by name, and init comes first. The text, the listed doFunction
		// calls, the type 8 barcode as 73 (0x49), the 30 x 20 bitmap and close appear among the
		// calls, and the HTML arrives as an image 576 dots wide.
		List<String> calls = received();
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("printImage 576x")));
		assertEquals(List.of("init"), calls.subList(0, 1));
		assertTrue(calls.containsAll(List.of("doFunction 6 1", "outputString ab", "newline",
				"doFunction 25 1", "doFunction 23 80", "printBarcode 73 A1", "printImage 30x20",
				"doFunction 12 1", "close")));
		// Each type t reaches printBarcode as 0x41 + t, that is 65 to 73. The log is cleared and
		// the printer reopened each time, so each barcode is checked alone and reopening after
		// close is exercised.
		for (int type = 0; type <= 8; type++) {
			ShadowLog.clear();
			printer.open();
			printer.printBarcode(null, type, "1");
			assertTrue(received().contains("printBarcode " + (0x41 + type) + " 1"));
			printer.close();
		}
	}
}
