// Stand-in for the built-in printer service's SDK (device, not served): per-call result callback
// of the printer service; the app passes null, so the stand-in answers it only when one is given.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
	public abstract void onRunResult(boolean isSuccess);
}
