// Stand-in for the device's USB host service (android.hardware.usb.UsbManager) on top of
// Robolectric's ShadowUsbManager: permission requests wait for the user's answer (UsbDevices.answer)
// or get the answer set in advance, and openDevice refuses devices without permission and ties the
// connection to the stand-in device behind it.
package com.ixvatro.start;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		UsbDevices.permissionRequested(device, pi);
	}

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		if (!hasPermissionForPackage(device, RuntimeEnvironment.getApplication().getPackageName())) {
			throw new SecurityException("User has not given permission to device " + device.getDeviceName());
		}
		UsbDeviceConnection conn = super.openDevice(device);
		if (conn != null) UsbDevices.opened(conn, device);
		return conn;
	}

	/** The system's answer to a permission request, as the permission dialog sends it. */
	static Intent permissionAnswer(UsbDevice device, boolean granted) {
		return new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
	}
}
