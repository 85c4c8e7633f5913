/*
 * Drives a receipt printer through one of four backends chosen in open and recorded in currentID:
 * native PrinterInterface calls (0), a bound adapter service over AIDL (1), a UsbPrinter on API
 * level 25 and below (2), or a UsbDriver on newer levels (3). Every later operation branches on
 * currentID, and most of them first call checkNotOpened. Text and barcode settings go through
 * setTextFormat, which sends one command per recognized key, and native writes sit between begin
 * and end. Bitmaps, PDF pages and HTML renders become monochrome images fitted to a 384- or
 * 576-dot width. The blocking HTML methods post work to the main thread and wait on a per-call
 * lock.
 */
package com.meltatia.sdk.printer.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.POSTerminal;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.jniinterface.PrinterFloydDitherInterface;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.jniinterface.SDKConstant;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.html.PrintHtmlInterface;
import com.meltatia.sdk.printer.html.PrinterBitmapUtil;
import com.meltatia.sdk.printer.html.PrinterHtmlUtil;
import com.meltatia.sdk.util.ByteConvert2;
import com.meltatia.sdk.util.ByteUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.Logger;
import com.meltatia.sdk.util.StringUtility;
import com.msprintsdk.PrintCmd;
import com.msprintsdk.UsbDriver;
import com.msprintsdk.UtilsTools;
import com.tx.printlib.UsbPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * One shared instance serves every caller, and many public methods are synchronized on it; the
 * service callback also notifies on this same monitor. Each backend handle (mPrinter,
 * msUsbPrinter, apiAdapterService) is used only while currentID names its backend.
 */
public class PrinterDeviceImpl extends AbstractDevice implements PrinterDevice {
	private static final String TAG = "PrinterDeviceImpl";
	/**
	 * Dot width used for alignment margins and for capping rows in getBytesByBitmap. It starts at
	 * 384 and becomes 576 once the adapter service connects; being static, nothing shown here sets
	 * it back.
	 */
	private static int INTERNAL_PRINTEER_WIDTH = 384;
	/**
	 * Created on the first getInstance call; wpModel and serialNumber are read at that moment and
	 * never refreshed.
	 */
	private static PrinterDevice instance;
	/**
	 * open matches substrings of this model string case-sensitively, while checkNotOpened compares
	 * whole values ignoring case.
	 */
	private static String wpModel = "";
	/**
	 * close refuses to run while this is true, through checkHtmlWorking.
	 */
	public static boolean htmlWorking = false;
	/**
	 * Brightness used by the bitmap and PDF overloads that take none; it reaches PrinterBitmapUtil
	 * only on backend 0.
	 */
	public static int DEFALUT_BRIGHTNESS = 200;
	/**
	 * A serial containing 02H1 sends open down the USB path whatever the model is.
	 */
	private static String serialNumber = "";
	/**
	 * UsbPrinter handle, created by open and used only while currentID is 2.
	 */
	private UsbPrinter mPrinter;
	/**
	 * UsbDriver handle, obtained by open and used only while currentID is 3.
	 */
	private UsbDriver msUsbPrinter;

	/**
	 * Constructor, can only be called in inner.
	 */
	protected PrinterDeviceImpl() {
	}

	public static PrinterDevice getInstance() {
		if (instance == null) {
			instance = new PrinterDeviceImpl();
			wpModel = Common.getWPModel();
            // The terminal spec is read with the context held by POSTerminalImpl, so that context
            // must be available before the first call.
            serialNumber = POSTerminal.getInstance(POSTerminalImpl.getAndoridContext()).getTerminalSpec().getSerialNumber();
		}
		return instance;
	}

	/** The printer has one logical device: every logicalID gives the same printer. */
	public static PrinterDevice getInstance(int logicalID) {
		return getInstance();
	}

	/** Refuses a brightness outside the threshold range of the bitmap code, 1 to 255. */
	private void checkBrightness(int brightness) throws DeviceException {
		if (brightness < 1 || brightness > 255) {
			throw new DeviceException(-7, "brightness out of range: " + brightness);
		}
	}

	/** Asks for the overlay permission when the app lacks it. */
	private void requestAlertWindowPermission(Context context) {
		// The settings screen opens only when overlay drawing is not yet granted, and nothing
		// waits for the user, so the calling HTML method carries on at once.
		if (!Settings.canDrawOverlays(context)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + context.getPackageName()));
			// NEW_TASK is needed because the context may be an application context rather than an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public void checkHtmlWorking() throws DeviceException {
		// Error -6 asks the caller to try again later.
		if (htmlWorking) {
			throw new DeviceException(-6,
					"html is working,please retry.");
		}
	}

	@Override
	public void checkNotOpened() throws DeviceException {
		// The base checks run first; the extra wait below applies only to adapter models.
		super.checkNotOpened();
		// With the two negations, the condition holds only for a model equal, ignoring case, to D3
		// or W22. For those, a service that has not yet connected gets up to 3000 ms before the
		// call fails with -2.
		if ((wpModel.equalsIgnoreCase("D3") || wpModel.equalsIgnoreCase("W22") || wpModel.equalsIgnoreCase("rk3288")
				|| wpModel.equalsIgnoreCase("D22")) && !wpModel.equalsIgnoreCase("rk3288") && !wpModel.equalsIgnoreCase("D22")) {
			if (apiAdapterService == null) {
				waitUntilNotifyOrTimeout(3000);
				if (apiAdapterService == null) {
					throw new DeviceException(-2,
							"bind apiAdapterService failed,apiAdapterService =" + apiAdapterService);
				}
			}
		}
	}

	@Override
	public synchronized void open() throws DeviceException {
		// Opening without an ID uses logical device 0, the only one open acts on.
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<printer close");
		// For backend 1, a RemoteException leaves this at -1, so unbinding is skipped and the call
		// ends in throwsExceptionByErrorResult.
		int result = -1;
		checkHtmlWorking();
		checkNotOpened();
		// Each branch releases the handle of the backend chosen in open; currentID itself is not
		// reset here.
		if (currentID == 0) {
			result = PrinterInterface.close();
			if (result < 0)
				throwsExceptionByErrorResult(result);
		} else if (currentID == 1) {
			try {
				result = apiAdapterService.close();
				Context context = POSTerminalImpl.getAndoridContext();
				// Unbinding uses the same AdapterConnection object that bindAdapterAidl passed to
				// bindService.
				context.unbindService(apiAdapterConn);
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
			if (result < 0)
				throwsExceptionByErrorResult(result);
		} else if (currentID == 2) {
			mPrinter.close();
		}
		else if(currentID == 3) {
            msUsbPrinter.write(PrintCmd.SetClean());
		}

		// isOpened drops only after the backend close has succeeded; any throw above leaves it
		// true.
		isOpened = false;
		Debug.debug("printer close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		// Cancelling is not offered; every call fails with -2.
		throw new DeviceException(-2);
	}

	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<printer open:" + logicalID);
		// checkOpened runs before any backend is touched.
		checkOpened();
		// A logicalID other than 0 only logs and returns, leaving the printer closed with no
		// exception.
		if (logicalID == 0) {
			// Model substrings rk3288, D22 or 03H1, or a serial containing 02H1, select a USB
			// driver; these checks are case-sensitive.
			if (wpModel.contains("rk3288") || wpModel.contains("D22") || wpModel.contains("03H1") || serialNumber.contains("02H1")) {
                Context context = POSTerminalImpl.getAndoridContext();

				// API level 25 and below use UsbPrinter as backend 2; newer levels use UsbDriver
				// as backend 3.
				if(Build.VERSION.SDK_INT <= 25) {
					mPrinter = new UsbPrinter(context);
					UsbDevice dev = mPrinter.getCorrectDevice();
					// A missing device and a failed open both end in -2; init runs only after a
					// successful open.
					if (dev != null && mPrinter.open(dev)) {
						mPrinter.init();
						isOpened = true;
						currentID = 2;
					} else {
						throw new DeviceException(-2, "UsbPrinter open failed.");
					}
				} else {
                    msUsbPrinter = new UsbDriver(context).getMsUsbPrinter();
					if (msUsbPrinter == null) {
						throw new DeviceException(-2, "UsbPrinter open failed.");
					} else {
						// As the messages say, openState -1 means not connected and 1 means
						// unauthorized; only 0 opens the printer. Any other value leaves it closed
						// without an exception.
						if(msUsbPrinter.openState == -1){
							throw new DeviceException(-1, "Printer not connected!");
						}else if(msUsbPrinter.openState == 1){
							throw new DeviceException(-1, "Printer unauthorized! Retry Open!");
						}else if(msUsbPrinter.openState == 0){
							isOpened = true;
							currentID = 3;
							// close writes this same SetClean command for this backend.
							msUsbPrinter.write(PrintCmd.SetClean());
						}
					}
				}
			}else {
				// Model substrings D3 or W22 use the adapter service. currentID becomes 1 before
				// binding, and isOpened is set only by the service callback.
				if (wpModel.contains("D3") || wpModel.contains("W22")) {
					currentID = 1;
					bindAdapterAidl();
				} else {
					// All remaining models use the native interface, where a negative result
					// becomes an exception.
					int result = PrinterInterface.open();
					if (result < 0) {
						throwsExceptionByErrorResult(result);
					} else {
						isOpened = true;
						currentID = logicalID;
						// resetFormat runs with currentID already 0, so it sends the clear command
						// inside a native begin and end.
						resetFormat();
					}
				}
			}
		} else {
			Debug.debug("printer open,logicalID not support =" + logicalID + ">>>>>");
		}
		Debug.debug("printer open,model=" + wpModel + ",logicalID=" + logicalID + ",currentID =" + currentID + " >>>>>");
	}

	/**
	 * Package and service class of the adapter service, used to build an explicit intent.
	 */
	private final String PACKAGE_NAME = SDKConstant.getApiAdapterPackageName();
	private final String SERVICE_NAME = SDKConstant.getApiAdapterPackageService();
	/**
	 * Set by AdapterConnection on connect and used for every backend 1 call.
	 */
	private IApiAdapterService apiAdapterService;
	/**
	 * Created once and reused for every bind, so close can unbind with the same object.
	 */
	private AdapterConnection apiAdapterConn;

	private void bindAdapterAidl() throws DeviceException {
		Debug.debug("<<<<<printer bindPrinterAidl");
		Context context = POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		// Android requires an explicit component for service intents.
		intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		// A started service keeps running apart from the binding, so ending the binding alone does
		// not destroy it.
		context.startService(intent);

		if (apiAdapterConn == null)
			apiAdapterConn = new AdapterConnection();
		context.bindService(intent, apiAdapterConn, Context.BIND_AUTO_CREATE);
		// isOpened is set only in AdapterConnection.onServiceConnected, which runs on the main
		// thread. Off it, onServiceConnected gets up to 3000 ms; on it, the callback cannot run
		// before this returns, so open throws and the printer opens once the callback has run.
		if (!isOpened && Looper.myLooper() != Looper.getMainLooper())
			waitUntilNotifyOrTimeout(3000);
		if (!isOpened) {
			throw new DeviceException(-6,
					"bind PrintApiService failed,PrintApiService ="
							+ apiAdapterService);
		}
		Debug.debug("printer bindPrinterAidl>>>>>");
	}

	/**
	 * Receives the adapter service binder and completes the backend 1 open that bindAdapterAidl
	 * began.
	 */
	private class AdapterConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			try {
				Debug.debug("<<<<<printer PrinterConnection onServiceConnected + service="
						+ service.getInterfaceDescriptor());
				// asInterface wraps the raw binder in the AIDL proxy used by all later calls.
				apiAdapterService = IApiAdapterService.Stub
						.asInterface(service);
				// The service's open receives a fresh Binder object. A RemoteException here or in
				// the line above is logged, and isOpened stays false.
				apiAdapterService.open(new Binder());
				isOpened = true;
				// From here on, alignment margins and getBytesByBitmap work with a width of 576
				// dots.
				INTERNAL_PRINTEER_WIDTH = 576;
				// notifyAll must run while holding the instance monitor; it wakes any thread
				// waiting on this instance.
				synchronized (PrinterDeviceImpl.this) {
					PrinterDeviceImpl.this.notifyAll();
				}
				Debug.debug("printer onServiceConnected IPrintApi = "
						+ apiAdapterService + ">>>>>");
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
		}

		/**
		 * Nothing is cleared on disconnect; apiAdapterService and isOpened keep their values.
		 */
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	@Override
	public synchronized void printText(Format format, String text)
			throws DeviceException {
		// The four public text methods differ only in the format passed and in whether a line feed
		// follows.
		printText(format, text, false);
	}

	@Override
	public synchronized void printText(String text) throws DeviceException {
		printText(null, text, false);
	}

	@Override
	public synchronized void printlnText(String text) throws DeviceException {
		printText(null, text, true);
	}

	@Override
	public synchronized void printlnText(Format format, String text)
			throws DeviceException {
		printText(format, text, true);
	}

	@Override
	public synchronized int sendESCCommand(byte[] ESCCommand)
			throws DeviceException {
		Debug.debug("<<<<<printer sendESCCommand");
		int result = 0;
		// The bytes go out unchanged. On backend 0 the returned value is the native write result;
		// on backend 1 it is 0 after a successful write.
		checkNotOpened();
		checkNull(ESCCommand);
		try {
			// end sits in finally so the native session closes even when the write throws.
			begin();
			result = printCommand(ESCCommand);
		} finally {
			end();
		}
		Debug.debug("printer sendESCCommand>>>>>");
		return result;
	}

	// returns 1 when paper is present, otherwise 0
	@Override
	public int queryStatus() throws DeviceException {
		// This method is not synchronized, so it can run while another call holds the instance
		// lock.
		Debug.debug("<<<<<printer queryStatus");
		checkNotOpened();
		int status = 1;
		// Paper signals differ by backend: native 0 means none, positive means present and
		// negative throws; the service reports 0 for present; UsbPrinter status 24 means present;
		// UsbDriver PrintStatus 0 means present.
		if (currentID == 0) {
			int result = PrinterInterface.queryStatus();
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			} else if (result == 0) {
				status = 0;
			} else {
				status = 1;
			}
		} else if (currentID == 1) {
			try {
				int result = apiAdapterService.queryStatus();
				if (result == 0)
					status = 1;
				else
					status = 0;
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
		} else if (currentID == 2) {
			int result = mPrinter.getStatus();
			if (result == 24) {
				Debug.debug("printer paper exist queryStatus>>>>>");
				status = 1;
			}
			else
				status = 0;
		}
		else if (currentID == 3) {
            int result = msUsbPrinter.PrintStatus();
			Debug.debug("printer PrintStatus result " + result);
            if (result == 0) {
            	status = 1;
                Debug.debug("printer paper exist queryStatus>>>>>");
            }
            else {
            	status = 0;
            	if(msUsbPrinter==null)
            		throw new DeviceException(-1);
			}
        }
		Debug.debug("printer queryStatus>>>>>");
		return status;
	}

	@Override
	public synchronized void cutPaper() throws DeviceException {
		Debug.debug("<<<<<printer cutPaper");
		checkNotOpened();
		// UsbPrinter and UsbDriver have their own cut calls; backends 0 and 1 send the shared cut
		// command through printData.
		if (currentID == 2) {
			mPrinter.doFunction(0x0c, 1);
		}else if(currentID == 3){
            msUsbPrinter.write(PrintCmd.PrintCutpaper(1));
		}

		else {
			try {
				begin();
				printData(PrinterCommand.getCmdCutPaper());
			} catch (DeviceException e) {
				throw e;
			} finally {
				end();
			}
		}
		Debug.debug("printer cutPaper>>>>>");
	}

	@Override
	public synchronized void printBitmap(Format format, Bitmap bitmap)
			throws DeviceException {
		printBitmap(format, bitmap, DEFALUT_BRIGHTNESS);
	}

	@Override
	public synchronized void printBitmapAutoGrayscale(Format format,
			Bitmap bitmap, int brightness) throws DeviceException {
		// Prints the output of autoAdjustBitmap, which brightens dark images and then dithers
		// them; brightness reaches the output only on backend 0.
		int bitMarginLeft, bitMarginTop;
		Debug.debug("<<<<<printer printBitmapAutoGrayscale");
		checkNotOpened();
		checkNull(bitmap);
		if(currentID == 0) {
			try {
				begin();
				// With a format, the defaults go out first; on this backend the caller's align
				// takes effect only through the left margin, not through a printer command.
				if (format != null)
					setTextFormat(getDefaultParameters());
				// Margins are in dots. At width 384 with a 200-dot bitmap, RIGHT gives 184 and
				// CENTER gives 92; a bitmap at least as wide as the printer keeps 0.
				bitMarginLeft = 0;
				bitMarginTop = 0;
				if (format != null && format.getParameter("align") != null) {
					String formatValue = format.getParameter("align");
					if (formatValue.equalsIgnoreCase("RIGHT")) {
						int dev = INTERNAL_PRINTEER_WIDTH
								- bitmap.getWidth();
						if (dev > 0)
							bitMarginLeft = dev;
					} else if (formatValue.equalsIgnoreCase("CENTER")) {
						int dev = INTERNAL_PRINTEER_WIDTH
								- bitmap.getWidth();
						if (dev > 0)
							bitMarginLeft = dev / 2;
					}
				}
				Log.e(TAG,String.format("bitMarginLeft = %s, bitMarginTop = %s", bitMarginLeft, bitMarginTop));
				Log.e(TAG,String.format("bitmap getWidth = %s", bitmap.getWidth()));
				// The adjusted bitmap is what gets printed, while the margin above came from the
				// original width.
				Bitmap adjustBitmap = autoAdjustBitmap(bitmap);

				PrinterBitmapUtil.printBitmap(adjustBitmap, bitMarginLeft, bitMarginTop, true, brightness);
			}
			finally {
				end();
			}
		} else  if (currentID == 1) {
			// Backend 1 ignores format and brightness and sends a raster image, which recycles the
			// caller's bitmap.
			printBitImageD3(bitmap);
		} else if (currentID == 2) {
			if (format != null)
				setTextFormat(getDefaultParameters());

			if (format != null)
				setTextFormat(getDefaultParameters());
			// UsbPrinter takes alignment as doFunction 0x06, with 0 for LEFT, 1 for CENTER and 2
			// for RIGHT.
			if (format != null && format.getParameter("align") != null) {
				String formatValue = format.getParameter("align");

				if (formatValue.equalsIgnoreCase("LEFT")) {
					mPrinter.doFunction(0x06, 0);
				} else if (formatValue.equalsIgnoreCase("RIGHT")) {
					mPrinter.doFunction(0x06, 2);
				} else if (formatValue.equalsIgnoreCase("CENTER")) {
					mPrinter.doFunction(0x06, 1);
				}
			}
			Bitmap adjustBitmap = autoAdjustBitmap(bitmap);
			// UsbPrinter prints from a file, so the adjusted bitmap is first written to
			// printimg.png.
			String s = saveBitmap(adjustBitmap);
			mPrinter.printImage(s);
		} else if (currentID == 3) {
			if (format != null)
				setTextFormat(getDefaultParameters());
			if (format != null && format.getParameter("align") != null) {
				String formatValue = format.getParameter("align");

				if (formatValue.equalsIgnoreCase("LEFT")) {
					msUsbPrinter.write(PrintCmd.SetAlignment(0));
				} else if (formatValue.equalsIgnoreCase("RIGHT")) {
                    msUsbPrinter.write(PrintCmd.SetAlignment(2));
				} else if (formatValue.equalsIgnoreCase("CENTER")) {
                    msUsbPrinter.write(PrintCmd.SetAlignment(1));
				}
			}

			//黑白8位灰化
			bitmap = UtilsTools.convertToBlackWhite(bitmap);

			// The black-and-white conversion happens before the darkness check, so
			// autoAdjustBitmap samples the converted image.
			Bitmap adjustBitmap = autoAdjustBitmap(bitmap);

			int w = adjustBitmap.getWidth();
			int h = adjustBitmap.getHeight();
			// One int per pixel in ARGB form, row by row: a 576 by 100 image gives 57,600 entries.
			int iDataLen = w*h;

			int[] data = new int[iDataLen];
			adjustBitmap.getPixels(data, 0, w, 0, 0, w, h);
            // The pixel array, width and height go to PrintDiskImagefile, and the command it
            // builds is written in a single call.
            msUsbPrinter.write(PrintCmd.PrintDiskImagefile(data,w,h));
		}
		Debug.debug("printer printBitmapAutoGrayscale>>>>>");
	}

	@Override
	public void printBitmapAutoGrayscale(Format format, Bitmap bitmap)
			throws DeviceException {
		printBitmapAutoGrayscale(format, bitmap, DEFALUT_BRIGHTNESS);
	}

	/**
	 * Picks a contrast factor from the sampled darkness, then dithers. Example: darkness 70 falls
	 * in (64, 80], so channels are multiplied by 4 with 2 added; a darkness of 128 or more leaves
	 * the colors as they are.
	 */
	private Bitmap autoAdjustBitmap(Bitmap bitmap) {
		Bitmap adjustBitmap = null;
		int avgDarkness = getDarkBitmapDarkness(bitmap);
		if (avgDarkness < 128) { // [0, 128)
			if (avgDarkness <= 64) { // [0, 64]
				adjustBitmap = changeBCB(bitmap, 5f, 2f);
			} else if (avgDarkness <= 80) { // (64, 80]
				adjustBitmap = changeBCB(bitmap, 4f, 2f);
			} else if (avgDarkness <= 96) { // (80, 96]
				adjustBitmap = changeBCB(bitmap, 3f, 2f);
			} else { // (96, 128)
				adjustBitmap = changeBCB(bitmap, 2f, 2f);
			}
		} else {
			adjustBitmap = bitmap;
		}

		// Both the adjusted and the unchanged bitmap pass through this call, and its return value
		// is what the callers print.
		return PrinterFloydDitherInterface.floydSteinbergDithering(adjustBitmap);
	}

	/**
	 * Samples pixels along the lines at one and two thirds of the width and
	 * height and returns their averaged luminance.
	 **/
	private int getDarkBitmapDarkness(Bitmap bitmap) {
		// Starts at -1, so a null bitmap yields -1, which autoAdjustBitmap treats as the darkest
		// case.
		double avg = -1.0;

		try {
			if (bitmap != null) {

				int w = bitmap.getWidth();
				// Integer division rounds before doubling: width 301 gives x1 100 and x2 200.
				int x1 = w / 3, x2 = w / 3 * 2;

				int h = bitmap.getHeight();
				int y1 = h / 3, y2 = h / 3 * 2;

				// Each loop samples every second pixel along one line and stops early once the
				// bitmap is recycled.
				for (int i = 0; i < h && !bitmap.isRecycled(); i += 2) {
					avg += getDarkness(bitmap.getPixel(x1, i));
				}
				for (int i = 0; i < w && !bitmap.isRecycled(); i += 2) {
					avg += getDarkness(bitmap.getPixel(i, y1));
				}
				for (int i = 0; i < h && !bitmap.isRecycled(); i += 2) {
					avg += getDarkness(bitmap.getPixel(x2, i));
				}
				for (int i = 0; i < w && !bitmap.isRecycled(); i += 2) {
					avg += getDarkness(bitmap.getPixel(i, y2));
				}

				// The divisor stands in for the sample count: a 300 by 300 bitmap gives 150
				// samples per line, 600 in all, and x1 + y1 + x2 + y2 is also 600.
				avg /= x1 + y1 + x2 + y2;
			}
		} catch (Exception e) {
			// Exceptions are logged rather than thrown, so printing goes on with whatever value
			// avg holds.
			Log.e("TAG", "getDarkBitmapDarkness error");
		}
		Debug.debug("getDarkBitmapDarkness avg =   " + avg);
		return (int) avg;
	}

	/**
	 * Weighted luminance with weights 0.299, 0.578 and 0.114, which sum to 0.991: pure white
	 * scores about 252.7 and pure black 0.
	 */
	private static double getDarkness(int color) {
		return 0.299 * Color.red(color) + 0.578 * Color.green(color) + 0.114
				* Color.blue(color);
	}

	/**
	 * Draws the bitmap through a color matrix that multiplies R, G and B by contrast and adds
	 * brightness to each, leaving alpha unchanged. With contrast 5 and brightness 2, a channel of
	 * 40 becomes 202, and Android clamps results above 255.
	 */
	private Bitmap changeBCB(Bitmap bmp, float contrast, float brightness) {
		Debug.debug("changeBCB, contrast=" + contrast + ", brightness="
				+ brightness);
		ColorMatrix cm = new ColorMatrix(new float[] { contrast, 0, 0, 0,
				brightness, 0, contrast, 0, 0, brightness, 0, 0, contrast, 0,
				brightness, 0, 0, 0, 1, 0 });
		// The result goes into a new bitmap of the same size and config; the source is left as it
		// was.
		Bitmap retBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
				bmp.getConfig());
		Canvas canvas = new Canvas(retBitmap);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bmp, 0, 0, paint);

		return retBitmap;
	}

	private void printBitImageD3(Bitmap bitmap) throws DeviceException {
		// Rows come back packed as 72 bytes each, one bit per dot.
		byte[] rowBytes = getBytesByBitmap(bitmap);

		byte[] bytes = new byte[rowBytes.length + 8];

		// The width in bytes is that of the 72-byte rows built by getBytesByBitmap (576 dots),
		// whatever the bitmap's own width.
		int w = 72;
		int h = bitmap.getHeight();

		// This is the ESC/POS raster header GS v 0 in mode 0. Width in bytes and height in dots
		// follow, each low byte first: a height of 300 gives 0x2C, 0x01.
		bytes[0] = 0x1d;
		bytes[1] = 0x76;
		bytes[2] = 0x30;
		bytes[3] = 0x00;
		bytes[4] = (byte) (w & 0xff);
		bytes[5] = (byte) (w >> 8);
		bytes[6] = (byte) (h & 0xff);
		bytes[7] = (byte) (h >> 8);

		System.arraycopy(rowBytes, 0, bytes, 8, rowBytes.length);

		// The header and the rows are sent in PART_LENGTH pieces.
		partPrint(bytes);

		// The bitmap passed in is recycled here, so callers must not use it after printing on
		// backend 1.
		bitmap.recycle();
	}

	/**
	 * Sends the buffer in pieces through printData. Example: 10,000 bytes gives a remainder of
	 * 4,600 and n of 2, so a 5,400-byte piece goes first and a 4,600-byte piece second; a buffer
	 * of at most 5,400 bytes goes in one call.
	 */
	private void partPrint(byte[] buf) throws DeviceException {
		int remainder = buf.length % PART_LENGTH;
		Debug.debug("<<<<<printer remainder : " + remainder);
		int n;
		if (remainder == 0) {
			n = buf.length / PART_LENGTH;
		} else {
			n = buf.length / PART_LENGTH + 1;
		}
		if (buf.length > PART_LENGTH) {
			for (int i = 0; i < n; i++) {
				byte[] part = new byte[PART_LENGTH];
				if (i + 1 == n)
					part = new byte[remainder];

				System.arraycopy(buf, i * PART_LENGTH, part, 0, part.length);
				printData(part);
			}
		} else {
			printData(buf);
		}
	}

	/**
	 * Turns a bitmap into packed monochrome rows of 72 bytes each, whatever the source width.
	 */
	private byte[] getBytesByBitmap(Bitmap bitmap) {
		int nSrcWidth = bitmap.getWidth();
		int nSrcHeight = bitmap.getHeight();
		Bitmap newBitmap = Bitmap.createBitmap(nSrcWidth, nSrcHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(bitmap, new Matrix(), new Paint());
		// read from the ARGB_8888 copy so every pixel takes four bytes
		byte[] bufBitmap = new byte[newBitmap.getByteCount()];
		ByteBuffer pix = ByteBuffer.wrap(bufBitmap);
		newBitmap.copyPixelsToBuffer(pix);
		// The array starts zero-filled, so every bit not set below stays 0.
		byte[] result = new byte[nSrcHeight * 72];
		for (int y = 0; y < nSrcHeight; y++) {
			// Columns at or past INTERNAL_PRINTEER_WIDTH are dropped; at 576 the last kept column,
			// 575, lands in byte 71 of its row.
			for (int x = 0; x < nSrcWidth && x < INTERNAL_PRINTEER_WIDTH; x++) {
				int r = bufBitmap[(y * nSrcWidth + x) * 4] & 0xFF;
				int g = bufBitmap[(y * nSrcWidth + x) * 4 + 1] & 0xFF;
				int b = bufBitmap[(y * nSrcWidth + x) * 4 + 2] & 0xFF;
				int a = bufBitmap[(y * nSrcWidth + x) * 4 + 3] & 0xFF;
				// A dot is set when alpha is above 128 and any color channel is below 128. Bits
				// run from the high bit: x 10 sets mask 0x20 in byte 1 of its row.
				if (a > 128 && (r < 128 || g < 128 || b < 128))
					result[y * 72 + (x / 8)] |= 0x80 >> (x - ((x / 8) * 8));
			}
		}
		return result;
	}

	@Override
	public synchronized void printBitmap(Bitmap bitmap) throws DeviceException {
		printBitmap(null, bitmap, DEFALUT_BRIGHTNESS);
	}

	@Override
	public void printBitmap(Format format, Bitmap bitmap, int brightness)
			throws DeviceException {
		// Uses the same backend handling as printBitmapAutoGrayscale without autoAdjustBitmap, so
		// no contrast change or dithering is applied. Unlike its overloads, this method is not
		// synchronized.
		int bitMarginLeft, bitMarginTop;
		Debug.debug("<<<<<printer printBitmap");
		checkNotOpened();
		checkNull(bitmap);
		if (currentID == 0) {
			try {
				begin();
				if (format != null)
					setTextFormat(getDefaultParameters());
				bitMarginLeft = 0;
				bitMarginTop = 0;
				if (format != null && format.getParameter("align") != null) {
					String formatValue = format.getParameter("align");
					if (formatValue.equalsIgnoreCase("RIGHT")) {
						int dev = INTERNAL_PRINTEER_WIDTH
								- bitmap.getWidth();
						if (dev > 0)
							bitMarginLeft = dev;
					} else if (formatValue.equalsIgnoreCase("CENTER")) {
						int dev = INTERNAL_PRINTEER_WIDTH
								- bitmap.getWidth();
						if (dev > 0)
							bitMarginLeft = dev / 2;
					}
				}
				Log.e(TAG,String.format("bitMarginLeft = %s, bitMarginTop = %s", bitMarginLeft, bitMarginTop));
				Log.e(TAG,String.format("bitmap getWidth = %s", bitmap.getWidth()));

				PrinterBitmapUtil.printBitmap(bitmap, bitMarginLeft, bitMarginTop, true, brightness);
			}
			finally {
				end();
			}
		} else if (currentID == 1) {
			printBitImageD3(bitmap);
		} else if (currentID == 2) {
			if (format != null)
				setTextFormat(getDefaultParameters());
			if (format != null && format.getParameter("align") != null) {
				String formatValue = format.getParameter("align");

				if (formatValue.equalsIgnoreCase("LEFT")) {
					mPrinter.doFunction(0x06, 0);
				} else if (formatValue.equalsIgnoreCase("RIGHT")) {
					mPrinter.doFunction(0x06, 2);
				} else if (formatValue.equalsIgnoreCase("CENTER")) {
					mPrinter.doFunction(0x06, 1);
				}
			}
			// The bitmap is saved unchanged to printimg.png for UsbPrinter.
			String s = saveBitmap(bitmap);
			mPrinter.printImage(s);
		} else if (currentID == 3) {
			if (format != null)
				setTextFormat(getDefaultParameters());
			if (format != null && format.getParameter("align") != null) {
				String formatValue = format.getParameter("align");

				if (formatValue.equalsIgnoreCase("LEFT")) {
					msUsbPrinter.write(PrintCmd.SetAlignment(0));
				} else if (formatValue.equalsIgnoreCase("RIGHT")) {
                    msUsbPrinter.write(PrintCmd.SetAlignment(2));
				} else if (formatValue.equalsIgnoreCase("CENTER")) {
                    msUsbPrinter.write(PrintCmd.SetAlignment(1));
				}
			}

			//黑白8位灰化
			bitmap = UtilsTools.convertToBlackWhite(bitmap);

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int iDataLen = w*h;

			int[] data = new int[iDataLen];
			bitmap.getPixels(data, 0, w, 0, 0, w, h);
			msUsbPrinter.write(PrintCmd.PrintDiskImagefile(data,w,h));
		}
		Debug.debug("printer printBitmap>>>>>");
	}

	@Override
	public void printBitmapAutoGrayscale(Bitmap bitmap) throws DeviceException {
		printBitmapAutoGrayscale(null, bitmap, DEFALUT_BRIGHTNESS);
	}

	@Override
	public synchronized void printBarcode(Format format, int barcodeType,
			String text) throws DeviceException {
		Debug.debug("<<<<<printer printBarcode : " + barcodeType + " & " + text);
		// The text must be non-null and at most 127 characters, and the type must be 0 to 8;
		// otherwise the call fails with -7.
		checkNotOpened();
		checkBarcodeType(barcodeType);
		if ((text == null) || (text.length() > 127)) {
			throw new DeviceException(-7);
		}
		// UsbPrinter codes are 0x41 plus barcodeType: type 0 gives 0x41 and type 8 gives 0x49, so
		// the starting 0x48 is replaced for every type checkBarcodeType allows.
		if (currentID == 2) {
			if (format != null)
				setTextFormat(getDefaultParameters());
			setBarcodeFormat(format);
			int CODETYPE = 0x48;
			if (barcodeType == 4) {
				CODETYPE = 0x45;
			} else if (barcodeType == 7) {
				CODETYPE = 0x48;
			} else if (barcodeType == 8) {
				CODETYPE = 0x49;
			} else if (barcodeType == 3) {
				CODETYPE = 0x44;
			} else if (barcodeType == 2) {
				CODETYPE = 0x43;
			} else if (barcodeType == 0) {
				CODETYPE = 0x41;
			} else if (barcodeType == 1) {
				CODETYPE = 0x42;
			} else if (barcodeType == 5) {
				CODETYPE = 0x46;
			} else if (barcodeType == 6) {
				CODETYPE = 0x47;
			}
			mPrinter.doFunction(0x17, 0x50);
			mPrinter.printBarcode(CODETYPE, text);
		}
		else if (currentID == 3) {
			// UsbDriver codes keep types 0 to 6 as they are and map 7 to 9 and 8 to 10.
			int CODETYPE = 10;
			if (barcodeType == 4) {
				CODETYPE = 0x04;
			} else if (barcodeType == 7) {
				CODETYPE = 0x09;
			} else if (barcodeType == 8) {
				CODETYPE = 0x0A;
			} else if (barcodeType == 3) {
				CODETYPE = 0x03;
			} else if (barcodeType == 2) {
				CODETYPE = 0x02;
			} else if (barcodeType == 0) {
				CODETYPE = 0x00;
			} else if (barcodeType == 1) {
				CODETYPE = 0x01;
			} else if (barcodeType == 5) {
				CODETYPE = 0x05;
			} else if (barcodeType == 6) {
				CODETYPE = 0x06;
			}

            // The HRI position comes from convertBarcodeFormat, which also applies the text
            // format; with no format the position is 2, the same value DOWN gives.
            if (format != null) {
                int codeTextPosition = convertBarcodeFormat(format);
                msUsbPrinter.write(PrintCmd.Print1Dbar(2,80,0,codeTextPosition,CODETYPE,text));
            } else {
                msUsbPrinter.write(PrintCmd.Print1Dbar(2,80,0,2,CODETYPE,text));
            }
        }
		else {
			// Backends 0 and 1 build the barcode command by hand, and the text bytes use the
			// platform default charset.
			begin();
			if (format != null)
				setTextFormat(getDefaultParameters());
			setBarcodeFormat(format);
			byte[] text_byte = text.getBytes();
			Log.d("DEBUG", "barcode : "
					+ StringUtility.ByteArrayToString(text_byte,
							text_byte.length));
			byte[] command_byte = null;
			// Type 7 uses command code 0x48 followed by a length byte, then the text.
			if(barcodeType == 7){
				command_byte = ByteUtil.concat(PrinterCommand.getBarcode(0x48),
						new byte[]{(byte) text_byte.length});
				command_byte = ByteUtil.concat(command_byte, text_byte);
			} else if(barcodeType == 8){
				// Type 8 first converts the text with generateDataForCode128 and puts the
				// converted length in front.
				byte[] text_byte_barcode128 = ByteUtil.generateDataForCode128(text_byte);
				command_byte = ByteUtil.concat(PrinterCommand.getBarcode(0x49),
						new byte[]{(byte) text_byte_barcode128.length});
				command_byte = ByteUtil.concat(command_byte, text_byte_barcode128);
			} else {
				// Every other type sends the command for barcodeType and the text, ending in a
				// 0x00 byte instead of a length prefix.
				command_byte = ByteUtil.concat(PrinterCommand.getBarcode(barcodeType), text_byte);
				command_byte = ByteUtil.concat(command_byte, new byte[]{0x00});
			}
			Log.d("DEBUG", "barcode cmd:"
					+ StringUtility.ByteArrayToString(command_byte,
							command_byte.length));
			printData(command_byte);
			end();
		}
		Debug.debug("printer printBarcode>>>>>");
	}

	@Override
	public Format getDefaultParameters() throws DeviceException {
		Debug.debug("<<<<<printer getDefaultParameters");
		// An open printer is needed. Callers send these defaults before their own format because
		// setTextFormat sends only the keys present, so earlier settings would otherwise carry
		// over.
		checkNotOpened();
		Format format = new Format();
		format.setParameter("bold", "false");// 加粗 true，false
		format.setParameter("size", "medium");// 字体大小"EXTRA-SMALL",（"SMALL",） "MEDIUM",
												// "LARGE",
												// "EXTRA-LARGE"
		format.setParameter("align", "left");// 排列 "LEFT", "RIGHT", "CENTER"
		format.setParameter("reverse", "false");// 反显 true，false
		format.setParameter("inversion", "false");// 倒转 true，false
		Debug.debug("printer getDefaultParameters>>>>>");
		return format;
	}

	/**
	 * UsbDriver and UsbPrinter take the string directly, while backends 0 and 1 receive GB2312
	 * bytes. With a format, the defaults go out first and then the caller's format; with null,
	 * neither is sent and the printer keeps its current settings.
	 */
	private void printText(Format format, String text, boolean isWrap)
			throws DeviceException {
		Debug.debug("<<<<<printer printText");
		checkNotOpened();
		checkNull(text);
		if(currentID == 3){
			if (format != null) {
				setTextFormat(getDefaultParameters());
				Logger.debug("printText format.toString()"+format.toString());
			}
			setTextFormat(format);
			msUsbPrinter.write(PrintCmd.PrintString(text,1));
			if (isWrap) {
				msUsbPrinter.write(PrintCmd.PrintChargeRow());
			}
		}
		else
		if (currentID == 2) {
			if (format != null)
				setTextFormat(getDefaultParameters());
			setTextFormat(format);
			mPrinter.outputString(text);

			if (isWrap)
				mPrinter.newline();
		} else {
			try {
				begin();
				if (format != null)
					setTextFormat(getDefaultParameters());
				setTextFormat(format);
				// The GB2312 encoding applies only to backends 0 and 1; characters it cannot map
				// are replaced by the charset, and only a missing charset throws
				// UnsupportedEncodingException.
				byte[] buf = text.getBytes("GB2312");
				printData(buf);

				if (isWrap)
					printData(PrinterCommand.getCmdLf());

			} catch (UnsupportedEncodingException e) {
				throw new DeviceException(
						"Convert message to byte array by encoding format GB2312 failed!");
			} finally {
				end();
			}
		}
		Debug.debug("printer printText>>>>>");
	}

	/**
	 * Opens a native print session on backend 0. On the other backends begin and end do nothing,
	 * so callers can bracket writes the same way for all of them.
	 */
	protected void begin() throws DeviceException {
		if (currentID == 0) {
			int result = PrinterInterface.begin();
			if (result < 0)
				throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Closes the native session; several callers place it in finally so a failed write still ends
	 * the session.
	 */
	protected void end() throws DeviceException {
		if (currentID == 0) {
			int result = PrinterInterface.end();
			if (result < 0)
				throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Raw write for backends 0 and 1 only; backends 2 and 3 receive nothing, which is why the
	 * format code talks to their handles directly. An empty or null array is skipped on backend 0,
	 * and a RemoteException on backend 1 is logged, not thrown.
	 */
	private void printData(byte[] arryData) throws DeviceException {
		Debug.debug("<<<<<printer printData");
		if (currentID == 0) {
			if ((arryData == null) || (arryData.length == 0)) {
				Debug.debug("printer printData  arryData == null || arryData.length == 0>>>>>");
			} else {
				Debug.debug("printer printData  arryData.length=" + arryData.length
						+ ">>>>>");
				int result = PrinterInterface.write(arryData, arryData.length);
				if (result < 0)
					throwsExceptionByErrorResult(result);
			}
		} else if (currentID == 1) {
			try {
				apiAdapterService.write(arryData, arryData.length);
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
		}
		Debug.debug("printer printData>>>>>");
	}

	/**
	 * Unlike printData, this reaches all four backends.
	 */
	protected int printCommand(byte[] arryData) throws DeviceException {
		Debug.debug("<<<<<printer printCommand");
		int result = -1;
		if (currentID == 0) {
			result = PrinterInterface.write(arryData, arryData.length);
			if (result < 0)
				throwsExceptionByErrorResult(result);
		} else if (currentID == 1) {
			try {
				apiAdapterService.write(arryData, arryData.length);
				result = 0;
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
		} else if (currentID == 2) {
			mPrinter.write(arryData);
		}
		else if (currentID == 3) {
			msUsbPrinter.write(arryData);
		}
		Debug.debug("printer printCommand>>>>>");
		return result;
	}

	/**
	 * Sends each recognized key in a fixed order: bold, reverse, inversion, size, then align.
	 * Absent keys and values other than the listed words send nothing, and a null format returns
	 * at once.
	 */
	private void setTextFormat(Format format) throws DeviceException {
		if(format == null ) return;
		Logger.debug("setTextFormat format.toString()"+format.toString());
		// Records a TRUE bold so the size step can send a bold-aware size command.
		boolean flagBold = false;
		String formatValue = format.getParameter("bold");
		if (formatValue != null) {
			if (formatValue.equalsIgnoreCase("TRUE")) {
				flagBold = true;
				if (currentID == 2)
					mPrinter.doFunction(0x03, 1);
				else if (currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetBold(1));
				else
					printData(PrinterCommand.getCmdBold(1));
			} else if (formatValue.equalsIgnoreCase("FALSE")) {
				if (currentID == 2)
					mPrinter.doFunction(0x03, 0);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetBold(0));
				else
					printData(PrinterCommand.getCmdBold(0));
			}
		}

		formatValue = format.getParameter("reverse");
		if (formatValue != null) {
			if (formatValue.equalsIgnoreCase("TRUE")) {
				if (currentID == 2)
					mPrinter.doFunction(15, 1);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetWhitemodel(1));
				else
					printData(PrinterCommand.getCmdReverse(1));
			} else if (formatValue.equalsIgnoreCase("FALSE")) {
				if (currentID == 2)
					mPrinter.doFunction(15, 0);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetWhitemodel(0));
				else
					printData(PrinterCommand.getCmdReverse(0));
			}
		}

		formatValue = format.getParameter("inversion");
		if (formatValue != null) {
			if (formatValue.equalsIgnoreCase("TRUE")) {
				if (currentID == 2)
					mPrinter.doFunction(0x10, 1);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetDirection(1));
				else
					printData(PrinterCommand.getCmdInversion(1));
			} else if (formatValue.equalsIgnoreCase("FALSE")) {
				if (currentID == 2)
					mPrinter.doFunction(0x10, 0);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetDirection(0));
				else
					printData(PrinterCommand.getCmdInversion(0));
			}
		}

		formatValue = format.getParameter("size");
		if (formatValue != null) {
			// EXTRA-SMALL and SMALL send the same commands. On UsbDriver with bold TRUE and size
			// SMALL, SetBold(1) goes out twice, once in the bold step and once here, followed by
			// SetSizechar(0,0,0,1).
			if (formatValue.equalsIgnoreCase("EXTRA-SMALL")
					|| formatValue.equalsIgnoreCase("SMALL")) {

				if (flagBold) {
					if (currentID == 2) {
						mPrinter.doFunction(0x03, 1);
						mPrinter.doFunction(0x04, 1);
					}
					else if(currentID == 3) {
                        msUsbPrinter.write(PrintCmd.SetBold(1));
                        msUsbPrinter.write(PrintCmd.SetSizechar(0,0,0,1));
					}
					else
						printData(PrinterCommand.getCmdBoldFontSmall());
				} else {
					if (currentID == 2) {
						mPrinter.doFunction(0x07, 1);
						mPrinter.doFunction(0x04, 1);
					}
					else if(currentID == 3) {
                        msUsbPrinter.write(PrintCmd.SetReadZKmode(0));
                        msUsbPrinter.write(PrintCmd.SetSizechar(0,0,0,1));
					}
					else {
						printData(PrinterCommand.getCmdSmallFontCN(1));
						printData(PrinterCommand.getCmdSmallFontEN(1));
					}
				}

			} else if (formatValue.equalsIgnoreCase("MEDIUM")) {
				// MEDIUM sends what SMALL sends with a final argument of 0 where SMALL passes 1,
				// except that bold on backends 0 and 1 uses getCmdBoldFontMedium.
				if (flagBold) {
					if (currentID == 2) {
						mPrinter.doFunction(0x03, 1);
						mPrinter.doFunction(0x04, 0);
					}
					else if(currentID == 3) {
                        msUsbPrinter.write(PrintCmd.SetBold(1));
                        msUsbPrinter.write(PrintCmd.SetSizechar(0,0,0,0));
					}
					else
						printData(PrinterCommand.getCmdBoldFontMedium());
				} else {
					if (currentID == 2) {
						mPrinter.doFunction(0x07, 1);
						mPrinter.doFunction(0x04, 0);
					}
					else if(currentID == 3) {
                        msUsbPrinter.write(PrintCmd.SetReadZKmode(0));
                        msUsbPrinter.write(PrintCmd.SetSizechar(0,0,0,0));
                    }
					else {
						printData(PrinterCommand.getCmdSmallFontCN(0));
						printData(PrinterCommand.getCmdSmallFontEN(0));
					}
				}
			} else if (formatValue.equalsIgnoreCase("LARGE")) {
				// LARGE and EXTRA-LARGE ignore the bold flag. Backends 0 and 1 pass 17 and 34 to
				// getCmdFontSize, and UsbDriver passes 2,2 and 3,3 to SetSizetext.
				if (currentID == 2)
					mPrinter.doFunction(0x01, 1);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetSizetext(2,2));
				else
					printData(PrinterCommand.getCmdFontSize(17));
			} else if (formatValue.equalsIgnoreCase("EXTRA-LARGE")) {
				if (currentID == 2)
					mPrinter.doFunction(0x07, 2);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetSizetext(3,3));
				else
					printData(PrinterCommand.getCmdFontSize(34));
			}
		}

		// LEFT, CENTER and RIGHT map to 0, 1 and 2 on every backend.
		formatValue = format.getParameter("align");
		if (formatValue != null) {
			if (formatValue.equalsIgnoreCase("LEFT")) {
				if (currentID == 2)
					mPrinter.doFunction(0x06, 0);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetAlignment(0));
				else
					printData(PrinterCommand.getCmdAlignType(0));
			} else if (formatValue.equalsIgnoreCase("RIGHT")) {
				if (currentID == 2)
					mPrinter.doFunction(0x06, 2);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetAlignment(2));
				else
					printData(PrinterCommand.getCmdAlignType(2));
			} else if (formatValue.equalsIgnoreCase("CENTER")) {
				if (currentID == 2)
					mPrinter.doFunction(0x06, 1);
				else if(currentID == 3)
                    msUsbPrinter.write(PrintCmd.SetAlignment(1));
				else
					printData(PrinterCommand.getCmdAlignType(1));
			}
		}
	}

	/**
	 * Applies the text format, then the HRI-location key, where NONE, UP, DOWN and UP-DOWN become
	 * 0 to 3. Values for backends other than UsbPrinter go through printData, so only backends 0
	 * and 1 receive them.
	 */
	private void setBarcodeFormat(Format format) throws DeviceException {
		setTextFormat(format);
		if(format == null ) return;
		Logger.debug("setBarcodeFormat setTextFormat format.toString()"+format.toString());
		String formatValue = format.getParameter("HRI-location");
		if (formatValue != null) {
			if (formatValue.equalsIgnoreCase("NONE")) {
				if (currentID == 2)
					mPrinter.doFunction(0x19, 0);
				else
					printData(PrinterCommand.getBarcodeHRILocation(0));
			} else if (formatValue.equalsIgnoreCase("UP")) {
				if (currentID == 2)
					mPrinter.doFunction(0x19, 1);
				else
					printData(PrinterCommand.getBarcodeHRILocation(1));
			} else if (formatValue.equalsIgnoreCase("DOWN")) {
				if (currentID == 2)
					mPrinter.doFunction(0x19, 2);
				else
					printData(PrinterCommand.getBarcodeHRILocation(2));
			} else if (formatValue.equalsIgnoreCase("UP-DOWN")) {
				if (currentID == 2)
					mPrinter.doFunction(0x19, 3);
				else
					printData(PrinterCommand.getBarcodeHRILocation(3));
			}
		}
	}

	/**
	 * Serves UsbDriver, which takes the HRI position as an argument instead of a command, and also
	 * applies the text format along the way. An absent or unrecognized value keeps 2.
	 */
	private int convertBarcodeFormat(Format format) throws DeviceException {
		int position = 2;
		setTextFormat(format);
		if (format == null) return position;
		String formatValue = format.getParameter("HRI-location");
		if (null != formatValue) {
			if (formatValue.equalsIgnoreCase("NONE")) {
			    position = 0;
			} else if (formatValue.equalsIgnoreCase("UP")) {
				position = 1;
			} else if (formatValue.equalsIgnoreCase("DOWN")) {
				position = 2;
			} else if (formatValue.equalsIgnoreCase("UP-DOWN")) {
				position = 3;
			}
		}
		Logger.debug("convertBarcodeFormat setTextFormat format.toString()"+format.toString() +  ",,,position=" + position);
		return position;
	}

	/**
	 * Accepts barcode types 0 to 8 only, the range the code tables in printBarcode cover.
	 */
	private void checkBarcodeType(int barcodeType) throws DeviceException {
		if ((barcodeType != 0)
				&& (barcodeType != 1)
				&& (barcodeType != 2)
				&& (barcodeType != 3)
				&& (barcodeType != 4)
				&& (barcodeType != 5)
				&& (barcodeType != 6)
				&& (barcodeType != 7)
				&& (barcodeType != 8)) {
			throw new DeviceException(-7);
		}
	}

	@Override
	public void resetFormat() throws DeviceException {
		// UsbPrinter calls resetFont, UsbDriver receives the getCmdClear bytes directly, and
		// backends 0 and 1 send them inside a native session. No open check is made here.
		if (currentID == 2) {
			mPrinter.resetFont();
		}
		else if(currentID == 3) {
			msUsbPrinter.write(PrinterCommand.getCmdClear());
		}
		else {
			begin();
			printData(PrinterCommand.getCmdClear());
			end();
		}
	}

	@Override
	public byte[] queryESC(byte[] queryCommand, int expeckReplyLength,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<printer queryESC");
		int result;
		checkNotOpened();
		checkNull(queryCommand);
		// The reply buffer is sized to the expected length; a negative expeckReplyLength makes
		// this allocation throw NegativeArraySizeException.
		byte[] tempBytes = new byte[expeckReplyLength];
		try {
			begin();
			printCommand(queryCommand);
			// Reads at most the expected length within timeout. A negative result throws;
			// otherwise the count goes to subByteArray to size the returned array.
			result = PrinterInterface.read(tempBytes, tempBytes.length, timeout);
			if (result < 0)
				throwsExceptionByErrorResult(result);
		} finally {
			end();
		}
		Debug.debug("printer queryESC>>>>>");
		return ByteConvert2.subByteArray(tempBytes, result);
	}

	@Override
	public void printHTML(Context context, String html,
			PrinterHtmlListener callback) throws DeviceException {
		Debug.debug("<<<<<printer printHTML");
		checkNotOpened();
		checkNull(context);
		checkNull(html);
		requestAlertWindowPermission(context);
		try {
			begin();
			// Each backend's handle goes to the matching PrinterHtmlUtil overload, with backend 0
			// using the plain interface call. begin and end wrap only this starting call, and
			// results arrive through callback.
			if (currentID == 0) {
				PrintHtmlInterface printHtmlInterface = new PrinterHtmlUtil();
				printHtmlInterface.printHTML(context, html, callback);
			} else if (currentID == 1) {
				PrinterHtmlUtil printHtmlInterface = new PrinterHtmlUtil();
				printHtmlInterface.printHTML(context, html, callback,
						apiAdapterService);
			} else if (currentID == 2) {
				PrinterHtmlUtil printHtmlInterface = new PrinterHtmlUtil();
				printHtmlInterface.printHTML(context, html, callback, mPrinter);
			}
			else if (currentID == 3) {
				PrinterHtmlUtil printHtmlInterface = new PrinterHtmlUtil();
				printHtmlInterface.printHTML(context, html, callback, msUsbPrinter);
			}
		} finally {
			end();
		}
		Debug.debug("printer printHTML>>>>>");
	}

	@Override
	public void convertHTML2image(Context context, String html,
			PrinterHtmlListener callback) throws DeviceException {
		Debug.debug("<<<<<printer convertHTML2image");
		checkNotOpened();
		checkNull(context);
		checkNull(html);
		requestAlertWindowPermission(context);
		// Only rendering happens here and no printer backend is used, though an open printer is
		// still required.
		PrintHtmlInterface printHtmlInterface = new PrinterHtmlUtil();
		printHtmlInterface.convert2Image(context, html, callback);
		Debug.debug("printer convertHTML2image>>>>>");
	}

	@Override
	public void printHTML(String html, PrinterHtmlListener callback)
			throws DeviceException {
		// Uses the context held by POSTerminalImpl.
		printHTML(POSTerminalImpl.getAndoridContext(), html, callback);
	}

	@Override
	public void convertHTML2image(String html, PrinterHtmlListener callback)
			throws DeviceException {
		convertHTML2image(POSTerminalImpl.getAndoridContext(), html,
				callback);
	}

	@Override
	public void printHTML(final Context context, final String html)
			throws DeviceException {
		Debug.debug("<<<<<printer sync2 printHTML");
		checkNotOpened();
		checkNull(context);
		checkNull(html);
		requestAlertWindowPermission(context);
		// A per-call lock and a one-slot array carry completion and any failure from the main
		// thread back to this one.
		final Object syncPrintHtmlLock = new Object();
		final Exception[] failure = new Exception[1];
		try {
			// The lock is held while posting and is released only by wait, so a notify from the
			// main thread cannot arrive before this thread is waiting.
			synchronized (syncPrintHtmlLock) {
				// The job runs on the main looper, so calling this method on the main thread would
				// block the very thread that must run it; callers need another thread.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// This inner call starts the print, and its onFinishPrinting releases
							// the waiting thread.
							printHTML(context.getApplicationContext(), html,
									new PrinterHtmlListener() {

										@Override
										public void onGet(Bitmap bitmap,
												int last) {
										}

										@Override
										public void onFinishPrinting(int flag) {
											synchronized (syncPrintHtmlLock) {
												syncPrintHtmlLock.notifyAll();
											}
										}
									});
						} catch (Exception e) {
							Debug.debug(e.getMessage());
							synchronized (syncPrintHtmlLock) {
								failure[0] = e;
								syncPrintHtmlLock.notifyAll();
							}
						}
					}
				});
				try {
					// Waits with no timeout. onFinishPrinting wakes this thread, and so does an
					// exception thrown inside the posted runnable, which then fails the call.
					syncPrintHtmlLock.wait();
				} catch (InterruptedException e) {
					// After an interrupt the method goes on and returns as though printing had
					// finished.
					Debug.debug(e.getMessage());
				}
				if (failure[0] != null)
					throw failure[0];
				Debug.debug("printer sync1 printHTML>>>>>");
			}
		} catch (Exception e) {
			Debug.debug(e.getMessage());
			// Every failure, including the one rethrown from the main thread, becomes
			// DeviceException -6.
			throw new DeviceException(-6,
					"convertHTML2image failed.");
		}
	}

	@Override
	public Bitmap convertHTML2image(final Context context, final String html)
			throws DeviceException {
		Debug.debug("<<<<<printer sync2 convertHTML2image");
		checkNotOpened();
		checkNull(context);
		checkNull(html);
		requestAlertWindowPermission(context);
		final Object syncPrintHtmlLock = new Object();
		final Exception[] failure = new Exception[1];
		// Holds the bitmap from onGet; it is written just before the synchronized notify, so the
		// monitor hand-off makes it visible to the waiting thread.
		final Bitmap[] bmpArr = new Bitmap[1];
		try {
			synchronized (syncPrintHtmlLock) {
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							PrintHtmlInterface printHtmlInterface = new PrinterHtmlUtil();
							printHtmlInterface.convert2Image(
									context.getApplicationContext(), html,
									new PrinterHtmlListener() {
										@Override
										public void onGet(Bitmap bitmap,
												int last) {
											bmpArr[0] = bitmap;
											synchronized (syncPrintHtmlLock) {
												syncPrintHtmlLock.notifyAll();
											}
										}

										public void onFinishPrinting(int flag) {
										}
									});
						} catch (Exception e) {
							Debug.debug(e.getMessage());
							synchronized (syncPrintHtmlLock) {
								failure[0] = e;
								syncPrintHtmlLock.notifyAll();
							}
						}
					}
				});
				try {
					// Waits with no timeout. onGet wakes this thread, and the first bitmap
					// delivered is the one returned; an exception thrown inside the posted
					// runnable wakes it too and fails the call.
					syncPrintHtmlLock.wait();
				} catch (InterruptedException e) {
					Debug.debug(e.getMessage());
				}
				if (failure[0] != null)
					throw failure[0];
				Debug.debug("printer sync2 convertHTML2image>>>>>");
			}
			// After an interrupted wait the slot may still be empty, and null is returned.
			return bmpArr[0];
		} catch (Exception e) {
			Debug.debug(e.getMessage());
			throw new DeviceException(-6,
					"sync2 convertHTML2image, failed.");
		}
	}

	@Override
	public void printHTML(final String html) throws DeviceException {
		Debug.debug("<<<<<printer sync1 printHTML");
		checkNotOpened();
		checkNull(html);
		// Follows the context version, using the context held by POSTerminalImpl for both the
		// permission check and the print.
		requestAlertWindowPermission(POSTerminalImpl.getAndoridContext());
		final Object syncPrintHtmlLock = new Object();
		final Exception[] failure = new Exception[1];
		try {
			synchronized (syncPrintHtmlLock) {
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							printHTML(POSTerminalImpl.getAndoridContext(),
									html, new PrinterHtmlListener() {

										@Override
										public void onGet(Bitmap bitmap,
												int last) {
										}

										@Override
										public void onFinishPrinting(int flag) {
											synchronized (syncPrintHtmlLock) {
												syncPrintHtmlLock.notifyAll();
											}
										}
									});
						} catch (Exception e) {
							Debug.debug(e.getMessage());
							synchronized (syncPrintHtmlLock) {
								failure[0] = e;
								syncPrintHtmlLock.notifyAll();
							}
						}
					}
				});
				try {
					// Waits with no timeout until onFinishPrinting or a failure in the runnable
					// wakes it.
					syncPrintHtmlLock.wait();
				} catch (InterruptedException e) {
					Debug.debug(e.getMessage());
				}
				if (failure[0] != null)
					throw failure[0];
				Debug.debug("printer sync1 printHTML>>>>>");
			}
		} catch (Exception e) {
			Debug.debug(e.getMessage());
			throw new DeviceException(-6,
					"sync1 printHTML, failed.");
		}
	}

	@Override
	public Bitmap convertHTML2image(final String html) throws DeviceException {
		Debug.debug("<<<<<printer sync1 convertHTML2image");
		checkNotOpened();
		checkNull(html);
		requestAlertWindowPermission(POSTerminalImpl.getAndoridContext());
		final Object syncPrintHtmlLock = new Object();
		// No failure slot exists here: an exception in the runnable is only logged, so the call
		// waits out the full 30 seconds and returns null.
		final Bitmap[] bmpArr = new Bitmap[1];
		try {
			synchronized (syncPrintHtmlLock) {
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							PrintHtmlInterface printHtmlInterface = new PrinterHtmlUtil();
							printHtmlInterface.convert2Image(
									POSTerminalImpl.getAndoridContext(), html,
									new PrinterHtmlListener() {
										@Override
										public void onGet(Bitmap bitmap,
												int last) {
											bmpArr[0] = bitmap;
											synchronized (syncPrintHtmlLock) {
												syncPrintHtmlLock.notifyAll();
											}
										}

										public void onFinishPrinting(int flag) {
										}
									});
						} catch (Exception e) {
							Debug.debug(e.getMessage());
						}
					}
				});
				try {
					// Waits at most 30 seconds; after a timeout the slot still holds null, and
					// that null is returned.
					syncPrintHtmlLock.wait(30 * 1000);
				} catch (InterruptedException e) {
					Debug.debug(e.getMessage());
					// This exception is caught just below and replaced by the generic failure
					// message.
					throw new DeviceException(-6,
							"sync1 convertHTML2image, timeout.");
				}
				Debug.debug("printer sync1 convertHTML2image>>>>>");
			}
			return bmpArr[0];
		} catch (Exception e) {
			Debug.debug(e.getMessage());
			throw new DeviceException(-6,
					"sync1 convertHTML2image, failed.");
		}
	}

	@Override
	public int queryVoltage(int[] capacity, int[] voltage)
			throws DeviceException {
		Debug.debug("<<<<<printer queryVoltage");
		checkNotOpened();
		// Only backend 0 fills capacity and voltage; backend 1 refuses with -2, and backends 2 and
		// 3 return -999 unchanged.
		int result = -999;
		if (currentID == 0) {
			result = PrinterInterface.queryVoltage(capacity, voltage);
			if (result < 0)
				throwsExceptionByErrorResult(result);
		} else if (currentID == 1) {
			throw new DeviceException(-2);
		}
		Debug.debug("printer queryVoltage>>>>>");
		return result;
	}

	/**
	 * The largest piece partPrint hands to printData in one call.
	 */
	private static final int PART_LENGTH = 5400;

	@Override
	public void printPDF(InputStream pdf) throws DeviceException {
		// A negative page count falls outside the range that limits printing, so every page
		// prints.
		printPDF(pdf, -31415926);
	}

	@Override
	public void printPDF(InputStream pdf, int pageNumber)
			throws DeviceException {
		printPDFWithBrightness(pdf, pageNumber, DEFALUT_BRIGHTNESS);
	}

	@Override
	public void printPDFWithBrightness(InputStream pdf, int pageNumber,
			int brightness) throws DeviceException {
		Debug.debug("<<<<<printer printPDF, pageNumber = " + pageNumber);
		checkNotOpened();
		checkNull(pdf);
		checkBrightness(brightness);
		try {
			// PDFBox resources must be initialized with a context before a document is loaded.
			PDFBoxResourceLoader.init(POSTerminalImpl.getAndoridContext().getApplicationContext());
			PDDocument document = PDDocument.load(pdf);
			PDFRenderer renderer = new PDFRenderer(document);
			int nums = document.getNumberOfPages();
			Debug.debug("printPDF getNumberOfPages = " + nums);
			// pageNumber counts pages from the first. A value of 3 on a 10-page document prints
			// pages 0–2. Zero, negative values and values of at least the page count print every
			// page. An IOException fails the call.
			if (pageNumber > 0 && pageNumber < nums) {
				nums = pageNumber;
			}
			for (int i = 0; i < nums; i++) {
				// Each page is rendered at a DPI aimed at the printer width, scaled to exactly
				// that width, then printed with brightness and no grayscale adjustment.
				Bitmap bitmap = createTargetPDFBitmap(renderer, i);
				bitmap = resize(bitmap);
				printBitmap(null, bitmap, brightness);
			}
			document.close();
		} catch (IOException e) {
			Debug.debug(e.getMessage());
			throw new DeviceException(-6, "printPDF failed.");
		}
		Debug.debug("printer printPDF>>>>>");
	}

	/**
	 * Renders the page once at the default resolution only to learn its width, then again at the
	 * DPI that lands near the target. A 612-dot-wide page and a 576 target give 576 / 612 × 72,
	 * about 67.8 DPI. An IOException returns whatever bitmap is set, null if the first render
	 * failed.
	 */
	private Bitmap createTargetPDFBitmap(PDFRenderer renderer, int i) {
		Bitmap bitmap = null;
		try {
			bitmap = renderer.renderImage(i);
			float rawBitmpWidth = bitmap.getWidth();
			float targetBitmapWidth = 384;
			// 机型判断
			if (currentID == 1 || currentID == 2 || currentID == 3) {
				// 使用打印内核的机型
				targetBitmapWidth = 576;
			}
			float correntDpiInch = 72; // PDF的默认dpi
			float targetBitmapDpi = (targetBitmapWidth / rawBitmpWidth)
					* correntDpiInch;
			bitmap = renderer.renderImageWithDPI(i, targetBitmapDpi);
		} catch (IOException e) {
			Debug.debug(e.getMessage());
			return bitmap;
		}

		return bitmap;
	}

	/*
	 * * Save Bitmap to a file.
	 * @return Path to where the specified bitmap is stored
	 */
	public String saveBitmap(Bitmap bpImage) {
		// Always the same file, printimg.png in the app's files directory, so each call replaces
		// the previous image.
		File file = new File(POSTerminalImpl.getAndoridContext().getFilesDir()
				+ "/printimg.png");
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect; write errors are logged
			// and the path is returned anyway.
			bpImage.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			Debug.debug(e.getMessage());
		}
		return file.getPath();
	}

	/**
	 * 缩放至 384 或 576 dot宽
	 **/
	private Bitmap resize(Bitmap bitmap) {
		Matrix matrix;
		Bitmap resizedBitmap;
		Debug.debug("printPDF resize srcBitmap.w=" + bitmap.getWidth() + ",h="
				+ bitmap.getHeight());
		// Scales uniformly to the printer width: 576 dots on backends 1 to 3 and 384 on backend 0.
		// A 612 by 792 page at 576 uses a factor of about 0.941, giving about 576 by 745.
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		// 机型判断
		if (currentID == 1 || currentID == 2 || currentID == 3) { // 使用打印内核的机型
			if (srcWidth == 576) {
				// A bitmap already at the target width is returned as it is and not recycled.
				return bitmap;
			}
		} else { // 使用底层打印接口的机型
			if (srcWidth == 384) {
				return bitmap;
			}
		}
		int targetWidth = 384;
		if (currentID == 1 || currentID == 2 || currentID == 3) {
			targetWidth = 576;
		}
		float scalFactor = (float) targetWidth / srcWidth;
		matrix = new Matrix();
		matrix.postScale(scalFactor, scalFactor);
		resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight,
				matrix, false);
		// The source is recycled once the scaled copy exists, so callers must use only the
		// returned bitmap.
		bitmap.recycle();
		Debug.debug("printPDF resize resultBitmap.w="
				+ resizedBitmap.getWidth() + ",h=" + resizedBitmap.getHeight());
		return resizedBitmap;
	}

}
