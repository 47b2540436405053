// Device stand-in: a payment terminal on the network. It listens for the PCL service's connect
// requests on UDP port 65004 of its address, takes the device's address from a request (TLV field
// 0x01, see stubs/native/pclconnect.c) and, while it is not connected, calls back on the service's
// TCP port; then it exchanges bytes with the host over that connection.
package com.alnolix.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class IpTerminal extends Thread {
    private final DatagramSocket udp;
    private final int callbackPort;
    private volatile int requests;
    private volatile Socket socket;

    private IpTerminal(String ip, int callbackPort) throws IOException {
        super("IpTerminal-" + ip);
        udp = new DatagramSocket(65004, InetAddress.getByName(ip));
        this.callbackPort = callbackPort;
        setDaemon(true);
    }

    /** Switches a terminal on at ip, calling back on callbackPort when asked to. */
    public static IpTerminal start(String ip, int callbackPort) throws IOException {
        IpTerminal terminal = new IpTerminal(ip, callbackPort);
        terminal.start();
        return terminal;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[200];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                break;
            }
            requests++;
            byte[] device = null;
            for (int i = 3; i + 1 < packet.getLength(); i += 2 + (buffer[i + 1] & 0xFF)) {
                if (buffer[i] == 0x01 && buffer[i + 1] == 4) device = Arrays.copyOfRange(buffer, i + 2, i + 6);
            }
            if (device == null || isConnected()) continue;
            try {
                socket = new Socket(InetAddress.getByAddress(device), callbackPort);
            } catch (IOException e) {
                // the service does not listen yet: the next request tries again
            }
        }
    }

    /** @return the connect requests received so far */
    public int requests() {
        return requests;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    /** The terminal sends bytes to the host. */
    public void send(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
    }

    /** Reads what the host sent, up to max bytes within the timeout (empty: nothing came). */
    public byte[] receive(int max, long timeoutMillis) throws IOException {
        byte[] buffer = new byte[max];
        socket.setSoTimeout((int) timeoutMillis);
        try {
            int n = socket.getInputStream().read(buffer);
            return Arrays.copyOf(buffer, Math.max(n, 0));
        } catch (SocketTimeoutException e) {
            return new byte[0];
        }
    }

    /** The terminal ends the connection (switched off, out of reach); it calls back on the next request. */
    public void drop() throws IOException {
        socket.close();
    }

    /** Switches the terminal off. */
    public void close() throws IOException {
        udp.close();
        if (socket != null) socket.close();
    }
}
