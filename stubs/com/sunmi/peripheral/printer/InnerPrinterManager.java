// Stand-in for the built-in printer service's SDK (device, not served): binds at once to the
// stand-in printer (BuiltInPrinter) unless the device's printer service is switched off, and can
// take the service away again, telling the bound callbacks.
package com.sunmi.peripheral.printer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class InnerPrinterManager {

	private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

	private final BuiltInPrinter printer = new BuiltInPrinter();
	private final List<InnerPrinterCallback> bound = new ArrayList<>();
	private boolean serviceAvailable = true;

	private InnerPrinterManager() {}

	public static InnerPrinterManager getInstance() {
		return INSTANCE;
	}

	public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
		if (context == null || callback == null) throw new InnerPrinterException("context or callback missing");
		synchronized (this) {
			if (!serviceAvailable) throw new InnerPrinterException("printer service not found on this device");
			if (!bound.contains(callback)) bound.add(callback);
		}
		callback.connected(printer);
		return true;
	}

	public boolean unBindService(Context context, InnerPrinterCallback callback) {
		synchronized (this) {
			if (!bound.remove(callback)) return false;
		}
		callback.disconnected();
		return true;
	}

	/** The device's printer (what was printed, its state code). */
	public BuiltInPrinter printer() {
		return printer;
	}

	/** Switches the device's printer service on or off; off disconnects every bound client. */
	public void setServiceAvailable(boolean available) {
		List<InnerPrinterCallback> lost;
		synchronized (this) {
			serviceAvailable = available;
			if (available) return;
			lost = new ArrayList<>(bound);
			bound.clear();
		}
		for (InnerPrinterCallback c : lost) c.disconnected();
	}

	public synchronized boolean isServiceAvailable() {
		return serviceAvailable;
	}
}
