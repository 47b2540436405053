// Android host stand-in: the USB permission requests of UsbManager for Robolectric (whose
// UsbManager sends them to no one): the devices asked for are kept, as the permission dialogs
// that the user would see.
package com.alnolix.host;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(UsbManager.class)
public class ShadowPclUsbManager extends ShadowUsbManager {
    private final List<UsbDevice> requests = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        requests.add(device);
    }

    /** The devices that permission was asked for, in order. */
    public List<UsbDevice> permissionRequests() {
        return new ArrayList<>(requests);
    }
}
