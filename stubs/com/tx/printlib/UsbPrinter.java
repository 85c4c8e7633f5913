/*
 * Stand-in for a vendor's USB printer library (not served). It finds the printer among the
 * devices that Android's UsbManager lists, opens it when UsbManager grants permission, and records
 * each call and what it carries in the log under PrinterStubs.TAG.
 */
package com.tx.printlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.meltatia.stubs.PrinterStubs;

import java.io.FileInputStream;
import java.io.IOException;

public class UsbPrinter {

	private final UsbManager usbManager;
	private boolean opened = false;

	public UsbPrinter(Context context) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public UsbDevice getCorrectDevice() {
		return PrinterStubs.findUsbPrinter(usbManager);
	}

	public boolean open(UsbDevice device) {
		opened = usbManager.hasPermission(device);
		return opened;
	}

	public void init() {
		PrinterStubs.logCall("init");
	}

	public void close() {
		opened = false;
		PrinterStubs.logCall("close");
	}

	public void doFunction(int function, int value) {
		PrinterStubs.logCall("doFunction " + function + " " + value);
	}

	/** 24 when the printer is ready. */
	public int getStatus() {
		return opened ? 24 : 0;
	}

	public void newline() {
		PrinterStubs.logCall("newline");
	}

	public void outputString(String text) {
		PrinterStubs.logCall("outputString " + text);
	}

	public void printBarcode(int type, String text) {
		PrinterStubs.logCall("printBarcode " + type + " " + text);
	}

	/** Prints the image file at path; the log gets its size, or "none" when it is unreadable. */
	public void printImage(String path) {
		Bitmap image = null;
		try (FileInputStream in = new FileInputStream(path)) {
			image = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// unreadable: logged as none
		}
		PrinterStubs.logCall("printImage " + (image == null ? "none"
				: image.getWidth() + "x" + image.getHeight()));
	}

	public void resetFont() {
		PrinterStubs.logCall("resetFont");
	}

	public void write(byte[] data) {
		PrinterStubs.logWrite(data, data.length);
	}
}
