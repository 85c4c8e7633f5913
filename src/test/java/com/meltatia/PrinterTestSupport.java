package com.meltatia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemProperties;

import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.stubs.PrinterStubs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** A fresh printer singleton for a model, and what the printer stand-ins received. */
final class PrinterTestSupport {

	/**
	 * The model property is set before the device is fetched, and the tests pass a different model
	 * for each printer path. Clearing the static instance makes getDevice build a new
	 * PrinterDeviceImpl instead of returning one an earlier test opened. The width goes back to
	 * 384 dots and htmlWorking to false so that no earlier test's values carry over.
	 */
	static PrinterDevice freshPrinter(String model) {
		SystemProperties.set("ro.product.model", model);
		ReflectionHelpers.setStaticField(PrinterDeviceImpl.class, "instance", null);
		ReflectionHelpers.setStaticField(PrinterDeviceImpl.class, "INTERNAL_PRINTEER_WIDTH", 384);
		PrinterDeviceImpl.htmlWorking = false;
		ShadowLog.clear();
		return (PrinterDevice) POSTerminal.getInstance(RuntimeEnvironment.getApplication())
				.getDevice("meltatia.device.printer");
	}

	/** Every byte the stand-ins were sent, as hex separated by spaces. */
	static String sent() {
		StringBuilder hex = new StringBuilder();
		for (String line : received()) {
			// Only write lines count. A write of zero bytes is logged as a bare "write" with no
			// space, so it is skipped, and calls logged by name are left to received.
			if (line.startsWith("write ")) {
				hex.append(hex.length() == 0 ? "" : " ").append(line.substring(6));
			}
		}
		return hex.toString();
	}

	/** What the stand-ins logged, in order. */
	static List<String> received() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PrinterStubs.TAG)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** The dark dots in the GS v 0 rasters among what the stand-ins were sent. */
	static int rasterDots() {
		String[] hex = sent().split(" ");
		int dots = 0;
		// Finds the header GS v 0 0, then reads bytes per row and rows, each low byte first, and
		// multiplies them for the data length. Skipping past the data keeps data bytes from being
		// read as a header. For example, 30 00 01 00 gives 48 x 1 = 48 data bytes. An empty log
		// splits into one empty token, so the count is 0.
		for (int i = 0; i + 8 <= hex.length; i++) {
			if (String.join(" ", hex[i], hex[i + 1], hex[i + 2], hex[i + 3]).equals("1D 76 30 00")) {
				int length = (Integer.parseInt(hex[i + 4], 16) + 256 * Integer.parseInt(hex[i + 5], 16))
						* (Integer.parseInt(hex[i + 6], 16) + 256 * Integer.parseInt(hex[i + 7], 16));
				for (int j = i + 8; j < i + 8 + length; j++) {
					dots += Integer.bitCount(Integer.parseInt(hex[j], 16));
				}
				i += 7 + length;
			}
		}
		return dots;
	}

	static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * Calls it on a worker thread while this (main) thread runs the main looper, as an app would,
	 * and fails if it has not returned within 20 s.
	 */
	static <T> T onWorker(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Exceptions from the call are kept and rethrown on the calling thread. The worker is a
		// daemon so that one still blocked after the 20 s failure does not keep the JVM alive.
		Thread worker = new Thread(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		worker.setDaemon(true);
		worker.start();
		long deadline = System.currentTimeMillis() + 20000;
		while (worker.isAlive()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the call is still waiting");
			}
			// Runs whatever is posted to the main looper, such as a service connection callback,
			// which Robolectric delivers only when the looper is idled. The join then waits at
			// most 10 ms before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			worker.join(10);
		}
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// The & 0xFF maps negative bytes to 80 through FF. Upper-case two-digit hex matches
			// what PrinterStubs.logWrite writes, so the two compare as strings.
			hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}
}
