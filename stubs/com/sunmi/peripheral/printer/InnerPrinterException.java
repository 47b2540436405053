// Stand-in for the built-in printer service's SDK (device, not served): thrown when the printer
// service cannot be bound.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
	public InnerPrinterException(String message) {
		super(message);
	}
}
