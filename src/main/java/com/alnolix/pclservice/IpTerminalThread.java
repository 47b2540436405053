package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * IP terminal driver. It accepts the TCP connection of the terminal, which calls back on the
 * service's port when SendConnectIpTerminals asks it to, and relays bytes between that socket and
 * the IP-side queues. When the terminal drops, it waits for the next call back, until cancelled.
 */
class IpTerminalThread extends ComDriverThread {
    private static final Object mSocketLock = new Object();
    private final int mPort;
    private volatile ServerSocket mServerSocket;
    private volatile Socket mSocket;
    private volatile OutputStream mOutStream;

    IpTerminalThread(BluetoothService service, int port) {
        super(service);
        mPort = port;
    }

    /** Ends the terminal's connection; the thread then waits for the next one. */
    @Override
    public void close() {
        synchronized (mSocketLock) {
            mOutStream = null;
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    PclLog.i(TAG, e);
                }
                mSocket = null;
            }
        }
    }

    @Override
    public void run() {
        PclLog.d(TAG, "IpTerminalThread: Started");
        byte[] buffer = new byte[4096 * 2];
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(mPort));
            mServerSocket = server;
            while (!checkIdle(new InterruptedException())) {
                Socket socket = server.accept();
                PclLog.d(TAG, "IpTerminalThread: terminal %s connected", socket.getInetAddress().getHostAddress());
                InputStream in;
                synchronized (mSocketLock) {
                    mSocket = socket;
                    in = socket.getInputStream();
                    mOutStream = socket.getOutputStream();
                }
                manageConnectedSocket();
                try {
                    int n;
                    while (!checkInterruption(new InterruptedException()) && (n = in.read(buffer)) != -1) {
                        IpTxQueue.put(Arrays.copyOf(buffer, n));
                    }
                } catch (IOException e) {
                    PclLog.d(TAG, "IpTerminalThread: read IOException (socket closed)");
                }
                PclLog.d(TAG, "IpTerminalThread: terminal disconnected");
                close();
                manageDisconnectedSocket();
            }
        } catch (IOException e) {
            // the server socket was closed by cancel(), or the port cannot be bound
            PclLog.i(TAG, e);
        } catch (InterruptedException e) {
            PclLog.i(TAG, e);
        } finally {
            close();
            manageDisconnectedSocket();
            PclLog.d(TAG, "IpTerminalThread: Ended");
        }
    }

    /** Writes a buffer taken from the Rx queue to the terminal; dropped when it is not connected. */
    @Override
    public void write(byte[] buffer) throws InterruptedException {
        synchronized (mSocketLock) {
            if (mOutStream != null && !checkInterruption(new InterruptedException())) {
                try {
                    mOutStream.write(buffer);
                    mOutStream.flush();
                } catch (IOException e) {
                    PclLog.d(TAG, "IpTerminalThread: write IOException (socket closed)");
                }
            }
        }
    }

    @Override
    void cancel() {
        super.cancel();
        ServerSocket server = mServerSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                PclLog.i(TAG, e);
            }
        }
        close();
        interrupt();
    }
}
