// Android host stand-in: LocalSocket for Robolectric, which has none: connects to a
// ShadowLocalServerSocket of this JVM by name, over two BytePipes. getPeerCredentials gives the uid
// (Process.myUid()) under which the peer's socket was made.
package com.alnolix.host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * The pipe this side reads from; null until connected, and isConnected and getPeerCredentials
     * test it.
     */
    private BytePipe in;
    private BytePipe out;
    private volatile boolean closed = false;
    /**
     * Taken when the socket object is made; connect hands it to the other side as that side's peer
     * uid.
     */
    private final int uid = Process.myUid();
    private int peerUid;

    void attach(BytePipe in, BytePipe out, int peerUid) {
        this.in = in;
        this.out = out;
        this.peerUid = peerUid;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // A socket connects at most once, whether it connected itself or was attached as a server
        // side.
        if (in != null) throw new IOException("already connected");
        ShadowLocalServerSocket server = ShadowLocalServerSocket.BOUND.get(endpoint.getName());
        if (server == null) throw new IOException("Connection refused: " + endpoint.getName());
        // toServer carries client-to-server bytes and toClient the reverse; the server side reads
        // toServer and this side reads toClient.
        BytePipe toServer = new BytePipe();
        BytePipe toClient = new BytePipe();
        LocalSocket peer = new LocalSocket();
        ShadowLocalSocket serverSide = Shadow.extract(peer);
        serverSide.attach(toServer, toClient, uid);
        // If the server closed meanwhile, this socket stays unattached and throws; the server-side
        // socket just built is dropped.
        if (!server.offer(peer)) throw new IOException("Connection refused: " + endpoint.getName());
        attach(toClient, toServer, serverSide.uid);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        // The timeout is ignored because connect never blocks: it fails at once or succeeds at
        // once.
        connect(endpoint);
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        if (in == null) throw new IOException("not connected");
        // The pid is this process's own; uid and gid are both the peer's captured uid.
        return new Credentials(Process.myPid(), peerUid, peerUid);
    }

    @Implementation
    protected boolean isConnected() {
        // After close this is false, though the pipes stay set.
        return in != null && !closed;
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (in == null || closed) throw new IOException("not connected");
        // Each call wraps the same pipe in a new stream; its reads block with no timeout, and
        // closing it closes the pipe.
        return in.input();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (out == null || closed) throw new IOException("not connected");
        return out.output();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        // Later reads on this side give end of stream, and what the peer writes is dropped.
        if (in != null) in.shutdownReader();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        // The peer reads what is left, then end of stream.
        if (out != null) out.closeWriter();
    }

    @Implementation
    protected void close() throws IOException {
        // This side's reads then throw, peer writes to it fail with a broken pipe, and the peer
        // reads the rest of this side's output before end of stream.
        closed = true;
        if (in != null) in.close();
        if (out != null) out.closeWriter();
    }
}
