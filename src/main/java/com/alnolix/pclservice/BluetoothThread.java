/*
 * Keeps a Bluetooth serial link to the configured remote device up and bridges it to the IP side
 * through the queue threads from ComDriverThread. run waits for an address and calls connect. It
 * then opens the socket streams and starts the helper threads. forwardData then pumps incoming
 * bytes into IpTxQueue until the link drops, after which everything is torn down and run
 * reconnects. Bytes going the other way arrive through write, called from the Rx queue thread. The
 * method that last connected is kept in shared preferences so later connects go straight to it.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

class BluetoothThread extends ComDriverThread {

    /**
     * Static, so one lock is shared by every instance; write and every stream or socket close take
     * it, so a stream is never closed in the middle of a write.
     */
    private final static Object mBtSocketLock = new Object();
    private BluetoothSocket     mmBtSocket;
    private BluetoothDevice     mmBtDevice;
    private InputStream         mmBtInStream;
    private OutputStream        mmBtOutStream;
    // 0: unknown, 1: insecure RFCOMM channel 7, 2: SPP service record
    private int                 mmConnectMode = 0;
    /**
     * Set false whenever a new socket is created and back to true by closeBtSocket, so cleanClose
     * runs at most once per socket.
     */
    private boolean             mmBtSocketClosed = true;


    BluetoothThread(BluetoothService service) {
        super(service);
    }

    /**
     * Only the input stream is closed, which makes the blocking read in forwardData fail and so
     * starts the disconnect path there.
     */
    @Override
    public void close() {
        closeInStream();
    }

    /**
     * commit writes synchronously before returning; with no service the mode is not stored at all.
     */
    private void writeConnectMode(int cm) {
        if (bluetoothService != null) {
            SharedPreferences prefs = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ConnectMode", cm);
            editor.commit();
        }
    }
    /**
     * Returns 0 when nothing was saved or there is no service, so a first run tries both
     * connection methods.
     */
    private int readConnectMode() {
        if (bluetoothService != null) {
            SharedPreferences prefs = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
            return prefs.getInt("ConnectMode", 0);
        }
        return 0;
    }

    /**
     * Returns whether a socket connected, also leaving it in bluetoothService.mBtConnected. Mode 0
     * tries the insecure channel-7 socket, then the service-record socket; mode 1 tries channel 7
     * and falls back only on failure; mode 2 skips channel 7. Any failure resets the mode to 0, so
     * a stored 1 whose connect fails becomes 0 and the service-record attempt still runs in the
     * same call.
     */
    private boolean connect() throws InterruptedException {
        bluetoothService.mBtConnected = false;
        // checkIdle throws the given exception when the thread is idle or interrupted and
        // otherwise returns the stopping flag, so each such guard proceeds only while the thread
        // is running normally.
        if (mmConnectMode != 2 && !checkIdle(new InterruptedException())) {
            try {
                final Method createInsecureRfcommSocket = mmBtDevice.getClass().getMethod(
                        "createInsecureRfcommSocket", new Class[]{int.class});
                try {
                    mmBtSocket = (BluetoothSocket) createInsecureRfcommSocket.invoke(mmBtDevice, 7);
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    PclLog.d(TAG, "BtThread: Failed to create socket(1)");
                    PclLog.d(TAG, e);
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(0);
                    }
                    // Resolves to the static overload taking Exception, which only restores the
                    // interrupt flag when e is an InterruptedException and does nothing otherwise.
                    checkInterruption(e);
                }
            } catch (Exception e) {
                PclLog.d(TAG, "BtThread: Failed to get method(1)");
                PclLog.d(TAG, e);
                if (mmConnectMode != 0) {
                    mmConnectMode = 0;
                    writeConnectMode(0);
                }
                checkInterruption(e);
            }

            if (mmBtSocket != null && !checkIdle(new InterruptedException())) {
                PclLog.d(TAG, "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 1;
                        writeConnectMode(1);
                    }
                } catch (IOException ioException) {
                    PclLog.d(TAG, "BtThread: Connection failed(1)");
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(0);
                    }
                    closeBtSocket();
                }
            }
        }

        // A failed channel-7 attempt has already reset the mode to 0, so this test passes and the
        // second method is tried in the same call.
        if ((mmConnectMode != 1)
                && !bluetoothService.mBtConnected
                && !checkIdle(new InterruptedException())) {
            sleep(1000);
            try {
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException ioException) {
                PclLog.d(TAG, "BtThread: Failed to create socket(2)");
                PclLog.d(TAG, ioException);
            }
            if (mmBtSocket != null && !checkIdle(new InterruptedException())) {
                PclLog.d(TAG, "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    // Recording 2 here makes later connects skip the channel-7 attempt until some
                    // failure resets the mode.
                    if (mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(2);
                    }
                } catch (IOException ioException) {
                    PclLog.d(TAG, "BtThread: Connection failed(2)");
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(0);
                    }
                    closeBtSocket();
                }
            }
        }
        if (bluetoothService.mBtConnected) {
            PclLog.d(TAG, "BtThread: Connection succeeded");
        }
        return bluetoothService.mBtConnected;
    }


    /**
     * Each read fills at most the 8192-byte buffer and only the bytes read are queued, so a
     * 20-byte read queues a 20-byte array; put blocks until the Tx queue thread takes it. A
     * zero-byte read queues nothing. Idle alone does not end this loop; it is checked only after a
     * disconnect.
     */
    protected void forwardData() throws InterruptedException {
        int numBytes;
        final byte[] localBuffer = new byte[4096*2];

        while (!checkInterruption(new InterruptedException()) && bluetoothService.mBtConnected) {
            Arrays.fill(localBuffer, (byte) 0);
            numBytes = -1;
            if (mmBtInStream != null) {
                try {
                    numBytes = mmBtInStream.read(localBuffer);
                }catch (IOException ioException) {
                    numBytes = -1;
                    PclLog.d(TAG, "BtThread: read IOException (stream closed)");
                }
            }
            // Stopping set just after a successful read also lands in the else branch, so that
            // buffer is dropped and the link is torn down.
            if (numBytes != -1 && !checkInterruption(new InterruptedException())) {
                if (numBytes > 0) {
                    final byte[] content = Arrays.copyOf(localBuffer, numBytes);
                    IpTxQueue.put(content);
                }
            } else {
                PclLog.d(TAG, "BtThread: read returns -1 (end stream)");
                // closeBtStreams clears mBtConnected, so after the four-second pause the loop
                // condition ends forwardData and run returns to connecting.
                closeBtStreams();
                manageDisconnectedSocket();
                checkIdle(new InterruptedException());
                sleep(4000);
            }
        }
    }
    /**
     * Discovery is cancelled once before any connect attempt; the outer loop then runs one connect
     * and session per pass while the adapter stays enabled.
     */
    @Override
    public void run() {
        PclLog.d(TAG, "BtThread: Started");
        try {
            bluetoothService.mBtAdapter.cancelDiscovery();
            checkIdle(new InterruptedException());

            mmConnectMode = readConnectMode();
            int delay_n = 0;
            while (!checkIdle(new InterruptedException()) && bluetoothService.mBtAdapter.isEnabled()) {
                // Polls once a second; because idle or interrupt throw, this loop only ends with a
                // null address when stopping is set, and the break below then ends the thread.
                while ((bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress()) == null
                        && !checkIdle(new InterruptedException())) {
                    PclLog.d(TAG, "BtThread: No terminal configured!");
                    sleep(1000);
                }
                if (bluetoothService.mBtRemoteAddress == null) {
                    break;
                }

                mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

                // Back-off after a failed connect is 1, 2, 4, then 8 s for every later attempt,
                // because delay_n stops at 3. A connect that failed because cancel() set stopping
                // skips it, and the loop's check then ends the thread.
                if (connect() == false) {
                    if (!checkIdle(new InterruptedException())) {
                        sleep((long) (Math.pow(2, delay_n) * 1000));
                        if (delay_n < 3) {
                            delay_n++;
                        }
                    }
                    continue;
                }
                try {
                    // The streams must be set before manageConnectedSocket, because the Rx queue
                    // thread started there may call write straight away.
                    mmBtInStream = mmBtSocket.getInputStream();
                    mmBtOutStream = mmBtSocket.getOutputStream();
                } catch (IOException e) {
                    PclLog.i(TAG, e);
                }

                manageConnectedSocket();
                forwardData();
                // Reconnection back-off starts again after a session
                delay_n = 0;
            }
        } catch (InterruptedException e){
            PclLog.i(TAG, e);
        } finally {
            // Runs on every exit, including a thrown InterruptedException, so the socket is closed
            // and all three helper threads are stopped.
            closeBtStreams();
            manageDisconnectedSocket();
        }
        PclLog.d(TAG, "BtThread: Ended");
    }

    // Writes a buffer taken from the Rx queue to the Bluetooth output stream
    public void write(byte[] bytes) throws InterruptedException {
        // This runs on the Rx queue thread, but checkInterruption tests this BluetoothThread's own
        // interrupt and stopping flags, so after cancel the write throws or is skipped. A failed
        // write is only logged and mBtConnected is left as it is.
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null && !checkInterruption(new InterruptedException())) {
                try {
                    mmBtOutStream.write(bytes);
                } catch (IOException ioException) {
                    PclLog.d(TAG, "BtThread: write IOException (stream closed)");
                }
            }
        }
    }

    /**
     * Closing the streams makes a blocked read return, and the interrupt ends any sleep or blocked
     * queue put with InterruptedException.
     */
    @Override
    void cancel() {
        super.cancel();
        closeBtStreams();
        interrupt();
    }

    /**
     * Order is input, output, then socket, and mBtConnected is cleared last, which ends the
     * forwardData loop; the output step is null-guarded and the socket step flag-guarded, so
     * repeat calls from forwardData and run's finally act only once on them.
     */
    private void closeBtStreams() {
        closeInStream();
        synchronized (mBtSocketLock) {
            if(mmBtOutStream != null){
                try {
                    mmBtOutStream.close();

                } catch (IOException e) {
                    PclLog.i(TAG, e);
                }
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }
    public void closeInStream() {
        synchronized (mBtSocketLock) {
            if(mmBtInStream != null){
                try {

                    mmBtInStream.close();
                } catch (IOException e) {
                    PclLog.i(TAG, e);
                }
            }
        }
    }

    /**
     * Cleanly close a BluetoothSocket, shutting down its internal socket and
     * file descriptor through reflection before closing it.
     * @param socket - The BluetoothSocket to close, can be null
     */
    private static void cleanClose(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }

        // The two steps are tried independently: a failure in the reflective shutdown is logged
        // and the plain close still runs.
        try {
            // manual shutdown work-around fix
            cleanCloseFix(socket);
        }
        catch (final Exception e) {
            checkInterruption(e);
            PclLog.e(TAG, "Exception during BluetoothSocket close bug fix: " + e.toString());
        }

        try {
            socket.close();
        }
        catch (final Exception e) {
            checkInterruption(e);
            PclLog.e(TAG, "Exception during BluetoothSocket close: " + e.toString());
        }
    }

    // Shuts down and closes the socket's internal mSocket and mPfd through reflection
    private static void cleanCloseFix(BluetoothSocket socket) throws IOException {
        // Each private field is looked up by name on the socket's runtime class; if the lookup
        // fails the value stays null and that step is skipped. Only the uncaught shutdown and
        // close calls can throw out of here, and cleanClose catches them.
        synchronized (socket) {
            // get mSocket
            Field field = null;
            LocalSocket mSocket = null;
            try {
                // mSocket is member variable
                field = socket.getClass().getDeclaredField("mSocket");
                field.setAccessible(true);
                mSocket = (LocalSocket) field.get(socket);
            }
            catch (final Exception e) {
                checkInterruption(e);
                PclLog.e(TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }

            // shutdown and close mSocket
            if (mSocket != null) {
                // Input and output are shut down before close; the field is then set to null so
                // the socket object no longer refers to the closed LocalSocket.
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                mSocket = null;
                try {
                    field.set(socket, mSocket);
                }
                catch (final Exception e) {
                    checkInterruption(e);
                    PclLog.e(TAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }

            // get mPfd
            field = null;
            ParcelFileDescriptor mPfd = null;
            try {
                // mPfd is member variable
                field = socket.getClass().getDeclaredField("mPfd");
                field.setAccessible(true);
                mPfd = (ParcelFileDescriptor) field.get(socket);
            }
            catch (final Exception e) {
                checkInterruption(e);
                PclLog.e(TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }

            // shutdown and close mPfd
            if (mPfd != null) {
                mPfd.close();
                mPfd = null;

                try {
                    field.set(socket, mPfd);
                }
                catch (final Exception e) {
                    checkInterruption(e);
                    PclLog.e(TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }


    /**
     * Catching an InterruptedException clears the thread's interrupt flag, so this sets it again
     * on the current thread and later checks still see the interrupt; other exceptions are
     * ignored.
     */
    static void checkInterruption(Exception e) {
        if (e instanceof InterruptedException && !currentThread().isInterrupted()) {
            currentThread().interrupt();
        }
    }

    /**
     * Only a socket still marked open is closed, so repeated calls from failed connects,
     * closeBtStreams and cancel close each socket once.
     */
    private void closeBtSocket() {
        synchronized (mBtSocketLock) {
            if (mmBtSocket != null && !mmBtSocketClosed) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed = true;
            }
        }
    }
}
