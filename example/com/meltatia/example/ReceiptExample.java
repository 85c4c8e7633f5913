package com.meltatia.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemProperties;

import com.meltatia.POSTerminal;
import com.meltatia.TerminalSpec;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.stubs.PrinterStubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK as an app uses it: the terminal's spec, then a receipt on its printer. Robolectric is
 * the Android host here; the printer and the HSM are the stand-ins under stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

	@Test
	public void printReceipt() throws Exception {
		// The host's part: the terminal's model and its HSM's key, as the device would have them.
		SystemProperties.set("ro.product.model", "Q2 Pro");
		SystemProperties.set(HSMInterface.PROPERTY_KEY00, "true");
		Context context = RuntimeEnvironment.getApplication();

		POSTerminal terminal = POSTerminal.getInstance(context);
		TerminalSpec spec = terminal.getTerminalSpec();
		System.out.println("model:         " + spec.getModel());
		System.out.println("serial number: " + spec.getSerialNumber());
		System.out.println("unique code:   " + spec.getUniqueCode());

		PrinterDevice printer = (PrinterDevice) terminal.getDevice("meltatia.device.printer");
		printer.open();
		Format title = new Format();
		title.setParameter("bold", "true");
		title.setParameter("align", "center");
		printer.printlnText(title, "MELTATIA CAFE");
		printer.printlnText("Coffee          2.50");
		printer.printlnText("Croissant       1.80");
		printer.printBarcode(null, 8, "ORDER-42");
		Bitmap logo = Bitmap.createBitmap(32, 4, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.BLACK);
		printer.printBitmap(logo);
		printer.cutPaper();
		printer.close();

		System.out.println("The printer received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PrinterStubs.TAG)) {
			System.out.println("  " + item.msg + "   " + printable(item.msg));
		}
	}

	/** The printable characters among the hex bytes of a "write" line. */
	private static String printable(String line) {
		StringBuilder text = new StringBuilder();
		for (String hex : line.substring(line.indexOf(' ') + 1).split(" ")) {
			int c = Integer.parseInt(hex, 16);
			text.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
		}
		return text.toString();
	}
}
