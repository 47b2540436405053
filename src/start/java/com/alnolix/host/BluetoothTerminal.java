// Device stand-in: a Bluetooth payment terminal (SPP) reached through ShadowPclBluetoothSocket. It
// accepts connections on the insecure RFCOMM channel 7 and/or on the SPP service record, as set,
// keeps the attempts, and exchanges bytes with the host over the current connection.
package com.alnolix.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothTerminal {
    static final Map<String, BluetoothTerminal> BY_ADDRESS = new ConcurrentHashMap<>();

    /** One connect attempt: how ("rfcomm7" or "spp"), when (ms) and whether it was accepted. */
    public static final class Attempt {
        public final String method;
        public final long time;
        public final boolean accepted;

        Attempt(String method, long time, boolean accepted) {
            this.method = method;
            this.time = time;
            this.accepted = accepted;
        }

        @Override
        public String toString() {
            return method + (accepted ? "+" : "-");
        }
    }

    public final String address;
    public volatile boolean acceptsChannel7;
    public volatile boolean acceptsSpp;
    private final List<Attempt> attempts = new ArrayList<>();
    private BytePipe toHost;
    private BytePipe fromHost;

    private BluetoothTerminal(String address, boolean acceptsChannel7, boolean acceptsSpp) {
        this.address = address;
        this.acceptsChannel7 = acceptsChannel7;
        this.acceptsSpp = acceptsSpp;
    }

    /** Puts a terminal in range at address (replacing one there). */
    public static BluetoothTerminal add(String address, boolean acceptsChannel7, boolean acceptsSpp) {
        BluetoothTerminal terminal = new BluetoothTerminal(address, acceptsChannel7, acceptsSpp);
        BY_ADDRESS.put(address, terminal);
        return terminal;
    }

    public static void clear() {
        BY_ADDRESS.clear();
    }

    /** @return {to host, from host} of a new connection */
    synchronized BytePipe[] connect(String method) throws IOException {
        boolean ok = method.equals("spp") ? acceptsSpp : acceptsChannel7 && method.equals("rfcomm7");
        attempts.add(new Attempt(method, System.currentTimeMillis(), ok));
        notifyAll();
        if (!ok) throw new IOException("Connection refused (" + method + ")");
        toHost = new BytePipe();
        fromHost = new BytePipe();
        return new BytePipe[]{toHost, fromHost};
    }

    public synchronized List<Attempt> attempts() {
        return new ArrayList<>(attempts);
    }

    /** Waits until there are n attempts; @return false on timeout */
    public synchronized boolean awaitAttempts(int n, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (attempts.size() < n) {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) return false;
            wait(wait);
        }
        return true;
    }

    public synchronized boolean isConnected() {
        return toHost != null;
    }

    /** The terminal sends bytes to the host. */
    public void send(byte[] bytes) throws IOException {
        BytePipe pipe;
        synchronized (this) {
            pipe = toHost;
        }
        if (pipe == null) throw new IOException("not connected");
        pipe.write(bytes, 0, bytes.length);
    }

    /** Reads what the host sent, up to max bytes within the timeout (empty: nothing came). */
    public byte[] receive(int max, long timeoutMillis) throws IOException {
        BytePipe pipe;
        synchronized (this) {
            pipe = fromHost;
        }
        if (pipe == null) throw new IOException("not connected");
        byte[] buffer = new byte[max];
        int n = pipe.read(buffer, 0, max, timeoutMillis);
        return java.util.Arrays.copyOf(buffer, Math.max(n, 0));
    }

    /** The terminal ends the connection (switched off, out of range). */
    public synchronized void drop() {
        if (toHost != null) toHost.closeWriter();
        if (fromHost != null) fromHost.close();
        toHost = null;
        fromHost = null;
    }
}
