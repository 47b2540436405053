package com.velneria.timapi.comm;

import static com.alnolix.host.PclHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alnolix.host.BluetoothTerminal;
import com.alnolix.host.PclHost;
import com.alnolix.pclservice.PclService;
import com.velneria.timapi.PclConnector;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalAndroid;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.ResultCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The Bluetooth terminal on Android, through PclConnector and the PCL service's bridge. */
public class PclConnectorTest extends PclHost {
	private static final String ADDRESS = "00:03:81:12:34:56";
	private static final byte[] PING = "\u0001<Ping/>".getBytes(StandardCharsets.UTF_8);

	private Application app;
	private BluetoothAdapter adapter;
	private Terminal terminal;
	private final EventLog log = new EventLog();
	private volatile boolean running = true;

	@Before
	public void setUp() {
		// Android binds the declared service and calls its onBind with PclConnector's extras.
		System.setProperty("robolectric.bindRealServices", "true");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		TerminalAndroid.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		TerminalSettings settings = new TerminalSettings();
		settings.setConnectionMode(ConnectionMode.PCL);
		terminal = new Terminal(settings);
	}

	@After
	public void tearDown() {
		running = false;
		BluetoothTerminal.clear();
		System.clearProperty("robolectric.bindRealServices");
	}

	/** Runs what the main looper holds, such as the service's unbinding, which closes its bridge. */
	private static void idle() throws Exception {
		await(() -> true, 0);
	}

	/** Pairs the terminal and lets it answer what it receives. */
	private BluetoothTerminal pairEchoTerminal() {
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
		final BluetoothTerminal t = BluetoothTerminal.add(ADDRESS, true, true);
		Thread echo = new Thread(() -> {
			while (running) {
				try {
					byte[] got = t.isConnected() ? t.receive(8192, 100) : new byte[0];
					if (got.length > 0)
						t.send(got);
					else if (!t.isConnected())
						Thread.sleep(20);
				} catch (Exception ex) {
					// not connected: try again
				}
			}
		});
		echo.setDaemon(true);
		echo.start();
		return t;
	}

	@Test
	public void bluetoothTerminalIsReachedThroughTheBridge() throws Exception {
		pairEchoTerminal();
		PclCommEndpoint endpoint = new PclCommEndpoint(terminal, terminal.getSettings(), log);
		endpoint.connect(false);
		assertTrue(await(() -> log.events().contains("connected"), 10000));
		endpoint.sendMessage(PING.length, PING);
		assertTrue(await(() -> log.events().contains("message \u0001<Ping/>"), 10000));
		// disconnect keeps the bridge: connecting again needs no new binding
		endpoint.disconnect();
		endpoint.connect(false);
		assertTrue(await(() -> log.events().size() == 3, 10000));
		assertEquals("[connected, message \u0001<Ping/>, connected]", log.events().toString());
		endpoint.dispose();
		idle();

		// without a listener a failure is thrown
		PclConnector connector = new PclConnector(terminal);
		try {
			connector.sendMessage(PING.length, PING);
			fail("send before connect");
		} catch (TimPclCommException ex) {
			assertEquals(ResultCode.TIM_COMMUNICATION_FAILURE.ordinal(), ex.getCode());
		}
		connector.dispose();
		idle();
	}

	@Test
	public void errorsReachTheListenerOrAreThrown() throws Exception {
		// no companion: starting the bridge fails before any listener is set
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		try {
			new PclCommEndpoint(terminal, terminal.getSettings(), log).connect(false);
			fail("bridge without companion");
		} catch (TimPclCommException ex) {
			assertEquals("No PCL supporting devices paired", ex.getCause().getMessage());
		}

		// peer gone: the terminal drops its link, the listener is told once
		BluetoothTerminal t = pairEchoTerminal();
		PclCommEndpoint endpoint = new PclCommEndpoint(terminal, terminal.getSettings(), log);
		endpoint.connect(false);
		assertTrue(await(() -> log.events().contains("connected"), 10000));
		t.drop();
		assertTrue(await(() -> log.events().contains("disconnected"), 10000));
		// the link is gone: sending fails and the listener is told
		endpoint.sendMessage(PING.length, PING);
		assertEquals("[connected, disconnected, failed TIM_COMMUNICATION_FAILURE]", log.events().toString());
		endpoint.dispose();
		idle();

		// bridge refused: the link reports CONNECTED, but no bridge listens on its port
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, PclService.class));
		PclCommEndpoint refused = new PclCommEndpoint(terminal, terminal.getSettings(), log);
		refused.connect(false);
		app.sendBroadcast(new Intent(PclService.ACTION_STATE_CHANGED).setPackage(app.getPackageName())
				.putExtra(PclService.EXTRA_STATE, PclService.STATE_CONNECTED));
		assertTrue(await(() -> log.events().size() == 4, 10000));
		assertEquals("failed TIM_COMMUNICATION_FAILURE", log.events().get(3));
		refused.dispose();
		idle();
	}

	@Test
	public void connectAfterAFailedBridgeRestartStartsTheBridgeAgain() throws Exception {
		pairEchoTerminal();
		PclConnector connector = new PclConnector(terminal);
		connector.setEndpoint(null, log);
		connector.connect(false);
		assertTrue(await(() -> log.events().contains("connected"), 10000));
		// the bridge drops: it is torn down, the listener is told
		app.sendBroadcast(new Intent(PclService.ACTION_STATE_CHANGED).setPackage(app.getPackageName())
				.putExtra(PclService.EXTRA_STATE, PclService.STATE_DISCONNECTED));
		assertTrue(await(() -> log.events().contains("disconnected"), 10000));
		// Bluetooth off: restarting the bridge fails, the listener is told
		shadowOf(adapter).setEnabled(false);
		connector.connect(false);
		assertEquals("[connected, disconnected, failed TIM_COMMUNICATION_FAILURE]", log.events().toString());
		// Bluetooth on again: the next connect starts the bridge and reaches the terminal
		shadowOf(adapter).setEnabled(true);
		connector.connect(false);
		assertTrue(await(() -> log.events().size() == 4, 10000));
		assertEquals("connected", log.events().get(3));
		connector.dispose();
		idle();
	}
}
