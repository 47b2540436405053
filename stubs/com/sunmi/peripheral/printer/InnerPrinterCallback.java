// Stand-in for the built-in printer service's SDK (device, not served): told when the printer
// service is bound and when it goes away.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
	protected abstract void onConnected(SunmiPrinterService service);

	protected abstract void onDisconnected();

	// Lets the manager (same package) call the protected hooks.
	final void connected(SunmiPrinterService service) { onConnected(service); }
	final void disconnected() { onDisconnected(); }
}
