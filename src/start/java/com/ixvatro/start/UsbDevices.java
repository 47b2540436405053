// Stand-in USB devices for the start and the tests (on Robolectric's USB shadows, see
// StandInUsbManager / StandInUsbConnection): a receipt printer that keeps what it received, a CCID
// card reader that answers IccPowerOn, XfrBlock (the UID APDU FF CA 00 00 00) and IccPowerOff for
// the card laid on it, and a TSE stick (mass storage) carrying the in-memory TSE of the wormapi
// stand-in. Also the user's side of USB permission requests.
package com.ixvatro.start;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.secureflashcard.wormapi.TseDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UsbDevices {

	private UsbDevices() {}

	/** One stand-in device on the bus. */
	public abstract static class StandIn {
		public final String kind;
		public final UsbDevice device;
		volatile boolean attached = true;
		/** Interface id to the open connection that claimed it: one at a time, as the kernel grants it. */
		final Map<Integer, UsbDeviceConnection> claims = new HashMap<>();

		StandIn(String kind, UsbDevice device) {
			this.kind = kind;
			this.device = device;
		}

		/** A bulk transfer on one of the device's endpoints; bytes moved or -1. */
		abstract int transfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeoutMs);

		/** What the device shows to the user. */
		public abstract String show();
	}

	/** A receipt printer: keeps every byte sent to its OUT endpoint. */
	public static final class Printer extends StandIn {
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private volatile boolean online = true;

		Printer(UsbDevice device) { super("printer", device); }

		@Override synchronized int transfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeoutMs) {
			if (!online) return -1;
			if (ep.getDirection() == UsbConstants.USB_DIR_IN) return 0;
			received.write(buf, off, len);
			return len;
		}

		/** Offline printers (paper out, cover open) take no data. */
		public void setOnline(boolean online) { this.online = online; }

		public synchronized byte[] received() { return received.toByteArray(); }

		public synchronized void clear() { received.reset(); }

		@Override public String show() {
			byte[] data = received();
			return data.length + " bytes received" + (online ? "" : " (offline)") + "\n" + EscPosText.describe(data);
		}
	}

	/** A CCID smart-card reader (slot 0) with a contactless card laid on it or not. */
	public static final class CcidReader extends StandIn {
		private byte[] cardUid;
		private boolean powered;
		private final ArrayDeque<byte[]> responses = new ArrayDeque<>();
		private final List<String> exchanged = new ArrayList<>();

		CcidReader(UsbDevice device) { super("ccid", device); }

		public synchronized void layCard(byte[] uid) { cardUid = uid.clone(); powered = false; }

		public synchronized void removeCard() { cardUid = null; powered = false; }

		public synchronized byte[] card() { return cardUid == null ? null : cardUid.clone(); }

		/** The messages seen, newest last (PC_to_RDR and RDR_to_PC as hex). */
		public synchronized List<String> exchanged() { return new ArrayList<>(exchanged); }

		@Override synchronized int transfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeoutMs) {
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) return -1;
			if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
				byte[] msg = java.util.Arrays.copyOfRange(buf, off, off + len);
				byte[] answer = Ccid.answer(msg, this);
				log("> ", msg);
				if (answer != null) responses.add(answer);
				return len;
			}
			long until = System.currentTimeMillis() + Math.max(0, timeoutMs);
			while (responses.isEmpty()) {
				long left = until - System.currentTimeMillis();
				if (left <= 0) return -1;
				try { wait(left); } catch (InterruptedException e) { return -1; }
			}
			byte[] r = responses.poll();
			log("< ", r);
			int n = Math.min(len, r.length);
			System.arraycopy(r, 0, buf, off, n);
			return n;
		}

		private void log(String dir, byte[] b) {
			exchanged.add(dir + Ccid.hex(b));
			if (exchanged.size() > 50) exchanged.remove(0);
		}

		boolean powered() { return powered; }
		void setPowered(boolean p) { powered = p; }
		byte[] uid() { return cardUid; }

		@Override public synchronized String show() {
			StringBuilder sb = new StringBuilder(cardUid == null ? "no card" : "card " + Ccid.hex(cardUid));
			for (String s : exchanged.subList(Math.max(0, exchanged.size() - 6), exchanged.size())) sb.append("\n  ").append(s);
			return sb.toString();
		}
	}

	/** A TSE stick: a mass-storage device whose TSE the wormapi stand-in talks to. */
	public static final class TseStick extends StandIn {
		final String serial;

		TseStick(UsbDevice device, String serial) {
			super("tse", device);
			this.serial = serial;
		}

		@Override int transfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeoutMs) {
			return -1; // the TSE is reached through its SDK, not through raw transfers
		}

		public TseDevice tse() { return TseDevice.forStick(serial); }

		@Override public String show() { return "TSE stick " + device.getDeviceName(); }
	}

	private static final Map<String, StandIn> ATTACHED = new LinkedHashMap<>();
	private static final Map<UsbDeviceConnection, StandIn> CONNECTIONS = new IdentityHashMap<>();
	private static final List<Object[]> PENDING = new ArrayList<>();
	/** null: requests wait for the user; TRUE/FALSE: the user answers each request so at once. */
	private static Boolean autoAnswer;
	private static int nextAddress = 2;
	/** The serial number of the TSE stick the user has (re-plugging it keeps its TSE). */
	private static String tseSerial;

	private static UsbManager usb() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private static ShadowUsbManager shadow() {
		return Shadow.extract(usb());
	}

	/** Forgets every device, pending request and answer (a fresh device between tests). */
	public static synchronized void reset() {
		for (StandIn s : new ArrayList<>(ATTACHED.values())) detach(s.kind);
		CONNECTIONS.clear();
		PENDING.clear();
		autoAnswer = null;
		tseSerial = null;
		TseDevice.forgetAll();
	}

	private static UsbEndpoint bulk(int address) {
		return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	}

	private static UsbDevice build(int vendorId, int productId, String serial, String maker, String product,
			int ifClass, int ifSubclass, int ifProtocol, UsbEndpoint... endpoints) {
		UsbInterface intf = new UsbInterface(0, 0, product, ifClass, ifSubclass, ifProtocol);
		intf.setEndpoints(endpoints);
		UsbConfiguration config = new UsbConfiguration(1, product, 0x80, 50);
		config.setInterfaces(new Parcelable[] {intf});
		int address = nextAddress++;
		String name = String.format("/dev/bus/usb/001/%03d", address);
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, maker, product, "1.00",
				new UsbConfiguration[] {config}, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override public String getSerial(String packageName) { return serial; }
				});
	}

	/**
	 * Attaches a stand-in device of this kind (printer, ccid, tse); permission not yet given. The TSE
	 * stick is the one attached before (same TSE), or a factory-new one for "tse new".
	 */
	public static synchronized StandIn attach(String kind) {
		boolean fresh = kind.equals("tse new");
		if (fresh) kind = "tse";
		if (ATTACHED.containsKey(kind)) throw new IllegalStateException(kind + " is already attached");
		String serial = String.format("%08X", nextAddress * 0x9E3779B1 ^ (int) System.nanoTime());
		StandIn s;
		switch (kind) {
			case "printer":
				s = new Printer(build(0x0416, 0x5011, serial, "Receipt printers", "USB receipt printer",
						UsbConstants.USB_CLASS_PRINTER, 1, 2, bulk(0x01), bulk(0x82)));
				break;
			case "ccid":
				s = new CcidReader(build(0x072F, 0x2200, serial, "Card readers", "CCID card reader",
						UsbConstants.USB_CLASS_CSCID, 0, 0, bulk(0x02), bulk(0x82), new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)));
				break;
			case "tse":
				if (fresh || tseSerial == null) tseSerial = "TSE" + serial;
				s = new TseStick(build(1234, 5678, tseSerial, "TSE", "TSE stick",
						UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50, bulk(0x01), bulk(0x81)), tseSerial);
				((TseStick) s).tse();
				break;
			default:
				throw new IllegalArgumentException("unknown device kind " + kind + " (printer, ccid, tse)");
		}
		ATTACHED.put(kind, s);
		shadow().addOrUpdateUsbDevice(s.device, false);
		return s;
	}

	/** Pulls the device out: it leaves the bus, its connections fail, a TSE loses power. */
	public static synchronized boolean detach(String kind) {
		StandIn s = ATTACHED.remove(kind);
		if (s == null) return false;
		s.attached = false;
		shadow().removeUsbDevice(s.device);
		if (s instanceof TseStick) ((TseStick) s).tse().powerLoss();
		return true;
	}

	public static synchronized StandIn get(String kind) {
		return ATTACHED.get(kind);
	}

	public static synchronized List<StandIn> attached() {
		return new ArrayList<>(ATTACHED.values());
	}

	static synchronized void opened(UsbDeviceConnection conn, UsbDevice device) {
		for (StandIn s : ATTACHED.values()) {
			if (s.device.getDeviceName().equals(device.getDeviceName())) CONNECTIONS.put(conn, s);
		}
	}

	static synchronized StandIn deviceOf(UsbDeviceConnection conn) {
		return CONNECTIONS.get(conn);
	}

	static synchronized void closed(UsbDeviceConnection conn) {
		StandIn s = CONNECTIONS.remove(conn);
		if (s != null) s.claims.values().removeIf(c -> c == conn);
	}

	/** Claims the interface for this connection; false while another open connection holds it. */
	static synchronized boolean claim(UsbDeviceConnection conn, UsbInterface intf) {
		StandIn s = CONNECTIONS.get(conn);
		UsbDeviceConnection holder = s == null ? null : s.claims.putIfAbsent(intf.getId(), conn);
		return s != null && (holder == null || holder == conn);
	}

	static synchronized void release(UsbDeviceConnection conn, UsbInterface intf) {
		StandIn s = CONNECTIONS.get(conn);
		if (s != null) s.claims.remove(intf.getId(), conn);
	}

	// ---- permissions: the user's side of the system dialog ------------------------------------

	static void permissionRequested(UsbDevice device, PendingIntent pi) {
		Boolean answer;
		synchronized (UsbDevices.class) {
			answer = autoAnswer;
			if (answer == null) {
				PENDING.add(new Object[] {device, pi});
				return;
			}
		}
		answer(device, pi, answer);
	}

	/** Sets how the user answers future permission requests: true, false, or null (ask each time). */
	public static synchronized void setAutoAnswer(Boolean answer) {
		autoAnswer = answer;
	}

	public static synchronized int pendingRequests() {
		return PENDING.size();
	}

	/** Answers every waiting permission request; returns how many there were. */
	public static int answerPending(boolean granted) {
		List<Object[]> waiting;
		synchronized (UsbDevices.class) {
			waiting = new ArrayList<>(PENDING);
			PENDING.clear();
		}
		for (Object[] r : waiting) answer((UsbDevice) r[0], (PendingIntent) r[1], granted);
		return waiting.size();
	}

	/** Grants or takes back the app's permission for an attached device without a dialog. */
	public static synchronized void setPermission(String kind, boolean granted) {
		StandIn s = ATTACHED.get(kind);
		if (s == null) throw new IllegalStateException(kind + " is not attached");
		if (granted) shadow().addOrUpdateUsbDevice(s.device, true);
		else shadow().revokePermission(s.device, RuntimeEnvironment.getApplication().getPackageName());
	}

	private static void answer(UsbDevice device, PendingIntent pi, boolean granted) {
		synchronized (UsbDevices.class) {
			if (granted && usb().getDeviceList().containsKey(device.getDeviceName())) {
				shadow().addOrUpdateUsbDevice(device, true);
			}
		}
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, StandInUsbManager.permissionAnswer(device, granted));
		} catch (PendingIntent.CanceledException e) {
			// the app cancelled its request; nobody waits for the answer
		}
	}
}
