/*
 * Runs two queue threads and an IpThread alongside a link driver. manageConnectedSocket starts
 * them so buffers put into IpTxQueue reach the IpThread and buffers put into IpRxQueue come back
 * to this object's write. manageDisconnectedSocket cancels them in the order Tx, IP, Rx and waits
 * for each to end. A handler lets another thread request close through MSG_CLOSE_IP.
 */
package com.alnolix.pclservice;

import android.os.Handler;
import android.os.Message;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;

// Base class for drivers that bridge a communication link with the IP thread
// through Tx/Rx queues.
public abstract class ComDriverThread extends ComThread implements IpQueueThread.SendBufferInterface {

    BlockingQueue<byte[]> IpTxQueue;
    BlockingQueue<byte[]> IpRxQueue;

    CountDownLatch mLatch;
    IpThread mIpThread = null;

    IpQueueThread mIpTxThread = null;
    IpQueueThread mIpRxThread = null;
    protected BluetoothService bluetoothService;

    ComDriverThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        // Fair SynchronousQueues hold nothing: each put waits until the matching queue thread
        // takes the buffer, and waiting threads are served in arrival order.
        IpTxQueue = new SynchronousQueue<byte[]>(true);
        IpRxQueue = new SynchronousQueue<byte[]>(true);

    }
    public abstract void close();

    protected void manageConnectedSocket() throws InterruptedException {

         // A new latch is made for each session; await below returns once three countDowns have
         // happened, and each IpQueueThread makes one as its run begins.
         mLatch = new CountDownLatch(3);
         PclLog.d(TAG, "%s: manageConnectedSocket start threads", getClass().getSimpleName());

         mIpRxThread = new IpQueueThread(IpRxQueue,this, mLatch);
         mIpRxThread.start();

         // Started before the Tx queue thread because that thread is built with mIpThread as its
         // write target.
         mIpThread = new IpThread(this);
         mIpThread.start();

         mIpTxThread = new IpQueueThread(IpTxQueue,mIpThread, mLatch);
         mIpTxThread.start();

        mLatch.await();
         PclLog.d(TAG, "%s: manageConnectedSocket Threads running", getClass().getSimpleName());
    }

    protected static final int MSG_CLOSE_IP = 0x1338;

    /**
     * A Handler built without a Looper is bound to the Looper of the thread that constructs this
     * object, so close runs there rather than on the driver thread.
     */
    protected Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
              if(msg.what == MSG_CLOSE_IP) {
                  ComDriverThread.this.close();
           }
             super.handleMessage(msg);
        }
    };

    protected void manageDisconnectedSocket() {
        PclLog.d(TAG, "%s: manageDisconnectedSocket stop threads", getClass().getSimpleName());

         // Stop the Tx thread
         if ((mIpTxThread != null) && mIpTxThread.isAlive()) {
             PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpTxThread", getClass().getSimpleName());
             mIpTxThread.cancel();
             // Polls every 10 ms until the thread ends; if this thread is interrupted the flag is
             // restored and waiting stops, and the later threads are still cancelled but not
             // waited for.
             while (!isInterrupted() && mIpTxThread.isAlive()) {
                 try {
                     sleep(10);
                 } catch (InterruptedException e) {
                     interrupt();
                     break;
                 }
             }
         }
         if ((mIpThread != null) && mIpThread.isAlive()) {
             PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpThread", getClass().getSimpleName());
             mIpThread.cancel();
             while (!isInterrupted() && mIpThread.isAlive()) {
                 try {
                     sleep(10);
                 } catch (InterruptedException e) {
                     interrupt();
                     break;
                 }
             }
         }

         //Termination Rx thread
         if ((mIpRxThread != null) && mIpRxThread.isAlive()) {
             PclLog.d(TAG, "%s: manageDisconnectedSocket stop IpRxThread", getClass().getSimpleName());
             mIpRxThread.cancel();
             while (!isInterrupted() && mIpRxThread.isAlive()) {
                 try {
                     sleep(10);
                 } catch (InterruptedException e) {
                     interrupt();
                     break;
                 }
             }
         }
         PclLog.d(TAG, "%s: manageDisconnectedSocket threads stopped", getClass().getSimpleName());
     }
}
