// Android host stand-in: BluetoothSocket for Robolectric, connected to a BluetoothTerminal.
package com.alnolix.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ShadowPclBluetoothDevice makes each instance and calls init with the device and a method ("spp"
 * or "rfcomm" plus channel) before connect.
 */
@Implements(BluetoothSocket.class)
public class ShadowPclBluetoothSocket {
    private BluetoothDevice device;
    private String method;
    private BytePipe in;
    private BytePipe out;
    private volatile boolean closed = false;

    void init(BluetoothDevice device, String method) {
        this.device = device;
        this.method = method;
    }

    @Implementation
    protected void connect() throws IOException {
        // A closed socket cannot connect again.
        if (closed) throw new IOException("socket closed");
        BluetoothTerminal terminal = BluetoothTerminal.BY_ADDRESS.get(device.getAddress());
        if (terminal == null) throw new IOException("Host is down");
        // Throws if the terminal refuses the method, leaving in and out null; otherwise pipes[0]
        // is what the terminal sends and pipes[1] is what it receives.
        BytePipe[] pipes = terminal.connect(method);
        in = pipes[0];
        out = pipes[1];
    }

    @Implementation
    protected boolean isConnected() {
        return in != null && !closed;
    }

    @Implementation
    protected BluetoothDevice getRemoteDevice() {
        return device;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (in == null) throw new IOException("not connected");
        return in.input();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (out == null) throw new IOException("not connected");
        return out.output();
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        // Pending reads here then throw, while the terminal's receive gets the remaining bytes and
        // then an empty array.
        if (in != null) in.close();
        if (out != null) out.closeWriter();
    }
}
