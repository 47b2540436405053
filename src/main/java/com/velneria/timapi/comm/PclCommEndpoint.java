package com.velneria.timapi.comm;

import com.velneria.timapi.PclConnector;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Android endpoint of a PCL terminal paired over Bluetooth: a PclConnector brings up the PCL
 * service's bridge and relays the link's events to this endpoint's listener. The connector is
 * made on the first connect (which starts the bridge); disconnect keeps the bridge, dispose ends it.
 */
public class PclCommEndpoint implements CommEndpoint {
	protected Logger logger;
	private final Terminal terminal;
	private final CommListener listener;
	private PclConnector connector = null;

	public PclCommEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
		logger = Logger.getLogger(terminal.getLoggerName() + getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
		if (listener == null)
			throw new IllegalArgumentException("listener is null");
		this.terminal = terminal;
		this.listener = listener;
	}

	/**
	 * @throws TimPclCommException
	 *             when the bridge cannot be started (Bluetooth off, no companion paired)
	 */
	@Override
	public void connect(boolean mandatory) throws IOException {
		PclConnector c;
		synchronized (this) {
			if (connector == null)
				connector = new PclConnector(terminal);
			c = connector;
		}
		c.setEndpoint(this, listener);
		c.connect(mandatory);
	}

	/**
	 * Closes the server link; the bridge stays. PclConnector also calls this when the link is lost.
	 */
	@Override
	public void disconnect() {
		PclConnector c;
		synchronized (this) {
			c = connector;
		}
		if (c != null)
			c.disconnect();
	}

	@Override
	public void sendMessage(int length, byte[] data) throws IOException {
		PclConnector c;
		synchronized (this) {
			c = connector;
		}
		if (c == null)
			throw new IOException("Not connected");
		c.sendMessage(length, data);
	}

	@Override
	public void dispose() {
		PclConnector c;
		synchronized (this) {
			c = connector;
			connector = null;
		}
		if (c != null) {
			c.clearEndpoint();
			c.dispose();
		}
	}
}
