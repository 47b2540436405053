/*
 * Drives PclService under Robolectric against simulated Bluetooth, USB and IP terminals and checks
 * that terminal bytes reach TCP bridge clients and that state changes are broadcast. Each test
 * activates a companion through PclUtilities and binds the service with the same pairing file
 * name. It then registers any bridge port, calls connectPcl and waits on the broadcast states
 * collected by the receiver from setUp. The states list is filled on the receiver's thread and
 * read by await conditions on other threads, so it is synchronized. tearDown unbinds and destroys
 * the service and clears the simulated Bluetooth terminals so no test sees another's state.
 */
package com.alnolix.pclservice;

import static com.alnolix.host.PclHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import com.alnolix.host.BluetoothTerminal;
import com.alnolix.host.IpTerminal;
import com.alnolix.host.PclHost;
import com.alnolix.host.UsbTerminal;
import com.alnolix.pclutilities.PclUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** The Bluetooth, USB and IP terminal relays behind PclService's link and bridges. */
public class PclServiceTest extends PclHost {
    private static final String ADDRESS = "00:03:81:12:34:56";
    private Application app;
    /**
     * Holds every state extra of PclService.ACTION_STATE_CHANGED in arrival order; it is never
     * cleared within a test, so ordering checks use indexOf and lastIndexOf.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    private ServiceController<PclService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any Bluetooth call so the adapter and device calls made by pairTerminal
        // and the service hold the connect permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app, which
        // is where the service sends its state changes.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(PclService.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // controller is still null only if a test failed before bind.
        if (controller != null) controller.unbind().destroy();
        BluetoothTerminal.clear();
    }

    /**
     * Builds the intent the service is started with: the app's package, the pairing file the
     * companion was activated in, IS_IP_TERMINAL (1 only in the IP test) and FOREGROUND. create()
     * then bind() run the service's lifecycle, and the controller is kept so tearDown can end it.
     */
    private PclService bind(String file, int ipTerminal) {
        Intent intent = new Intent(app, PclService.class).putExtra("PACKAGE_NAME", app.getPackageName())
                .putExtra("FILE_NAME", file).putExtra("IS_IP_TERMINAL", ipTerminal).putExtra("FOREGROUND", true);
        controller = Robolectric.buildService(PclService.class, intent).create().bind();
        return controller.get();
    }

    /**
     * Lets the OS choose an unused port and closes the socket at once, so the bridge can bind that
     * port a moment later; another process could still take it in between.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * A socket read may return fewer bytes than asked, so this loops. For example, n = 12 arriving
     * as 5 then 7 bytes takes two reads. On end of stream it stops and returns only what came, so
     * a short answer fails the comparison.
     */
    private static byte[] readFully(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) break;
            got += r;
        }
        return java.util.Arrays.copyOf(b, got);
    }

    /**
     * Enables the shadow adapter and makes the device at ADDRESS the only bonded one. It activates
     * that device as the companion in pairing_addr.txt, the file bind passes on, and registers a
     * simulated terminal at that address. channel7 and spp choose which of the two connect methods
     * the terminal accepts, as the attempt lists below show.
     */
    private BluetoothTerminal pairTerminal(boolean channel7, boolean spp) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PclUtilities util = new PclUtilities(app, app.getPackageName(), "pairing_addr.txt");
        assertTrue(util.GetPairedCompanions().iterator().next().activate());
        return BluetoothTerminal.add(ADDRESS, channel7, spp);
    }

    @Test
    public void bluetoothTerminalIsBridgedToTcpAndStateIsBroadcast() throws Exception {
        BluetoothTerminal terminal = pairTerminal(false, true);
        PclService service = bind("pairing_addr.txt", 0);
        int port = freePort();
        // 0 means a bridge was added on port; adding the same port again gives -2. The second
        // argument selects the bridge kind, which the USB test sets to 1.
        assertEquals(0, service.addDynamicBridge(port, 0));
        assertEquals(-2, service.addDynamicBridge(port, 0));
        service.setexchangeWaitTime1us(10000);
        service.connectPcl();
        assertTrue(await(() -> states.contains("CONNECTED"), 10000));
        // channel 7 refused, SPP taken and remembered
        assertEquals("[rfcomm7-, spp+]", terminal.attempts().toString());
        // ConnectMode 2 in the service's private preferences is the stored record that SPP worked,
        // which the reconnect later in this test uses.
        assertEquals(2, app.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).getInt("ConnectMode", 0));

        try (Socket client = new Socket("127.0.0.1", port)) {
            // 20000 bytes usually arrive in several parts, so parts are collected until the whole
            // request is in. Random(1) gives the same bytes on every run.
            byte[] request = new byte[20000];
            new Random(1).nextBytes(request);
            client.getOutputStream().write(request);
            java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
            while (got.size() < request.length) {
                byte[] part = terminal.receive(65536, 5000);
                assertTrue(part.length > 0);
                got.write(part);
            }
            assertArrayEquals(request, got.toByteArray());
            terminal.send("12 bytes ok!".getBytes());
            assertEquals("12 bytes ok!", new String(readFully(client.getInputStream(), 12)));

            // Dropping the link must broadcast DISCONNECTED and close the bridge's TCP client,
            // which read() reports as -1. With the timeout, a client left open throws instead of
            // blocking.
            terminal.drop();
            assertTrue(await(() -> states.contains("DISCONNECTED"), 10000));
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
        // the driver reconnects with the remembered method only
        assertTrue(terminal.awaitAttempts(3, 10000));
        assertEquals("spp+", terminal.attempts().get(2).toString());
        // A CONNECTED later than the first DISCONNECTED shows the link came back without another
        // connectPcl.
        assertTrue(await(() -> states.lastIndexOf("CONNECTED") > states.indexOf("DISCONNECTED"), 10000));
        service.disconnectPcl();
        // Only the last entry is checked because the earlier states stay in the list.
        assertTrue(await(() -> states.get(states.size() - 1).equals("DISCONNECTED"), 5000));
    }

    @Test
    public void failedConnectsBackOffOneTwoFourSeconds() throws Exception {
        BluetoothTerminal terminal = pairTerminal(false, false);
        PclService service = bind("pairing_addr.txt", 0);
        service.connectPcl();
        assertTrue(terminal.awaitAttempts(8, 15000));
        service.disconnectPcl();
        List<BluetoothTerminal.Attempt> a = terminal.attempts();
        // each pass: channel 7, 1 s, SPP, then the back-off before the next pass
        for (int pass = 0; pass < 3; pass++) {
            assertEquals("rfcomm7", a.get(2 * pass).method);
            // The back-off runs from a pass's SPP attempt to the next pass's channel 7 attempt and
            // must fall in [(1000 << p) - 50, (1000 << p) + 900) ms. That is 950 to 1899 ms for
            // pass 0, 1950 to 2899 ms for pass 1 and 3950 to 4899 ms for pass 2.
            long backOff = a.get(2 * pass + 2).time - a.get(2 * pass + 1).time;
            assertTrue(pass + ": " + backOff, backOff >= (1000L << pass) - 50 && backOff < (1000L << pass) + 900);
        }
    }

    @Test
    public void aCancelBeforeTheFirstConnectEndsTheDriverQuietly() throws Exception {
        BluetoothTerminal terminal = pairTerminal(false, true);
        PclService service = bind("pairing_addr.txt", 0);
        AtomicReference<BluetoothThread> driver = new AtomicReference<>();
        // cancel() has set stopping (its first step) while the driver reads the terminal's address
        service.mPclUtil = new PclUtilities(app, app.getPackageName(), "pairing_addr.txt") {
            @Override
            public String getActivatedBluetoothAddress() {
                driver.get().mStopping.set(true);
                return super.getActivatedBluetoothAddress();
            }
        };
        driver.set(new BluetoothThread(service));
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // An exception escaping run() on another thread would not fail the test by itself, so it
        // is captured and asserted null.
        driver.get().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        driver.get().start();
        // join returns after 5 s even if the thread still runs, hence the isAlive check.
        driver.get().join(5000);
        assertFalse(driver.get().isAlive());
        assertNull(crash.get());
        assertTrue(terminal.attempts().isEmpty());
    }

    @Test
    public void theLinkSocketServesOnlyThisAppsClients() throws Exception {
        PclService service = bind("pairing_addr.txt", 0);
        List<String> toTerminal = Collections.synchronizedList(new ArrayList<>());
        // write records what would go to the terminal and close does nothing, so
        // manageConnectedSocket can open the local link socket with no real device behind it.
        ComDriverThread driver = new ComDriverThread(service) {
            @Override
            public void close() {
            }

            @Override
            public void write(byte[] buffer) {
                toTerminal.add(new String(buffer));
            }
        };
        driver.manageConnectedSocket();
        try {
            // a client of another app (another uid) comes first
            int uid = Process.myUid();
            // The socket is created under uid + 1, and the real uid is restored before anything
            // else, so only this client carries a foreign uid.
            ShadowProcess.setUid(uid + 1);
            LocalSocket other = new LocalSocket();
            ShadowProcess.setUid(uid);
            other.connect(new LocalSocketAddress("127.0.0.1.5184"));
            try {
                other.getOutputStream().write("OTHER".getBytes());
            } catch (IOException closedByTheService) {
                // the service may have closed it already
            }
            LocalSocket own = new LocalSocket();
            own.connect(new LocalSocketAddress("127.0.0.1.5184"));
            own.getOutputStream().write("OWN".getBytes());
            assertTrue(await(() -> !toTerminal.isEmpty(), 5000));
            // If the other app's bytes had been forwarded they would come first in the list and
            // fail this equality.
            assertEquals("[OWN]", toTerminal.toString());
        } finally {
            // Run in finally so a failed assertion does not leave the link socket open for later
            // tests.
            driver.manageDisconnectedSocket();
        }
    }

    @Test
    public void usbTerminalIsBridgedUntilDetached() throws Exception {
        UsbTerminal other = UsbTerminal.attach(app, "/dev/bus/usb/001/003", 0x1234, "OTHER1", true);
        UsbTerminal terminal = UsbTerminal.attach(app, "/dev/bus/usb/001/002", 0x0B00, "12345678", true);
        PclUtilities util = new PclUtilities(app, app.getPackageName(), "usb_pairing.txt");
        // The OTHER1 device is attached as well and must not appear, so the list holds exactly one
        // companion.
        assertEquals(1, util.getUsbCompanions().size());
        PclUtilities.UsbCompanion companion = util.getUsbCompanions().iterator().next();
        assertEquals("12345678", companion.getName());
        companion.activate();
        PclService service = bind("usb_pairing.txt", 0);
        int port = freePort();
        assertEquals(0, service.addDynamicBridge(port, 1));
        service.connectPcl();
        assertTrue(await(() -> states.contains("CONNECTED"), 10000));
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.getOutputStream().write("PING".getBytes());
            assertEquals("PING", new String(terminal.receive(100, 5000)));
            terminal.send("PONG".getBytes());
            assertEquals("PONG", new String(readFully(client.getInputStream(), 4)));
            terminal.detach(app);
            assertTrue(await(() -> states.contains("DISCONNECTED"), 10000));
        }
        service.disconnectPcl();
        other.detach(app);
    }

    @Test
    public void ipTerminalCallsBackAndIsBridgedUntilItDrops() throws Exception {
        PclUtilities util = new PclUtilities(app, app.getPackageName(), "ip_pairing.txt");
        // util.new builds the PclUtilities inner IpTerminal, which needs that outer instance; it
        // is a different class from the imported IpTerminal simulator.
        assertTrue(util.new IpTerminal("POS-IP", "aa:bb:cc:dd:ee:01", "127.0.0.1").activate());
        IpTerminal terminal = IpTerminal.start("127.0.0.1", PclService.IP_TERMINAL_PORT);
        PclService service = bind("ip_pairing.txt", 1);
        int port = freePort();
        assertEquals(0, service.addDynamicBridge(port, 0));
        service.connectPcl();
        try (Socket client = new Socket()) {
            assertTrue(await(() -> states.contains("CONNECTED"), 10000));
            client.connect(new java.net.InetSocketAddress("127.0.0.1", port));
            client.getOutputStream().write("PING".getBytes());
            assertEquals("PING", new String(terminal.receive(100, 5000)));
            terminal.send("PONG".getBytes());
            assertEquals("PONG", new String(readFully(client.getInputStream(), 4)));
            // no requests while connected (one may still be on its way)
            Thread.sleep(600);
            int requests = terminal.requests();
            Thread.sleep(1100);
            assertEquals(requests, terminal.requests());

            terminal.drop();
            assertTrue(await(() -> states.contains("DISCONNECTED"), 10000));
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
            // the requests start again and the terminal calls back
            assertTrue(await(() -> terminal.requests() > requests && service.isConnected(), 10000));
        } finally {
            // close is in finally so the listening terminal is released even when an assertion
            // fails.
            terminal.close();
        }
    }
}
