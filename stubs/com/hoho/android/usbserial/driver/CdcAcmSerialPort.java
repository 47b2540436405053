// Stand-in for usb-serial-for-android's CDC ACM driver (library not served): a serial port over the
// bulk IN/OUT endpoints of a USB device, through UsbDeviceConnection.bulkTransfer.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Arrays;

public class CdcAcmSerialPort implements UsbSerialPort {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE = 0x21; // class, interface, host to device

    private final UsbDevice mDevice;
    private final UsbInterface mDataInterface;
    private final UsbEndpoint mReadEndpoint;
    private final UsbEndpoint mWriteEndpoint;
    private volatile UsbDeviceConnection mConnection;

    private CdcAcmSerialPort(UsbDevice device, UsbInterface dataInterface, UsbEndpoint in, UsbEndpoint out) {
        mDevice = device;
        mDataInterface = dataInterface;
        mReadEndpoint = in;
        mWriteEndpoint = out;
    }

    /** @return the port of the first interface with a bulk IN and a bulk OUT endpoint, or null */
    public static CdcAcmSerialPort probe(UsbDevice device) {
        // Any interface with a bulk IN and a bulk OUT endpoint is taken, whatever its USB class.
        // usb-serial-for-android's CDC ACM driver looks for the communication and data interfaces
        // of the CDC class.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (in != null && out != null) return new CdcAcmSerialPort(device, intf, in, out);
        }
        return null;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) throw new IOException("Already open");
        if (connection == null) throw new IOException("No connection");
        if (!connection.claimInterface(mDataInterface, true)) throw new IOException("Could not claim data interface");
        // 115200 8N1, DTR and RTS on
        byte[] lineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
        // The line settings are fixed here when the port opens, and both requests go to the data
        // interface. usb-serial-for-android sends them to the control interface, with the values
        // given to setParameters, setDTR and setRTS.
        connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, mDataInterface.getId(), lineCoding, lineCoding.length, 1000);
        connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, 0x03, mDataInterface.getId(), null, 0, 1000);
        mConnection = connection;
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) throw new IOException("Already closed");
        mConnection = null;
        connection.releaseInterface(mDataInterface);
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) throw new IOException("Port closed");
        long start = System.currentTimeMillis();
        int n = connection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
        // bulkTransfer gives -1 for a timeout as for an error: an error comes back before the timeout
        if (n < 0 && timeoutMillis > 0 && System.currentTimeMillis() - start < timeoutMillis / 2) {
            throw new IOException("USB connection lost");
        }
        return Math.max(n, 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int sent = 0;
        while (sent < src.length) {
            UsbDeviceConnection connection = mConnection;
            if (connection == null) throw new IOException("Port closed");
            int chunk = Math.min(src.length - sent, Math.max(mWriteEndpoint.getMaxPacketSize(), 64) * 64);
            byte[] part = sent == 0 && chunk == src.length ? src : Arrays.copyOfRange(src, sent, sent + chunk);
            int n = connection.bulkTransfer(mWriteEndpoint, part, chunk, timeoutMillis);
            if (n <= 0) throw new IOException("Write failed after " + sent + " of " + src.length + " bytes");
            sent += n;
        }
        return sent;
    }
}
