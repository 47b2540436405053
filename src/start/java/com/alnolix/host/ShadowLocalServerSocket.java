// Android host stand-in: LocalServerSocket (abstract-namespace local sockets) for Robolectric, which
// has none. Names live in this JVM; ShadowLocalSocket.connect reaches them.
package com.alnolix.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /**
     * Registry shared by every thread of this JVM, mapping each bound name to its server;
     * ShadowLocalSocket.connect looks names up here, and an entry stays until close removes it.
     */
    static final Map<String, ShadowLocalServerSocket> BOUND = new ConcurrentHashMap<>();

    /**
     * Server-side sockets queued by connect until accept takes them; the queue is unbounded, so
     * offer fails only once the server is closed.
     */
    private final LinkedBlockingQueue<LocalSocket> backlog = new LinkedBlockingQueue<>();
    private final FileDescriptor fd = new FileDescriptor();
    private String name;
    private volatile boolean closed = false;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        this.name = name;
        // putIfAbsent binds atomically: a second server built under a name that is still bound
        // throws, and the first keeps the name.
        if (BOUND.putIfAbsent(name, this) != null) throw new IOException("Address already in use: " + name);
    }

    boolean offer(LocalSocket peer) {
        return !closed && backlog.offer(peer);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        // Polls in 50 ms steps rather than blocking on take, so a close from another thread ends a
        // waiting accept within about 50 ms.
        while (true) {
            if (closed) throw new SocketException("Socket closed");
            try {
                LocalSocket socket = backlog.poll(50, TimeUnit.MILLISECONDS);
                if (socket != null) return socket;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an
                // InterruptedIOException.
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("accept interrupted");
            }
        }
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return new LocalSocketAddress(name);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        // The two-argument remove unbinds only if the name still maps to this instance, so closing
        // a stale server never unbinds a newer one of the same name.
        BOUND.remove(name, this);
        LocalSocket socket;
        while ((socket = backlog.poll()) != null) socket.close();
    }
}
