// Stand-in for the built-in printer (device, not served): the printer service's implementation,
// keeping what was printed as lines of a paper log (text with style and alignment, barcodes,
// QR codes, feeds, cuts, drawer kicks) and a state code that updatePrinterState reports.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class BuiltInPrinter implements SunmiPrinterService {

	/** Style keys the service takes in setPrinterStyle, with values 1 = on and 2 = off. */
	public static final int STYLE_DOUBLE_WIDTH = 1000;
	public static final int STYLE_DOUBLE_HEIGHT = 1001;
	public static final int STYLE_BOLD = 1002;
	private static final String[] ALIGN = {"left", "center", "right"};
	private static final int STATE_NORMAL = 1;

	private final List<String> paper = new ArrayList<>();
	private int state = STATE_NORMAL;
	private boolean bold, doubleWidth, doubleHeight;
	private int alignment;

	public synchronized void setState(int state) { this.state = state; }

	public synchronized int state() { return state; }

	/** Everything printed since the last clear, one entry per printer call. */
	public synchronized List<String> printed() { return new ArrayList<>(paper); }

	public synchronized void clear() { paper.clear(); }

	private void check(InnerResultCallback cb) throws RemoteException {
		// A printer that is not ready (no paper, cover open, overheated ...) refuses print jobs.
		boolean ready = state == 0 || state == STATE_NORMAL || state == 8;
		if (cb != null) cb.onRunResult(ready);
		if (!ready) throw new RemoteException("printer not ready, state " + state);
	}

	private String style() {
		StringBuilder sb = new StringBuilder(ALIGN[Math.min(alignment, 2)]);
		if (bold) sb.append(",bold");
		if (doubleWidth) sb.append(",double-width");
		if (doubleHeight) sb.append(",double-height");
		return sb.toString();
	}

	@Override public synchronized int updatePrinterState() { return state; }

	@Override public synchronized void printerInit(InnerResultCallback cb) {
		bold = doubleWidth = doubleHeight = false;
		alignment = 0;
		if (cb != null) cb.onRunResult(true);
	}

	@Override public synchronized void printText(String text, InnerResultCallback cb) throws RemoteException {
		check(cb);
		paper.add("TEXT[" + style() + "] " + text.replace("\n", "\\n"));
	}

	@Override public synchronized void lineWrap(int lines, InnerResultCallback cb) throws RemoteException {
		check(cb);
		paper.add("FEED " + lines);
	}

	@Override public synchronized void setPrinterStyle(int key, int value) throws RemoteException {
		if (value != 1 && value != 2) throw new RemoteException("style value " + value);
		boolean on = value == 1;
		switch (key) {
			case STYLE_DOUBLE_WIDTH: doubleWidth = on; break;
			case STYLE_DOUBLE_HEIGHT: doubleHeight = on; break;
			case STYLE_BOLD: bold = on; break;
			default: throw new RemoteException("style key " + key);
		}
	}

	@Override public synchronized void setAlignment(int a, InnerResultCallback cb) throws RemoteException {
		if (a < 0 || a > 2) throw new RemoteException("alignment " + a);
		alignment = a;
		if (cb != null) cb.onRunResult(true);
	}

	@Override public synchronized void cutPaper(InnerResultCallback cb) throws RemoteException {
		check(cb);
		paper.add("CUT");
	}

	@Override public synchronized void printBarCode(String data, int symbology, int height, int width,
			int textPosition, InnerResultCallback cb) throws RemoteException {
		check(cb);
		if (symbology < 0 || symbology > 8 || width < 1 || width > 6 || height < 1 || height > 255
				|| textPosition < 0 || textPosition > 3) {
			throw new RemoteException("barcode parameters");
		}
		paper.add("BARCODE[" + ALIGN[Math.min(alignment, 2)] + ",type=" + symbology + ",height=" + height
				+ ",width=" + width + ",hri=" + textPosition + "] " + data);
	}

	@Override public synchronized void printQRCode(String data, int moduleSize, int errorLevel,
			InnerResultCallback cb) throws RemoteException {
		check(cb);
		if (moduleSize < 1 || moduleSize > 16 || errorLevel < 0 || errorLevel > 3) {
			throw new RemoteException("QR parameters");
		}
		paper.add("QR[" + ALIGN[Math.min(alignment, 2)] + ",size=" + moduleSize + ",level="
				+ "LMQH".charAt(errorLevel) + "] " + data);
	}

	@Override public synchronized void openDrawer(InnerResultCallback cb) {
		// The drawer kick works whatever the paper state.
		paper.add("DRAWER");
		if (cb != null) cb.onRunResult(true);
	}
}
