/*
 * Runs a thread that waits for an activated USB companion, opens its serial port and pumps bytes
 * from the port into IpTxQueue, while write sends bytes the other way. run loops: it polls
 * getActivatedCompanion once a second, then polls findCompanion once a second until an activated
 * companion is present, then connects. It then reads in 100 ms slices until the port closes or the
 * thread is interrupted, then disconnects and starts over. The serial port is a static field
 * guarded by two locks. closeUsbSerialPort, cancel and onUsbDeviceDetached can close it from other
 * threads, which ends the read loop.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

class UsbThread extends ComDriverThread {
    /**
     * Static, so shared by all instances; it is replaced or cleared only while both locks are
     * held, and the read loop and write each check it under their own lock.
     */
    private static UsbSerialPort mUsbSerialPort = null;
    // Lock used for all operations with the USB object including it's open/close.
    private static final Object mUsbSerialPortWriteLock = new Object();
    /**
     * Held by the read loop around each read, so a close waits only for the read in progress;
     * write takes only the other lock, so a read and a write can run at the same time.
     */
    private static final Object mUsbSerialPortReadLock = new Object();
    private UsbManager mUsbManager = null;

    /**
     * Cleared by connect before each attempt and by closeUsbSerialPort; the read loop runs only
     * while it is true.
     */
    private boolean mUsbConnected;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    /**
     * Set by findCompanion to the first activated companion, cleared by onUsbDeviceDetached when
     * that device is unplugged.
     */
    private PclUtilities.UsbCompanion mUsbCompanion = null;

    /**
     * Constructor
     *
     * @param bluetoothService service instance pointer
     */
    public UsbThread(BluetoothService bluetoothService) {

        super(bluetoothService);
        mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);
        // A port left open by an earlier UsbThread is closed and dropped, so this instance starts
        // without one.
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.close();
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

            mUsbSerialPort = null;
        }
    }

    @Override
    public void close() {
        closeUsbSerialPort();
    }

    /**
     * Connect to the found usb companion
     */
    private boolean connect() {
        boolean result = false;
        // Reset before each attempt so a failed attempt leaves the read loop disabled.
        mUsbConnected = false;
        UsbDevice usbDevice = null;

        if (mUsbCompanion != null) {
            usbDevice = mUsbCompanion.getUsbDevice();
        }

        if (usbDevice != null) {
            PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());
            // Without USB permission no connection is opened and false is returned; run retries
            // after a one-second sleep.
            if (mUsbManager.hasPermission(usbDevice)) {
                mUsbDeviceConnection = mUsbCompanion.openDevice();
                if (mUsbDeviceConnection != null) {
                    synchronized (mUsbSerialPortReadLock) {
                        // Same lock order as closeUsbSerialPort (read, then write), so the two
                        // cannot deadlock each other.
                        synchronized (mUsbSerialPortWriteLock) {
                            try {
                                mUsbSerialPort = mUsbCompanion.getUsbSerialPort();
                                if (mUsbSerialPort != null) {
                                    mUsbSerialPort.open(mUsbDeviceConnection);
                                    result = true;
                                    mUsbConnected = true;
                                } else {
                                    PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                                }
                            } catch (IOException e) {
                                // If opening the port fails, the device is closed again and false
                                // is returned with mUsbConnected still false.
                                if (mUsbCompanion != null) {
                                    mUsbCompanion.closeDevice();
                                }
                            }
                        }
                    }
                } else {
                    PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
                }
            } else {
                PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
            }
        } else {
            PclLog.e(TAG, "UsbThread: connect device is null!");
        }

        return result;
    }

    boolean findCompanion() throws InterruptedException {
        boolean ret = false;
        if (bluetoothService.mPclUtil != null) {
            Set<PclUtilities.UsbCompanion> companions = bluetoothService.mPclUtil.getUsbCompanions();
            checkIdle(new InterruptedException());
            if (companions != null) {
                for (PclUtilities.UsbCompanion companion : companions) {
                    // Picks the first activated companion in the set's iteration order; when none
                    // is activated or mPclUtil is null, false is returned and mUsbCompanion keeps
                    // its previous value.
                    if (companion.isActivated()) {
                        mUsbCompanion = companion;
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * * Main thread of the usb connection establishment.
     */
    @Override
    public void run() {
        String activatedCompanionSerialNumber = "";
        int bytes;

        PclLog.d(TAG, "UsbThread: Started");
        try {
            // Keep looping to listen for incoming messages
            while (!checkIdle(new InterruptedException())) {

                // Polls once a second until a companion is activated or checkIdle returns true;
                // while mPclUtil is null the loop is skipped and the serial number stays empty.
                while (bluetoothService.mPclUtil != null) {
                    activatedCompanionSerialNumber = bluetoothService.mPclUtil.getActivatedCompanion();
                    if ((activatedCompanionSerialNumber != null) || (checkIdle(new InterruptedException()))) {
                        break;
                    }
                    sleep(1000);
                }
                PclLog.i(TAG, "UsbThread: Activated companion = " + activatedCompanionSerialNumber);
                // Waits, one second per try, until the activated companion is plugged in and
                // found.
                while (!findCompanion() && !checkIdle(new InterruptedException())) {
                    sleep(1000);
                }
                PclLog.i(TAG, "UsbThread: Activated companion is plugged!");

                // When connect fails but checkIdle returns true the branch still runs;
                // mUsbConnected is then false, so the read loop is skipped and only the disconnect
                // steps run.
                if (connect() || checkIdle(new InterruptedException())) {

                    // Socket connected
                    manageConnectedSocket();

                    // One 8192-byte buffer per connection; a single read delivers at most this
                    // many bytes.
                    byte[] buffer = new byte[8192];

                    while (!checkInterruption(new InterruptedException()) && mUsbConnected) {
                        // Zeroed before each read; only the first bytes entries are forwarded.
                        Arrays.fill(buffer, (byte) 0);
                        // Read from the usb serial port
                        bytes = -1;
                        synchronized (mUsbSerialPortReadLock) {
                            if (mUsbSerialPort != null) {
                                try {
                                    // Blocks up to 100 ms; a return of 0 means nothing arrived and
                                    // the loop reads again, so an interruption or a close is
                                    // noticed within about that time.
                                    bytes = mUsbSerialPort.read(buffer, 100);
                                } catch (IOException e) {
                                    // Happens if the serial port is closed during read
                                    PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
                                    bytes = -1;
                                }
                            }
                        }

                        // Read failed or thread interrupted: close the port
                        if ((bytes == -1) || checkInterruption(new InterruptedException())) {
                            closeUsbSerialPort();
                            manageDisconnectedSocket();

                        } else if (bytes > 0) {

                            // Send the obtained bytes
                            byte[] data = Arrays.copyOf(buffer, bytes);
                            // A copy sized to the count is queued because buffer is reused by the
                            // next read; a read of 5 bytes queues a 5-byte array.
                            IpTxQueue.put(data);
                        }
                    }

                    PclLog.w(TAG, "UsbThread: After Running && Connected");
                    // Close the socket
                    manageDisconnectedSocket();

                    // Read once: a detach on another thread may clear the field meanwhile.
                    PclUtilities.UsbCompanion companion = mUsbCompanion;
                    if (companion != null) {
                        companion.closeDevice();
                    }
                } else {
                    PclLog.e(TAG, "UsbThread: connect failed!");
                    // Waits a second before the outer loop retries from the activation check.
                    sleep(1000);
                }
            }
        } catch (InterruptedException interruptedException) {
            PclLog.i(TAG, interruptedException);
        } finally {
            // Runs on every exit from run, including interruption, so the port and device are
            // closed and manageDisconnectedSocket is called.
            closeUsbSerialPort();

            PclUtilities.UsbCompanion companion = mUsbCompanion;
            if (companion != null) {
                companion.closeDevice();
            }

            // Close the socket
            manageDisconnectedSocket();

            PclLog.d(TAG, "UsbThread: Ended");
        }
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    @Override
    public void write(byte[] buffer) throws InterruptedException {

        // Only the write lock is taken, so writes serialize with each other and with connect and
        // close, but not with reads.
        synchronized (mUsbSerialPortWriteLock) {
            if (mUsbSerialPort != null) {
                try {
                    int sent = 0;
                    do {
                        // Each pass sends the unsent tail; for a 10-byte buffer where the first
                        // write returns 6, the next pass sends bytes 6 to 9. The loop stops once
                        // all bytes are sent or checkInterruption returns true.
                        sent += mUsbSerialPort.write(Arrays.copyOfRange(buffer, sent, buffer.length), 100);
                    } while ((!checkInterruption(new InterruptedException())) && sent < buffer.length);

                } catch (IOException e) {
                    // Happens if the serial port is closed during write
                    PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                }
            }
        }
    }

    @Override
    void cancel() {
        super.cancel();

        // Closing the port ends a pending read or write, and the interrupt then wakes a
        // sleep(1000) in run.
        closeUsbSerialPort();

        this.interrupt();
    }

    /**
     * Close the usb serial port in a secure way, because read and write usb functions are synchronized
     * on their own lock objects.
     */
    void closeUsbSerialPort() {
        PclLog.w(TAG, "UsbThread: closeUsbSerialPort");
        // Cleared before taking the locks so the read loop stops after its current read instead of
        // starting another.
        mUsbConnected = false;
        synchronized (mUsbSerialPortReadLock) {
            synchronized (mUsbSerialPortWriteLock) {
                if (mUsbSerialPort != null) {
                    try {
                        mUsbSerialPort.close();
                    } catch (IOException e) {
                        PclLog.w(TAG, e);
                    }
                    mUsbSerialPort = null;
                }
            }
        }
        // The device connection is closed after the port, outside the locks.
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
        }
    }

    /**
     * Synchronized on this thread object; only a detach of the companion's own device acts,
     * closing port and device and clearing mUsbCompanion so findCompanion must find the device
     * again.
     */
    public synchronized void onUsbDeviceDetached(UsbDevice device) {
        if (device != null) {

            PclLog.w(TAG, "UsbThread: Device detached\n" + device);

            if (mUsbCompanion != null && device.equals(mUsbCompanion.getUsbDevice())) {
                closeUsbSerialPort();

                mUsbCompanion.closeDevice();
                mUsbCompanion = null;
            }
        }
    }
}
