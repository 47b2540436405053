package com.velneria.timapi.comm;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.constants.ResultCode;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP client to the terminal at the settings' IP string and port. Each message travels as a
 * 4-byte big-endian length followed by that many bytes, in both directions (the SIXml framing).
 * One reader thread per link hands every complete message to the listener.
 */
public class SocketCommEndpoint implements CommEndpoint {
	public static final String CLASS_NAME = SocketCommEndpoint.class.getName();

	/** How long opening the TCP link may take, in ms. */
	static final int CONNECT_TIMEOUT = 10000;

	/** Upper bound of a received message's length; a larger length means the stream is out of step. */
	static final int MAX_MESSAGE_LENGTH = 16 * 1024 * 1024;

	protected Logger logger;
	private final TerminalSettingsImmutable settings;
	private final CommListener listener;
	private Link link = null;
	private boolean disposed = false;

	public SocketCommEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
		logger = Logger.getLogger(terminal.getLoggerName() + getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
		if (listener == null)
			throw new IllegalArgumentException("listener is null");
		this.settings = settings;
		this.listener = listener;
	}

	@Override
	public void dispose() {
		synchronized (this) {
			disposed = true;
		}
		disconnect();
	}

	@Override
	public void connect(boolean mandatory) throws IOException {
		final Link l;
		synchronized (this) {
			if (disposed)
				throw new IllegalStateException("Endpoint disposed");
			if (link != null)
				throw new IllegalStateException("Already connected or connecting");
			l = link = new Link();
		}
		if (mandatory) {
			try {
				l.open();
			} catch (IOException ex) {
				drop(l);
				throw ex;
			}
			l.connected();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						l.open();
					} catch (IOException ex) {
						logger.log(Level.WARNING, CLASS_NAME + ".connect " + settings.getConnectionIPString() + ":" + settings.getConnectionIPPort(), ex);
						// Told only when disconnect() did not cancel the attempt.
						if (drop(l))
							listener.connectionFailed(ResultCode.TIM_COMMUNICATION_FAILURE);
						return;
					}
					l.connected();
				}
			}, "SocketCommEndpoint-connect").start();
		}
	}

	@Override
	public void disconnect() {
		Link l;
		synchronized (this) {
			l = link;
			link = null;
		}
		if (l != null) {
			logger.info("Disconnecting from " + settings.getConnectionIPString() + ":" + settings.getConnectionIPPort());
			l.close();
		}
	}

	@Override
	public void sendMessage(int length, byte[] data) throws IOException {
		if (length < 0 || length > data.length)
			throw new IllegalArgumentException("length " + length + " outside message of " + data.length + " bytes");
		Link l;
		synchronized (this) {
			l = link;
		}
		if (l == null || l.out == null)
			throw new IOException("Not connected");
		synchronized (l) {
			l.out.writeInt(length);
			l.out.write(data, 0, length);
			l.out.flush();
		}
	}

	/** Clears the current link if it is l; @return whether it was (false: replaced or disconnected). */
	private synchronized boolean drop(Link l) {
		l.close();
		if (link != l)
			return false;
		link = null;
		return true;
	}

	/** One TCP connection and its reader thread. */
	private class Link implements Runnable {
		private final Socket socket = new Socket();
		private volatile DataOutputStream out;

		void open() throws IOException {
			logger.info("Connecting to " + settings.getConnectionIPString() + ":" + settings.getConnectionIPPort());
			socket.connect(new InetSocketAddress(settings.getConnectionIPString(), settings.getConnectionIPPort()), CONNECT_TIMEOUT);
			socket.setTcpNoDelay(true);
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		/** Starts reading, then tells the listener, unless the link was closed meanwhile. */
		void connected() {
			synchronized (SocketCommEndpoint.this) {
				if (link != this)
					return;
				new Thread(this, "SocketCommEndpoint-read").start();
			}
			listener.connected();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ex) {
				// closed anyway
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					int length;
					try {
						length = in.readInt();
					} catch (EOFException ex) {
						logger.info("Terminal closed the connection");
						break;
					}
					if (length < 0 || length > MAX_MESSAGE_LENGTH)
						throw new IOException("Invalid message length " + length);
					byte[] message = new byte[length];
					in.readFully(message);
					listener.messageReceived(message);
				}
			} catch (IOException ex) {
				if (!socket.isClosed())
					logger.log(Level.WARNING, CLASS_NAME + ".read", ex);
			}
			// A link closed by disconnect() is no longer current: the listener is not told.
			if (drop(this))
				listener.disconnected();
		}
	}
}
