// Android host stand-in: bulk transfers of UsbDeviceConnection for Robolectric (whose own shadow
// sends every bulk transfer out): routed by endpoint direction to the UsbTerminal of the endpoint.
package com.alnolix.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowPclUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        // nothing held: the transfers go to the UsbTerminal
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbTerminal terminal = UsbTerminal.BY_ENDPOINT.get(endpoint);
        return terminal == null ? -1 : terminal.transfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
