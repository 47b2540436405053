/*
 * Runs a server on an Android local socket that serves one client at a time and copies each chunk
 * read from it into mComDriverThread.IpRxQueue. Bytes for the client go out through write, which
 * holds the same lock as closeIpStreams. When the client's stream ends or fails, the streams and
 * socket are closed, MSG_CLOSE_IP is dispatched to mComDriverThread.mUpdateHandler, and the loop
 * goes back to accept(). cancel closes both sockets, and the finally block in run releases
 * everything and reports MSG_CLOSE_IP again on every exit.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Message;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class IpThread extends ComThread implements IpQueueThread.SendBufferInterface
{
	private final ComDriverThread mComDriverThread;
	
	/**
	 * These locks are static, so every IpThread instance shares them even though the streams and
	 * sockets they guard belong to each instance.
	 */
	private static final Object mIpOutStreamLock = new Object();
	private static final Object mIpInStreamLock = new Object();
	private static final Object mIpSocketLock = new Object();
	private static final Object mIpServerSocketLock = new Object();
		
	private OutputStream mmIpOutStream;
	private InputStream mmIpInStream;
	private LocalSocket mmIpSocket;
	private LocalServerSocket mmIpServerSocket;
	
	private AtomicBoolean mStopping = new AtomicBoolean(false);
	/**
	 * False only while run is inside accept(); cancel reads it to decide whether to call
	 * interrupt().
	 */
	private AtomicBoolean mCanInterrupt = new AtomicBoolean(true);
	private AtomicBoolean mIdle = new AtomicBoolean(false);
	
	public IpThread(ComDriverThread comDriverThread)
	{
		this.mComDriverThread = comDriverThread;
		mmIpServerSocket = null;
		mmIpSocket = null;
		mmIpInStream = null;
		mmIpOutStream = null;
	}
	
	@Override
	public void run()
	{
		PclLog.d(TAG, "IpThread: Started");
		
		try
		{
			String SOCKET_SERVER_ADDR = "127.0.0.1.5184";
			
			// The string is used as the name of an Android local socket, not parsed as a host and
			// port.
			mmIpServerSocket = new LocalServerSocket(SOCKET_SERVER_ADDR);
			mComDriverThread.mLatch.countDown();
			
			while(checkInterruption(new InterruptedException()) == false)
			{				
				// A fresh 8192-byte buffer is made on each pass, and read fills at most that many
				// bytes per call.
				byte[] buffer = new byte[4096*2];
				
				// Socket is null and the LocalServerSocket has not been shut down.
				// Wait for a connection.
				if(mmIpSocket == null && mmIpServerSocket != null)
				{
					// During this wait if the PCL goes back to IDLE state,
					// it requires a specific signal to make the thread waiting here step out.
					// We use the interruption system for it.
					checkIdle(new InterruptedException());
		            try
					{
						mCanInterrupt.set(false);
						PclLog.d(TAG, "IpThread: Calling accept...");
						mmIpSocket = mmIpServerSocket.accept();
						mCanInterrupt.set(true);
					}
					catch (IOException e)
					{
						PclLog.i(TAG, e);
						// A SocketException, or idle state reported by checkIdle, ends run through
						// the finally block. Any other error waits one second, leaves mmIpSocket
						// null and reaches the accept failed log below.
						if (e instanceof SocketException || checkIdle(new InterruptedException()))
						{
							return;
						}
						this.sleep(1000);
					}

					synchronized (mIpSocketLock)
					{
						// Only a client of this app (its own uid, as PclService's link) is served.
						// Any other is closed, and the loop goes back to accept().
						try
						{
							if (mmIpSocket != null && mmIpSocket.getPeerCredentials().getUid() != Process.myUid()) closeLocalSocket();
						}
						catch (IOException e)
						{
							// A client whose peer credentials can't be read is rejected too.
							closeLocalSocket();
						}
						if (mmIpSocket != null)
						{
			    			PclLog.d(TAG, "IpThread: Connection accepted");
							try
							{
								mmIpInStream = mmIpSocket.getInputStream();
								mmIpOutStream = mmIpSocket.getOutputStream();
							}
							catch (IOException e)
							{
								PclLog.w(TAG, e);
							}
						}
						else
						{
							PclLog.d(TAG, "IpThread: accept failed");
						}
					}
				}

				// We have an input stream
				if (mmIpInStream != null && checkInterruption(new InterruptedException()) == false)
				{
					try
					{
						int lengthRead = mmIpInStream.read(buffer);
						if (lengthRead != -1 && checkInterruption(new InterruptedException()) == false)
						{
							// Trims the chunk to the bytes actually read, so a read of 37 bytes
							// queues a 37-byte array that no later pass overwrites.
							byte[] data = Arrays.copyOf(buffer, lengthRead);
							mComDriverThread.IpRxQueue.put(data);
						}
						else
						{
			    			PclLog.d(TAG, "IpThread: End of stream");
			    			// closeIpStreams also closes and clears mmIpSocket, so the next pass
			    			// goes back to accept().
			    			closeIpStreams();
				    		Message msg = mComDriverThread.mUpdateHandler.obtainMessage(ComDriverThread.MSG_CLOSE_IP);
				    		// dispatchMessage calls the handler directly on this thread, so the
				    		// close is handled before the loop continues.
				    		mComDriverThread.mUpdateHandler.dispatchMessage(msg);
						}
					}
					catch (IOException e)
					{
			    		PclLog.d(TAG, e);
		    			closeIpStreams();
			    		Message msg = mComDriverThread.mUpdateHandler.obtainMessage(ComDriverThread.MSG_CLOSE_IP);
			    		mComDriverThread.mUpdateHandler.dispatchMessage(msg);
						continue;
					}
				}
			}		
		}
		catch (InterruptedException e)
		{
			PclLog.i(TAG, e);
			return;
		}
		catch (IOException e)
		{
			// Only the LocalServerSocket constructor can throw to here, because every other
			// IOException is caught inside the loop. The latch is still counted down, so a failed
			// start releases it just as a successful one does.
			PclLog.w(TAG, "IpThread: new ServerSocket failed");
			mComDriverThread.mLatch.countDown();
		}
		finally
		{
			// Runs on every exit, including a failed start, so MSG_CLOSE_IP is always reported and both
			// sockets are released.
			closeIpStreams();
			Message msg = mComDriverThread.mUpdateHandler.obtainMessage(ComDriverThread.MSG_CLOSE_IP);
    		mComDriverThread.mUpdateHandler.dispatchMessage(msg);
    		closeLocalSocket();
    		closeServerSocket();
    		PclLog.d(TAG, "IpThread: Ended");
		}
		
	}
	   
	@Override
	public void write(byte[] buffer) throws InterruptedException
	{
	   	// Holding the lock that closeIpStreams also takes keeps the output stream from being
	   	// closed and nulled during a write. With no client connected the bytes are dropped, and a
	   	// write error is only logged.
	   	synchronized (mIpOutStreamLock)
		{
	   		if (mmIpOutStream != null && checkInterruption(new InterruptedException()) == false)
	   		{
	   			try
	   			{
	   				mmIpOutStream.write(buffer);
					mmIpOutStream.flush();
	   			}
	   			catch (IOException e)
	   			{
	   				PclLog.d(TAG, "IpThread: write IOException");
				}
	   		}
		}
    }
	
	@Override
	void cancel()
	{
		// Both sockets are closed so that a blocked accept() or read() returns. interrupt() is
		// skipped while accept() is in progress.
		super.cancel();
    	closeLocalSocket();
    	closeServerSocket();
		if (mCanInterrupt.get() == true) this.interrupt();
	}
	
	/**
	 * Each stream is closed and cleared under its own lock, then the socket. A close error is
	 * logged, and the field is still cleared.
	 */
	private void closeIpStreams()
	{
		PclLog.d(TAG, "IpThread: closeIpStreams");
		synchronized (mIpInStreamLock)
		{
	        if (mmIpInStream != null) {
	            try  {
	                mmIpInStream.close();
	            } catch (IOException e) {
	                PclLog.w(TAG, e);
	            }
	            mmIpInStream = null;
	        }
		}
		synchronized (mIpOutStreamLock)
		{
	        if (mmIpOutStream != null) {
	            try  {
	                mmIpOutStream.close();
	            } catch (IOException e) {
	                PclLog.w(TAG, e);
	            }
	            mmIpOutStream = null;
	        }
		}
        closeLocalSocket();
	}

	private void closeLocalSocket()
	{
		synchronized (mIpSocketLock)
		{
			if(mmIpSocket != null)
			{
				try
				{
					PclLog.d(TAG, "IpThread: shutdownOutput");
					mmIpSocket.shutdownOutput();
					PclLog.d(TAG, "IpThread: shutdownInput");
					mmIpSocket.shutdownInput();
					PclLog.d(TAG, "IpThread: close socket");
					// If a shutdown step throws, the remaining steps are skipped, but mmIpSocket
					// is still cleared below.
					mmIpSocket.close();
				}
				catch (IOException e)
				{
					PclLog.w(TAG, e);
				}
				mmIpSocket = null;
			}
		}
	}

	private void closeServerSocket()
	{
		synchronized (mIpServerSocketLock)
		{
			if(mmIpServerSocket != null)
			{
				try
				{
					PclLog.d(TAG, "IpThread: close server socket");
					// The listening descriptor is shut down before close so that a thread blocked
					// in accept() on it is released.
					shutdownServerSocket();
					mmIpServerSocket.close();
				}
				catch (IOException e)
				{
					PclLog.w(TAG, e);
				}
			}
		}
	}

	private void shutdownServerSocket()
	{
		// Any exception, including an ErrnoException from Os.shutdown, is only logged, so the
		// close that follows still runs.
		try
		{
			PclLog.d(TAG, "IpThread: shutdownServerSocket");
	        Os.shutdown(mmIpServerSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
		}
        catch(Exception e)
        {
        	PclLog.i(TAG, e);
        }
	}
	
}
