// Stand-in for a USB device connection (android.hardware.usb.UsbDeviceConnection) on top of
// Robolectric's ShadowUsbDeviceConnection: bulk transfers go to the stand-in device opened on it
// (printer, CCID reader, TSE stick) and fail once the connection is closed or the device detached.
// An interface is claimed by one open connection at a time, until it is released or closed.
package com.ixvatro.start;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection extends ShadowUsbDeviceConnection {

	@RealObject private UsbDeviceConnection real;
	private volatile boolean closed;

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return !closed && UsbDevices.claim(real, intf) && super.claimInterface(intf, force);
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface intf) {
		UsbDevices.release(real, intf);
		return super.releaseInterface(intf);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		UsbDevices.StandIn device = closed ? null : UsbDevices.deviceOf(real);
		if (device == null || !device.attached) return -1;
		return device.transfer(endpoint, buffer, offset, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected void close() {
		closed = true;
		UsbDevices.closed(real);
	}
}
