package com.velneria.timapi.comm;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;

/**
 * The endpoint factories by connection kind: "socket" (TCP to the settings' IP and port), "pcl"
 * (the PCL bridge: over PclConnector on Android, over the native USB service on a desktop) and
 * "intent" (a TIM app on the same Android device, which this library does not reach).
 */
public final class CommEndpointFactories {

	/**
	 * Makes endpoints of one kind.
	 */
	public interface Factory {
		CommEndpoint createEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener);
	}

	/** The same test as BackendComm's, so both agree on the platform. */
	private static final boolean isAndroid = System.getProperty("java.vendor", "").toLowerCase().contains("android");

	private static final Factory SOCKET = new Factory() {
		@Override
		public CommEndpoint createEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
			return new SocketCommEndpoint(terminal, settings, listener);
		}
	};

	private static final Factory PCL = new Factory() {
		@Override
		public CommEndpoint createEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
			if (isAndroid)
				return new PclCommEndpoint(terminal, settings, listener);
			return new PclUsbCommEndpoint(terminal, settings, listener);
		}
	};

	private static final Factory INTENT = new Factory() {
		@Override
		public CommEndpoint createEndpoint(Terminal terminal, TerminalSettingsImmutable settings, CommListener listener) {
			throw new UnsupportedOperationException(
					"Connection mode INTENT needs a TIM app on this device, which this library cannot reach; use ON_FIX_IP or PCL");
		}
	};

	private CommEndpointFactories() {
	}

	/**
	 * @param name
	 *            "socket", "pcl" or "intent"
	 * @throws IllegalArgumentException
	 *             for any other name
	 */
	public static Factory getFactory(String name) {
		switch (name) {
		case "socket":
			return SOCKET;
		case "pcl":
			return PCL;
		case "intent":
			return INTENT;
		default:
			throw new IllegalArgumentException("Unknown endpoint factory: " + name);
		}
	}
}
