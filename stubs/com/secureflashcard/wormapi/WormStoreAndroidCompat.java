// Stand-in for the USB TSE's SDK Android helper (device, not served): opens a WormStore on the
// TSE stick found among the attached USB devices (by the stick's serial number), and runs the keep-alive foreground notice as a
// posted notification.
package com.secureflashcard.wormapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class WormStoreAndroidCompat {

	private static int keepAliveId = -1;

	private WormStoreAndroidCompat() {}

	public static WormStore createWormStore(Context context) {
		UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usb == null) throw new WormException("WORM_ERROR_NO_WORM_CARD", "no USB host");
		for (UsbDevice d : usb.getDeviceList().values()) {
			TseDevice tse = TseDevice.find(d.getSerialNumber());
			if (tse != null) {
				String name = d.getDeviceName();
				return new WormStore(tse, () -> usb.getDeviceList().containsKey(name));
			}
		}
		throw new WormException("WORM_ERROR_NO_WORM_CARD", "no TSE stick attached");
	}

	public static synchronized void startKeepAliveService(Context context, int notificationId, Notification notification) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, notification);
		keepAliveId = notificationId;
	}

	public static synchronized void stopKeepAliveService(Context context) {
		if (keepAliveId < 0) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(keepAliveId);
		keepAliveId = -1;
	}
}
