// Device stand-in: a payment terminal on USB (CDC ACM: a data interface with a bulk IN and a bulk
// OUT endpoint), attached to Robolectric's UsbManager. Bytes flow through
// ShadowPclUsbDeviceConnection's bulk transfers.
package com.alnolix.host;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbTerminal {
    static final Map<UsbEndpoint, UsbTerminal> BY_ENDPOINT = new ConcurrentHashMap<>();

    public final UsbDevice device;
    final UsbEndpoint in;
    final UsbEndpoint out;
    private volatile BytePipe toHost = new BytePipe();
    private volatile BytePipe fromHost = new BytePipe();

    private UsbTerminal(String deviceName, int vendorId, String serial) {
        in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        device = new UsbDevice.Builder(deviceName, vendorId, 0x0060, 0, 0, 0, "Terminal", "Payment terminal", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        BY_ENDPOINT.put(in, this);
        BY_ENDPOINT.put(out, this);
    }

    /** Plugs a USB device with the serial interface of a terminal into the UsbManager of context. */
    public static UsbTerminal attach(Context context, String deviceName, int vendorId, String serial, boolean permission) {
        UsbTerminal terminal = new UsbTerminal(deviceName, vendorId, serial);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(terminal.device, permission);
        return terminal;
    }

    /** Unplugs it: transfers fail from now on, and the system's detach broadcast goes out. */
    public void detach(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).removeUsbDevice(device);
        context.sendBroadcast(new android.content.Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        toHost.close();
        fromHost.close();
        BY_ENDPOINT.remove(in);
        BY_ENDPOINT.remove(out);
    }

    /** Bulk transfer of the host: IN reads what the terminal sent (-1 on timeout), OUT sends to it. */
    int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                int n = toHost.read(buffer, offset, length, Math.max(timeout, 1));
                return n > 0 ? n : -1;
            }
            fromHost.write(buffer, offset, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The terminal sends bytes to the host. */
    public void send(byte[] bytes) throws IOException {
        toHost.write(bytes, 0, bytes.length);
    }

    /** Reads what the host sent, up to max bytes within the timeout (empty: nothing came). */
    public byte[] receive(int max, long timeoutMillis) throws IOException {
        byte[] buffer = new byte[max];
        int n = fromHost.read(buffer, 0, max, timeoutMillis);
        return Arrays.copyOf(buffer, Math.max(n, 0));
    }
}
