/*
 * Moves byte buffers one at a time from a blocking queue to a SendBufferInterface on its own
 * thread, until it is cancelled, interrupted or receives an empty buffer. The latch is counted
 * down first so the starting thread knows this one is running.
 */
package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IpQueueThread extends ComThread {
    private BlockingQueue<byte[]> mIpQueue = null;
    /**
     * When null, buffers are taken from the queue and dropped without being written.
     */
    private SendBufferInterface mSendBufferInterface = null;

    private CountDownLatch mLatch = null;

    public IpQueueThread(BlockingQueue<byte[]> queue, SendBufferInterface sendBuffer,  CountDownLatch latch) {
        mIpQueue = queue;
        mSendBufferInterface = sendBuffer;
        mLatch = latch;
    }

    public void run() {
        PclLog.d(TAG, "IpQueueThread %d: Started", getId());
        // Counted down before the loop, so manageConnectedSocket stops waiting once the thread has
        // started, not once data flows.
        mLatch.countDown();
        byte[] buffer;

        try {
            PclLog.d(TAG, "IpQueueThread %d:  wait", getId());
            while (!checkInterruption(new InterruptedException())) {
                // Poll with a short timeout so stopping is checked regularly
                buffer = mIpQueue.poll(100, TimeUnit.MILLISECONDS);
                if (buffer != null) {
                    if (buffer.length == 0) { // an empty buffer ends the thread
                        break;
                    }
                    if (mSendBufferInterface != null) {
                        // write may block or throw InterruptedException; a throw ends this thread
                        // through the catch below.
                        mSendBufferInterface.write(buffer);
                    }
                }
            }
        } catch (InterruptedException e) {
            PclLog.d(TAG, String.format("IpQueueThread %d:  Interrupted", getId()));
        }
        PclLog.d(TAG, String.format("IpQueueThread %d:  Ended", getId()));
    }

    @Override
    protected void cancel() {
        super.cancel();
        // Ensure not waiting for timeout
        interrupt();
    }

    public interface SendBufferInterface {
        public void write(byte[] mmInBuffer) throws InterruptedException;
    }
}
