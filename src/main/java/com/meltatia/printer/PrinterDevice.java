package com.meltatia.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.meltatia.Device;
import com.meltatia.DeviceException;

import java.io.InputStream;

/**
 * The terminal's receipt printer.
 */
public interface PrinterDevice extends Device {

	void printText(String text) throws DeviceException;

	void printText(Format format, String text) throws DeviceException;

	void printlnText(String text) throws DeviceException;

	void printlnText(Format format, String text) throws DeviceException;

	/** Sends raw ESC/POS bytes to the printer. */
	int sendESCCommand(byte[] ESCCommand) throws DeviceException;

	/** Sends a query and returns the printer's reply, as many bytes as it read. */
	byte[] queryESC(byte[] queryCommand, int expeckReplyLength, int timeout) throws DeviceException;

	/** 1 when paper is present, otherwise 0. */
	int queryStatus() throws DeviceException;

	int queryVoltage(int[] capacity, int[] voltage) throws DeviceException;

	void cutPaper() throws DeviceException;

	void printBitmap(Bitmap bitmap) throws DeviceException;

	void printBitmap(Format format, Bitmap bitmap) throws DeviceException;

	void printBitmap(Format format, Bitmap bitmap, int brightness) throws DeviceException;

	void printBitmapAutoGrayscale(Bitmap bitmap) throws DeviceException;

	void printBitmapAutoGrayscale(Format format, Bitmap bitmap) throws DeviceException;

	void printBitmapAutoGrayscale(Format format, Bitmap bitmap, int brightness) throws DeviceException;

	/** Barcode types 0 to 8: UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR, CODE93, CODE128. */
	void printBarcode(Format format, int barcodeType, String text) throws DeviceException;

	Format getDefaultParameters() throws DeviceException;

	void resetFormat() throws DeviceException;

	void printHTML(Context context, String html, PrinterHtmlListener callback) throws DeviceException;

	void printHTML(String html, PrinterHtmlListener callback) throws DeviceException;

	void printHTML(Context context, String html) throws DeviceException;

	void printHTML(String html) throws DeviceException;

	void convertHTML2image(Context context, String html, PrinterHtmlListener callback) throws DeviceException;

	void convertHTML2image(String html, PrinterHtmlListener callback) throws DeviceException;

	Bitmap convertHTML2image(Context context, String html) throws DeviceException;

	Bitmap convertHTML2image(String html) throws DeviceException;

	void printPDF(InputStream pdf) throws DeviceException;

	/** Prints the first pageNumber pages, or all when it is not between 1 and the page count. */
	void printPDF(InputStream pdf, int pageNumber) throws DeviceException;

	void printPDFWithBrightness(InputStream pdf, int pageNumber, int brightness) throws DeviceException;
}
