package com.velneria.timapi.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.backends.BackendComm;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.internal.TimSavedState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * On a desktop JVM: the USB terminal through the native PCL stand-ins, and a backend's channel by
 * connection mode. In this order, since the USB device, once activated, stays so for the JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesktopCommTest {
	/** The C library, to plug stand-in USB terminals in through the environment the stand-ins read. */
	interface LibC extends Library {
		int setenv(String name, String value, int overwrite);

		int unsetenv(String name);
	}

	private static final LibC libc = Native.load("c", LibC.class);
	private static final byte[] PING = "\u0001<Ping/>".getBytes(StandardCharsets.UTF_8);
	/** One terminal for the JVM, as the USB device stays activated once it is. */
	private static LoopbackTerminal device;

	@BeforeClass
	public static void startTerminal() throws IOException {
		device = new LoopbackTerminal();
	}

	@AfterClass
	public static void stopTerminal() throws IOException {
		device.close();
	}

	/** Backend of the library's caller: the listener's events go to a log. */
	static class TestBackend extends BackendComm {
		/** Made by the first event, which a restored backend gets while its constructor runs. */
		private EventLog log;

		TestBackend(Terminal terminal, TimSavedState state) {
			super(terminal, state);
		}

		synchronized EventLog log() {
			if (log == null)
				log = new EventLog();
			return log;
		}

		TimSavedState saved() {
			TimSavedState state = new TimSavedState("backend");
			updateSavedState(state);
			return state;
		}

		CommEndpoint endpoint() {
			return getCommEndpoint();
		}

		@Override
		public void connected() {
			log().connected();
		}

		@Override
		public void disconnected() {
			log().disconnected();
		}

		@Override
		public void connectionFailed(com.velneria.timapi.constants.ResultCode result) {
			log().connectionFailed(result);
		}

		@Override
		public void messageReceived(byte[] message) {
			log().messageReceived(message);
		}
	}

	private static Terminal terminal(ConnectionMode mode, int port) {
		TerminalSettings settings = new TerminalSettings();
		settings.setConnectionMode(mode);
		settings.setConnectionIPString("localhost");
		settings.setConnectionIPPort(port);
		return new Terminal(settings);
	}

	@Test
	public void first_usbTerminalIsReachedThroughTheNativeBridge() throws Exception {
		Terminal terminal = terminal(ConnectionMode.PCL, 0);
		EventLog log = new EventLog();
		libc.unsetenv("PCL_USB_DEVICES");
		try {
			new PclUsbCommEndpoint(terminal, terminal.getSettings(), log);
			fail("endpoint without device");
		} catch (RuntimeException ex) {
			assertEquals("No PCL device found", ex.getMessage());
		}

		libc.setenv("PCL_USB_DEVICES", "Stand-in terminal@" + device.getPort(), 1);
		PclUsbCommEndpoint endpoint = new PclUsbCommEndpoint(terminal, terminal.getSettings(), log);
		endpoint.connect(false);
		assertTrue(log.waitFor("connected"));
		endpoint.sendMessage(PING.length, PING);
		assertTrue(log.waitFor("message \u0001<Ping/>"));
		endpoint.disconnect();
		endpoint.dispose();
		assertEquals(Arrays.asList("connected", "message \u0001<Ping/>"), log.events());
	}

	@Test
	public void then_backendOpensAndClosesItsChannelByMode() throws Exception {
		// socket: made on connect, disposed on disconnect; the saved flag follows
		TestBackend socket = new TestBackend(terminal(ConnectionMode.ON_FIX_IP, device.getPort()), null);
		assertFalse(socket.saved().getBoolean("commEndpoint"));
		socket.commConnect();
		assertTrue(socket.log().waitFor("connected"));
		assertTrue(socket.endpoint() instanceof SocketCommEndpoint);
		socket.endpoint().sendMessage(PING.length, PING);
		assertTrue(socket.log().waitFor("message \u0001<Ping/>"));
		TimSavedState connected = socket.saved();
		assertTrue(connected.getBoolean("commEndpoint"));
		try {
			socket.commConnect();
			fail("second connect");
		} catch (IllegalStateException ex) {
			assertEquals("Already connected to terminal", ex.getMessage());
		}
		socket.commDisconnect();
		assertNull(socket.endpoint());
		assertFalse(socket.saved().getBoolean("commEndpoint"));
		// restored from the state saved while connected, a socket backend connects again
		TestBackend restored = new TestBackend(terminal(ConnectionMode.ON_FIX_IP, device.getPort()), connected);
		assertTrue(restored.log().waitFor("connected"));
		assertTrue(restored.endpoint() instanceof SocketCommEndpoint);
		restored.dispose();

		// intent: no endpoint in this library
		try {
			new TestBackend(terminal(ConnectionMode.INTENT, 0), null).commConnect();
			fail("intent endpoint");
		} catch (UnsupportedOperationException ex) {
			assertTrue(ex.getMessage().contains("INTENT"));
		}

		// pcl on a desktop: the USB endpoint exists up front, and a saved connected flag reconnects it
		libc.setenv("PCL_USB_DEVICES", "Stand-in terminal@" + device.getPort(), 1);
		TimSavedState state = new TimSavedState("backend");
		state.addBoolean("commEndpoint", true);
		TestBackend pcl = new TestBackend(terminal(ConnectionMode.PCL, 0), state);
		assertTrue(pcl.endpoint() instanceof PclUsbCommEndpoint);
		assertTrue(pcl.log().waitFor("connected"));
		pcl.endpoint().sendMessage(PING.length, PING);
		assertTrue(pcl.log().waitFor("message \u0001<Ping/>"));
		CommEndpoint usb = pcl.endpoint();
		pcl.commDisconnect();
		assertFalse(pcl.saved().getBoolean("commEndpoint"));
		pcl.dispose();
		usb.dispose();
	}
}
