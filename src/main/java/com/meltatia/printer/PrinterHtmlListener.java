package com.meltatia.printer;

import android.graphics.Bitmap;

/**
 * Told of each image that an HTML page is rendered into, and of the end of printing.
 */
public interface PrinterHtmlListener {

	/** last is 1 for the last image of the page, otherwise 0. */
	void onGet(Bitmap bitmap, int last);

	/** flag is 0 when the page was printed. */
	void onFinishPrinting(int flag);
}
