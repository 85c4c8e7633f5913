/*
 * Stand-in for another vendor's USB printer library (not served). getMsUsbPrinter looks for the
 * printer among the devices that Android's UsbManager lists and sets openState: -1 when there is
 * none, 1 when permission is missing, 0 when open. What it writes goes to the log under
 * PrinterStubs.TAG.
 */
package com.msprintsdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.meltatia.stubs.PrinterStubs;

public class UsbDriver {

	public int openState = -1;
	private final UsbManager usbManager;

	public UsbDriver(Context context) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public UsbDriver getMsUsbPrinter() {
		UsbDevice device = PrinterStubs.findUsbPrinter(usbManager);
		openState = device == null ? -1 : usbManager.hasPermission(device) ? 0 : 1;
		return this;
	}

	/** The bytes written, or -1 when the printer is not open. */
	public int write(byte[] data) {
		if (openState != 0) {
			return -1;
		}
		PrinterStubs.logWrite(data, data.length);
		return data.length;
	}

	/** 0 when the printer is ready. */
	public int PrintStatus() {
		return openState == 0 ? 0 : -1;
	}
}
