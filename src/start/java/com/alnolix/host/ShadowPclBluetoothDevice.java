// Android host stand-in: the RFCOMM sockets of BluetoothDevice for Robolectric (whose own shadow
// hands out one shared socket): each socket reaches the BluetoothTerminal at the device's address.
package com.alnolix.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPclBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    private BluetoothSocket socket(String method) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowPclBluetoothSocket) Shadow.extract(socket)).init(device, method);
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return socket("spp");
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) {
        return socket("rfcomm" + channel);
    }
}
