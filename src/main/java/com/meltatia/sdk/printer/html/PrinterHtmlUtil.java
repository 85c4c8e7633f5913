package com.meltatia.sdk.printer.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.sdk.util.Debug;
import com.msprintsdk.PrintCmd;
import com.msprintsdk.UsbDriver;
import com.msprintsdk.UtilsTools;
import com.tx.printlib.UsbPrinter;

/**
 * Renders HTML into one image as wide as the printer, hands it to the listener and, to print it,
 * sends it over the printer's transport. It works synchronously, on the caller's thread, and
 * PrinterDeviceImpl.htmlWorking is set while it does.
 */
public class PrinterHtmlUtil implements PrintHtmlInterface {

	/** The width in dots of the printers behind the adapter service and USB. */
	private static final int WIDE_PAPER_WIDTH = 576;

	private static final float TEXT_SIZE = 24f;

	private interface Transport {
		void print(Bitmap bitmap) throws DeviceException;
	}

	@Override
	public void printHTML(Context context, String html, PrinterHtmlListener listener)
			throws DeviceException {
		renderAndPrint(html, PrinterBitmapUtil.PAPER_WIDTH, listener, bitmap -> PrinterBitmapUtil
				.printBitmap(bitmap, 0, 0, true, PrinterDeviceImpl.DEFALUT_BRIGHTNESS));
	}

	public void printHTML(Context context, String html, PrinterHtmlListener listener,
			IApiAdapterService service) throws DeviceException {
		renderAndPrint(html, WIDE_PAPER_WIDTH, listener, bitmap -> {
			for (byte[] part : PrinterBitmapUtil.toRasterParts(bitmap, 0, 0, WIDE_PAPER_WIDTH,
					true, PrinterDeviceImpl.DEFALUT_BRIGHTNESS)) {
				try {
					service.write(part, part.length);
				} catch (RemoteException e) {
					Debug.debug(e.getMessage());
				}
			}
		});
	}

	public void printHTML(Context context, String html, PrinterHtmlListener listener,
			UsbPrinter printer) throws DeviceException {
		renderAndPrint(html, WIDE_PAPER_WIDTH, listener, bitmap -> printer
				.printImage(((PrinterDeviceImpl) PrinterDeviceImpl.getInstance()).saveBitmap(bitmap)));
	}

	public void printHTML(Context context, String html, PrinterHtmlListener listener,
			UsbDriver driver) throws DeviceException {
		renderAndPrint(html, WIDE_PAPER_WIDTH, listener, bitmap -> {
			Bitmap grey = UtilsTools.convertToBlackWhite(bitmap);
			int w = grey.getWidth();
			int h = grey.getHeight();
			int[] data = new int[w * h];
			grey.getPixels(data, 0, w, 0, 0, w, h);
			driver.write(PrintCmd.PrintDiskImagefile(data, w, h));
		});
	}

	@Override
	public void convert2Image(Context context, String html, PrinterHtmlListener listener)
			throws DeviceException {
		renderAndPrint(html, PrinterBitmapUtil.PAPER_WIDTH, listener, null);
	}

	/** With no transport, the image is only handed to the listener. */
	private void renderAndPrint(String html, int width, PrinterHtmlListener listener,
			Transport transport) throws DeviceException {
		PrinterDeviceImpl.htmlWorking = true;
		try {
			Bitmap bitmap = render(html, width);
			if (listener != null) {
				listener.onGet(bitmap, 1);
			}
			if (transport == null) {
				return;
			}
			transport.print(bitmap);
		} finally {
			PrinterDeviceImpl.htmlWorking = false;
		}
		if (listener != null) {
			listener.onFinishPrinting(0);
		}
	}

	private Bitmap render(String html, int width) {
		Spanned text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TEXT_SIZE);
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.build();
		Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		layout.draw(canvas);
		return bitmap;
	}
}
