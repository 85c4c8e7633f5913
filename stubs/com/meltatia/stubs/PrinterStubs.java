/*
 * Stand-in helper, not the SDK: what the printer stand-ins under stubs/ share. Each of them writes
 * what it is sent to Android's log under the tag TAG, so that a run can read what was printed:
 * bytes as "write" and hex, other calls by name and argument.
 */
package com.meltatia.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class PrinterStubs {

	public static final String TAG = "PrinterStub";

	public static void logWrite(byte[] data, int length) {
		StringBuilder hex = new StringBuilder("write");
		for (int i = 0; i < length; i++) {
			hex.append(String.format(" %02X", data[i] & 0xFF));
		}
		Log.i(TAG, hex.toString());
	}

	public static void logCall(String call) {
		Log.i(TAG, call);
	}

	/** The first device that UsbManager lists with the printer class, on itself or an interface. */
	public static UsbDevice findUsbPrinter(UsbManager usbManager) {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
				return device;
			}
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
					return device;
				}
			}
		}
		return null;
	}
}
