package com.meltatia.sdk.printer.html;

import android.content.Context;

import com.meltatia.DeviceException;
import com.meltatia.printer.PrinterHtmlListener;

/**
 * Renders HTML into images, and prints them on the terminal's own printer.
 */
public interface PrintHtmlInterface {

	void printHTML(Context context, String html, PrinterHtmlListener listener) throws DeviceException;

	void convert2Image(Context context, String html, PrinterHtmlListener listener) throws DeviceException;
}
