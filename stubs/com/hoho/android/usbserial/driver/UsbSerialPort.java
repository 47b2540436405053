// Stand-in for usb-serial-for-android's UsbSerialPort (library not served): the members the PCL
// USB driver calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    /** Opens the port on an opened device connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /** @return the bytes read, 0 when the timeout passes without data; IOException once closed */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** @return the bytes written (all of src) */
    int write(byte[] src, int timeoutMillis) throws IOException;
}
