package com.meltatia;

import static com.meltatia.PrinterTestSupport.freshPrinter;
import static com.meltatia.PrinterTestSupport.onWorker;
import static com.meltatia.PrinterTestSupport.rasterDots;
import static com.meltatia.PrinterTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;

import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.printer.PrinterHtmlListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterHtmlPdfTest {

	private static final String HTML = "<h1>RECEIPT</h1><p>Coffee 2.50</p>";

	private final Application app = RuntimeEnvironment.getApplication();
	private PrinterDevice printer;
	private final List<Bitmap> images = new ArrayList<Bitmap>();
	private final List<Integer> finished = new ArrayList<Integer>();

	private final PrinterHtmlListener listener = new PrinterHtmlListener() {
		@Override
		public void onGet(Bitmap bitmap, int last) {
			images.add(bitmap);
		}

		@Override
		public void onFinishPrinting(int flag) {
			finished.add(flag);
		}
	};

	@Before
	public void setUp() throws DeviceException {
		printer = freshPrinter("Q2");
		printer.open();
		ShadowLog.clear();
	}

	private static int darkPixels(Bitmap bitmap) {
		int dark = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				dark += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		return dark;
	}

	@Test
	public void printHtmlPrintsTheRenderedText() throws Exception {
		printer.printHTML(app, HTML, listener);
		assertEquals(1, images.size());
		assertEquals(384, images.get(0).getWidth());
		assertTrue(darkPixels(images.get(0)) > 100);
		assertEquals(List.of(0), finished);
		assertTrue(rasterDots() > 100);
		assertEquals("asks for the overlay permission", Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(app).getNextStartedActivity().getAction());
		ShadowLog.clear();
		printer.printHTML(HTML, listener);
		assertEquals(2, finished.size());
		assertTrue(rasterDots() > 100);
	}

	@Test
	public void convertHtmlOnlyRenders() throws Exception {
		printer.convertHTML2image(app, HTML, listener);
		printer.convertHTML2image(HTML, listener);
		assertEquals(2, images.size());
		assertTrue(darkPixels(images.get(1)) > 100);
		assertEquals(0, finished.size());
		assertEquals("", sent());
	}

	@Test
	public void synchronousFormsReturnOnceTheMainLooperRanThem() throws Exception {
		assertTrue(darkPixels(onWorker(() -> printer.convertHTML2image(app, HTML))) > 100);
		assertTrue(darkPixels(onWorker(() -> printer.convertHTML2image(HTML))) > 100);
		assertEquals("", sent());
		onWorker(() -> {
			printer.printHTML(app, HTML);
			return null;
		});
		int dots = rasterDots();
		assertTrue(dots > 100);
		onWorker(() -> {
			printer.printHTML(HTML);
			return null;
		});
		assertEquals(2 * dots, rasterDots());
		PrinterInterface.close();
		assertEquals("the posted print failed", -6, assertThrows(DeviceException.class,
				() -> onWorker(() -> {
					printer.printHTML(app, HTML);
					return null;
				})).getCode());
	}

	@Test
	public void closeIsRefusedWhileHtmlIsWorking() throws Exception {
		List<Integer> codes = new ArrayList<Integer>();
		printer.convertHTML2image(app, HTML, new PrinterHtmlListener() {
			@Override
			public void onGet(Bitmap bitmap, int last) {
				try {
					printer.close();
				} catch (DeviceException e) {
					codes.add(e.getCode());
				}
			}

			@Override
			public void onFinishPrinting(int flag) {
			}
		});
		assertEquals(List.of(-6), codes);
		printer.close();
	}

	private byte[] twoPagePdf() throws Exception {
		PDFBoxResourceLoader.init(app);
		PDDocument document = new PDDocument();
		for (String text : new String[] { "Page one", "Page two" }) {
			PDPage page = new PDPage(new PDRectangle(200, 100));
			document.addPage(page);
			PDPageContentStream content = new PDPageContentStream(document, page);
			content.beginText();
			content.setFont(PDType1Font.HELVETICA_BOLD, 24);
			content.newLineAtOffset(10, 40);
			content.showText(text);
			content.endText();
			content.close();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		document.close();
		return out.toByteArray();
	}

	/** Pages of 200 x 100 points print 384 x 192 dots: two rasters a page. */
	private int pagesPrinted() {
		return (sent().split("1D 76 30 00 30 00").length - 1) / 2;
	}

	@Test
	public void pdfPagesAreRenderedScaledAndPrinted() throws Exception {
		byte[] pdf = twoPagePdf();
		printer.printPDF(new ByteArrayInputStream(pdf));
		assertEquals(2, pagesPrinted());
		assertTrue(rasterDots() > 200);
		ShadowLog.clear();
		printer.printPDF(new ByteArrayInputStream(pdf), 1);
		assertEquals(1, pagesPrinted());
		ShadowLog.clear();
		printer.printPDFWithBrightness(new ByteArrayInputStream(pdf), 2, 120);
		assertEquals(2, pagesPrinted());
		assertEquals(-7, assertThrows(DeviceException.class, () -> printer
				.printPDFWithBrightness(new ByteArrayInputStream(pdf), 1, 0)).getCode());
		assertEquals(-7, assertThrows(DeviceException.class, () -> printer
				.printPDFWithBrightness(new ByteArrayInputStream(pdf), 1, 256)).getCode());
	}
}
