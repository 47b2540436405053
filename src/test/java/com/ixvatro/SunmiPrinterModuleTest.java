/*
 * Feeds SunmiPrinterModule through a fake built-in printer that records each job as a line of
 * text. The tests check how status codes map to names, the error paths, and how printRawData turns
 * ESC/POS bytes into text, barcode, QR, feed and cut jobs. Each print call clears the record first
 * and compares the full list of jobs.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.sunmi.peripheral.printer.BuiltInPrinter;
import com.sunmi.peripheral.printer.InnerPrinterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterModuleTest {

	private static final int ESC = 0x1B, GS = 0x1D, FS = 0x1C;
	private AppHarness app;
	private SunmiPrinterModule sunmi;
	private BuiltInPrinter paper;

	@Before
	public void start() {
		app = AppHarness.start();
		sunmi = app.module(SunmiPrinterModule.class);
		paper = InnerPrinterManager.getInstance().printer();
	}

	/** ESC/POS bytes from ints (single bytes) and strings (ISO-8859-1). */
	private static String escPos(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			// Integers and chars each become a single byte, so values above 0x7F can be placed
			// directly; strings are encoded as ISO-8859-1, one byte per char.
			if (p instanceof Integer) out.write((Integer) p);
			else if (p instanceof Character) out.write((Character) p);
			else out.writeBytes(((String) p).getBytes(StandardCharsets.ISO_8859_1));
		}
		// The module takes raw data as Base64, so the bytes are encoded without line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	private List<String> print(Object... parts) throws Exception {
		paper.clear();
		assertEquals(Boolean.TRUE, app.call(p -> sunmi.printRawData(escPos(parts), p)).value);
		return paper.printed();
	}

	@Test
	public void printsAndReportsTheState() throws Exception {
		assertEquals("READY", app.call(sunmi::getPrinterStatus).value);
		assertEquals(Boolean.TRUE, app.call(p -> sunmi.printText("Hallo", p)).value);
		assertEquals(Boolean.TRUE, app.call(sunmi::cutPaper).value);
		assertEquals(Boolean.TRUE, app.call(sunmi::openDrawer).value);
		// printText records a left-aligned text job with a trailing newline, which appears escaped
		// as backslash-n in the record.
		assertEquals(Arrays.asList("TEXT[left] Hallo\\n", "CUT", "DRAWER"), paper.printed());

		// Each state code is set on the fake, and getPrinterStatus must report the name at the
		// same index; 42 is expected to give UNKNOWN.
		int[] codes = {2, 4, 5, 6, 7, 9, 505, 42};
		String[] names = {"PREPARING", "PAPER_NOT_FOUND", "OVERHEATED", "COVER_OPEN", "PAPER_CUT", "ABNORMAL", "NOT_FOUND", "UNKNOWN"};
		for (int i = 0; i < codes.length; i++) {
			paper.setState(codes[i]);
			assertEquals(names[i], app.call(sunmi::getPrinterStatus).value);
		}
		assertEquals("PRINTER_ERROR", app.call(p -> sunmi.printText("x", p)).code);
		paper.setState(1);
		// Back in state 1, input that is not Base64 still fails as a printer error.
		assertEquals("PRINTER_ERROR", app.call(p -> sunmi.printRawData("@@not base64", p)).code);

		// without the service every call is refused; printRawData binds again for the next call
		InnerPrinterManager.getInstance().setServiceAvailable(false);
		assertEquals("NOT_FOUND", app.call(sunmi::getPrinterStatus).value);
		assertEquals("PRINTER_ERROR", app.call(sunmi::cutPaper).code);
		InnerPrinterManager.getInstance().setServiceAvailable(true);
		assertEquals("PRINTER_ERROR", app.call(p -> sunmi.printRawData(escPos("x"), p)).code);
		assertEquals("READY", app.call(sunmi::getPrinterStatus).value);
	}

	@Test
	public void textStylesAlignmentAndCodePage() throws Exception {
		// ESC a 2 right-aligns everything after it, ESC ! with 0x10 or 0x20 selects double height
		// or double width, and ESC E 1 adds bold; each style change starts a new text job. CR and
		// FS p leave no job, ESC d 0 feeds nothing, and ESC t 2 selects the code page for the high
		// bytes that follow.
		assertEquals(Arrays.asList(
						"TEXT[right] A",
						"TEXT[right,double-height] BC\\n",
						"TEXT[right,double-width] D",
						"TEXT[right,bold,double-width] Käse ßü\\n"),
				print(ESC, 'a', 2, "A", ESC, '!', 0x10, "B", 0x0D, FS, 'p', "C\n",
						ESC, '!', 0x20, ESC, 'd', 0, ESC, 't', 2, "D", ESC, 'E', 1, "K", 0x84, "se ", 0xE1, 0x81, 0x86, "\n"));
		// ESC @ resets; a lone ESC as the last byte is dropped, the text before it still printed
		assertEquals(Arrays.asList("FEED 2", "TEXT[left] end"), print(ESC, 'd', 2, ESC, '@', "end", ESC));
		// The two bytes after ESC B are consumed without a job.
		assertEquals(Arrays.asList("TEXT[left] xy"), print(ESC, 'B', 1, 2, "xy"));
	}

	@Test
	public void barcodesAndQrCodes() throws Exception {
		// GS H 7, GS w 9 and GS h 0 are clamped to hri 3, width 6 and height 1. GS k 73 with
		// length 5 prints 123 from {B123 and is recorded as type 8, the GS k 69 barcode leaves no
		// job, and GS V 0 cuts.
		assertEquals(Arrays.asList("BARCODE[left,type=8,height=1,width=6,hri=3] 123", "CUT"),
				print(GS, 'H', 7, GS, 'w', 9, GS, 'h', 0, GS, 'k', 73, 5, "{B123", GS, 'k', 69, 3, "ABC", GS, 'V', 0));
		// Barcode settings don't carry over between print calls: a fresh call uses height 60,
		// width 2 and hri 2.
		assertEquals(Arrays.asList("BARCODE[left,type=8,height=60,width=2,hri=2] A1"), print(GS, 'k', 73, 2, "A1"));
		// a barcode header cut short ends the parse; the text before it is printed
		assertEquals(Arrays.asList("TEXT[left] X"), print("X", GS, 'k', 73));
		// a cut's mode byte and a NUL-ended barcode (m below 65) are consumed whole, not printed
		assertEquals(Arrays.asList("CUT", "TEXT[left] Welt", "TEXT[left] Ende", "CUT"),
				print(GS, 'V', 'B', "Welt", GS, 'k', 4, "4006381333931", 0, "Ende", GS, 'V'));

		// Store data with length bytes 6,0 holds three function bytes plus ABC; the first Q prints
		// it at the default size 6 and level M, and the second Q adds nothing.
		assertEquals(Arrays.asList("QR[left,size=6,level=M] ABC", "TEXT[left] after"),
				print(GS, '(', 'k', 6, 0, '1', 'P', '0', "ABC", GS, '(', 'k', 3, 0, '1', 'Q', '0',
						GS, '(', 'k', 3, 0, '1', 'Q', '0', "after"));
		// C with 9 sets size 9, E with '3' sets level H, and the GS ( A block is skipped; the data
		// length is the low length byte minus three, so 5 gives hi.
		assertEquals(Arrays.asList("QR[left,size=9,level=H] hi"),
				print(GS, '(', 'k', 3, 0, '1', 'C', 9, GS, '(', 'k', 3, 0, '1', 'E', '3', GS, '(', 'A', 2, 0, 0, 0,
						GS, '(', 'k', 5, 0, '1', 'P', '0', "hi", GS, '(', 'k', 3, 0, '1', 'Q', '0'));
	}
}
