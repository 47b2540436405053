// Part of the Android host stand-in (local, Bluetooth and USB sockets under Robolectric): one
// direction of a socket, a blocking byte queue.
package com.alnolix.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BytePipe {
    private byte[] data = new byte[4096];
    private int head = 0;
    private int count = 0;
    private boolean writerClosed = false;
    private boolean readerShut = false;
    private boolean closed = false;

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed || writerClosed) throw new IOException("Broken pipe");
        if (readerShut) return;
        if (count + len > data.length) {
            byte[] bigger = new byte[Math.max(data.length * 2, count + len)];
            for (int i = 0; i < count; i++) bigger[i] = data[(head + i) % data.length];
            data = bigger;
            head = 0;
        }
        for (int i = 0; i < len; i++) data[(head + count + i) % data.length] = b[off + i];
        count += len;
        notifyAll();
    }

    /**
     * Like a socket read: blocks (not interruptibly) until data, end of stream (-1) or, with a
     * timeout above 0, the timeout (0). Throws once the pipe is closed.
     */
    public synchronized int read(byte[] b, int off, int len, long timeoutMillis) throws IOException {
        long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
        boolean interrupted = false;
        try {
            while (count == 0) {
                if (closed) throw new IOException("Socket closed");
                if (writerClosed || readerShut) return -1;
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) return 0;
                try {
                    wait(Math.min(wait, 1000));
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (closed) throw new IOException("Socket closed");
            int n = Math.min(len, count);
            for (int i = 0; i < n; i++) b[off + i] = data[(head + i) % data.length];
            head = (head + n) % data.length;
            count -= n;
            return n;
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /** The writer is done: the reader gets what is left, then end of stream. */
    public synchronized void closeWriter() {
        writerClosed = true;
        notifyAll();
    }

    /** The reader is done: reads give end of stream, writes are dropped. */
    public synchronized void shutdownReader() {
        readerShut = true;
        notifyAll();
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public InputStream input() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return BytePipe.this.read(b, off, len, 0);
            }

            @Override
            public void close() {
                BytePipe.this.close();
            }
        };
    }

    public OutputStream output() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                BytePipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                closeWriter();
            }
        };
    }
}
