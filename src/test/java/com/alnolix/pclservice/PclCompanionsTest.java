/*
 * Robolectric tests of companion selection, IP connect requests and network checks. The companion
 * test drives a Bluetooth adapter shadow and simulated USB attachments. It checks that an
 * activation written through one PclUtilities instance is read back by new instances over the same
 * pairing file. The connect-request tests bind a UDP socket on loopback port 65004 to play the
 * terminal and decode the datagrams that SendConnectIpTerminals sends; both tests use that port,
 * so each closes it before returning. The network checks swap the capabilities of the connectivity
 * shadow's active network.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.alnolix.host.PclHost;
import com.alnolix.host.UsbTerminal;
import com.alnolix.pclutilities.PclNativeLinker;
import com.alnolix.pclutilities.PclUtilities;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/** Companions, connect requests to IP terminals (native loading through PclNativeLinker), network checks. */
public class PclCompanionsTest extends PclHost {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test because the platform requires BLUETOOTH_CONNECT to read paired
        // devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Sets what the connectivity shadow reports. Null marks the default network inactive with no
     * active network info; any other value gives the active network fresh capabilities holding
     * only that transport.
     */
    private void network(Integer transport) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (transport == null) {
            shadowOf(cm).setDefaultNetworkActive(false);
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void companionsAreFilteredAndTheActivatedOneIsKept() {
        // With the adapter disabled, the test expects no companion set at all (null, not an empty
        // set) and an empty activated companion.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        PclUtilities util = new PclUtilities(app, app.getPackageName(), "pairing.txt");
        assertNull(util.GetPairedCompanions());
        assertEquals("", util.getActivatedCompanion());

        // Four bonded devices; with no authorized address yet, all four are listed.
        shadowOf(adapter).setEnabled(true);
        Set<android.bluetooth.BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String a : new String[]{"00:03:81:00:00:01", "54:E1:40:00:00:02", "54:E1:41:00:00:03", "11:22:33:44:55:66"}) {
            bonded.add(adapter.getRemoteDevice(a));
        }
        shadowOf(adapter).setBondedDevices(bonded);
        assertEquals(4, util.GetPairedCompanions().size());
        // A three-octet prefix and an ascending range are accepted, while a descending range and a
        // non-address are refused with false. From then on only matching devices remain:
        // 00:03:81:00:00:01 by prefix and 54:E1:40:00:00:02 by range. 54:E1:41:00:00:03 lies
        // outside the range and 11:22:33:44:55:66 matches nothing.
        assertTrue(util.AddAuthorizedBTAddr("00:03:81"));
        assertTrue(util.AddAuthorizedBTAddr("54:E1:40:00:00:00-54:E1:40:FF:FF:FF"));
        assertFalse(util.AddAuthorizedBTAddr("54:E1:41:00:00:00-54:E1:40:00:00:00"));
        assertFalse(util.AddAuthorizedBTAddr("zz"));
        // A TreeSet sorts the names, so the check does not depend on the order the companion set
        // iterates in.
        Set<String> names = new TreeSet<>();
        for (PclUtilities.BluetoothCompanion c : util.GetPairedCompanions()) names.add(c.getName());
        assertEquals("[00:03:81:00:00:01, 54:E1:40:00:00:02]", names.toString());

        // The activation is stored, so a second instance built on the same pairing file reads back
        // 00:03:81:00:00:01.
        PclUtilities.BluetoothCompanion first = util.GetPairedCompanions().iterator().next();
        assertTrue(first.activate());
        PclUtilities again = new PclUtilities(app, app.getPackageName(), "pairing.txt");
        assertEquals("00:03:81:00:00:01", again.getActivatedBluetoothAddress());
        // without a file name, the pairing file last activated in the package
        assertEquals("00:03:81:00:00:01", new PclUtilities(app, app.getPackageName(), null).getActivatedCompanion());

        // Two USB devices with different vendor ids are attached, and only one of them is listed
        // by getUsbDevices.
        UsbTerminal.attach(app, "/dev/bus/usb/001/004", 0x0B00, "S1", false);
        UsbTerminal.attach(app, "/dev/bus/usb/001/005", 0x0403, "S2", false);
        assertEquals(1, again.getUsbDevices().size());
        assertFalse(PclUtilities.isIngenicoUsbDevice(null));
        // Activating a USB companion makes it the activated one and clears the activated Bluetooth
        // address, which then reads null.
        again.new UsbCompanion(null, "LLT").activate();
        assertTrue(again.isActivatedCompanionUsb());
        assertTrue(again.getUsbCompanions().iterator().next().isActivated());
        assertNull(again.getActivatedBluetoothAddress());

        // The terminal is activated through again but read through util, the first instance. The
        // list prints each terminal as name, MAC and IP.
        again.new IpTerminal("iWL250_1_2", "aa:bb:cc:dd:ee:ff", "127.0.0.2").activate();
        assertEquals("[iWL250_1_2 aa:bb:cc:dd:ee:ff 127.0.0.2]", util.getIPTerminals().toString());
        assertEquals("127.0.0.2", util.getActivatedIpTerminal().getIp());
    }

    @Test
    public void networkChecksLookAtTheActiveNetwork() {
        // Each call replaces the active network's capabilities, so every check sees only the
        // transport set just before it.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(NetworkUtils.isConnected(app));
        assertTrue(NetworkUtils.isWifiConnected(app));
        assertFalse(NetworkUtils.isMobileConnected(app));
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(NetworkUtils.isMobileConnected(app));
        assertFalse(NetworkUtils.isWifiConnected(app));
        network(null);
        assertFalse(NetworkUtils.isConnected(app));
    }

    @Test
    public void ipTerminalIsAskedToConnectBackUntilConnected() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // The pclconnect native library is loaded before the request thread is built.
        PclNativeLinker.load(app, "pclconnect");
        PclUtilities util = new PclUtilities(app, app.getPackageName(), "ip.txt");
        try (DatagramSocket terminal = new DatagramSocket(65004, InetAddress.getLoopbackAddress())) {
            terminal.setSoTimeout(3000);
            SendConnectIpTerminals requests = new SendConnectIpTerminals(app, util, "POS-1", "127.0.0.1", "aa:bb:cc:dd:ee:0f", true);
            requests.start();
            byte[] buffer = new byte[200];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            terminal.receive(packet);
            byte[] request = Arrays.copyOf(buffer, packet.getLength());
            long ip = requests.getIPAddress();
            // The header is 0xA1, 0 and 24, where 24 counts the bytes after it (6 + 7 + 8 + 3).
            // Type-length-value fields follow: 1 with the four address bytes least significant
            // first, 2 with the five bytes of POS-1, 3 with the six MAC bytes, and 4 with the
            // single byte 1.
            byte[] expected = {(byte) 0xA1, 0, 24, 1, 4, (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24),
                    2, 5, 'P', 'O', 'S', '-', '1', 3, 6, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, 0x0f, 4, 1, 1};
            assertEquals(Arrays.toString(expected), Arrays.toString(request));
            terminal.receive(packet); // every 500 ms
            // Once connected, sending must stop. The 1200 ms sleep lets any request already under
            // way arrive and the 1 ms timeout drains those. A 1500 ms wait, three request periods,
            // must then see nothing.
            requests.setPclIsConnected(true);
            Thread.sleep(1200);
            terminal.setSoTimeout(1);
            try {
                while (true) terminal.receive(packet); // drop those sent before
            } catch (SocketTimeoutException drained) {
                terminal.setSoTimeout(1500);
            }
            try {
                terminal.receive(packet);
                throw new AssertionError("request sent while connected");
            } catch (SocketTimeoutException expectedTimeout) {
                // none while connected
            } finally {
                // Cancelled in finally so the sending thread stops even when a check fails, before
                // the socket and its port are released for the next test.
                requests.cancel();
            }
        }
    }

    @Test
    public void nonAsciiTerminalNameIsSentWhole() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        PclNativeLinker.load(app, "pclconnect");
        PclUtilities util = new PclUtilities(app, app.getPackageName(), "ip.txt");
        try (DatagramSocket terminal = new DatagramSocket(65004, InetAddress.getLoopbackAddress())) {
            terminal.setSoTimeout(3000);
            // É takes two bytes in UTF-8, so Caisse-Étage2 has 13 characters but 14 bytes. The
            // length byte read at buffer[10] must be 14 for the decode below to return the whole
            // name.
            SendConnectIpTerminals requests = new SendConnectIpTerminals(app, util, "Caisse-Étage2", "127.0.0.1", "aa:bb:cc:dd:ee:0f", false);
            requests.start();
            byte[] buffer = new byte[200];
            try {
                // Only the first request is needed, and cancel runs even if none arrives within 3
                // s.
                terminal.receive(new DatagramPacket(buffer, buffer.length));
            } finally {
                requests.cancel();
            }
            // the name field 0x02 follows the 3-byte header and the 6-byte address field
            assertEquals(2, buffer[9]);
            assertEquals("Caisse-Étage2", new String(buffer, 11, buffer[10], StandardCharsets.UTF_8));
        }
    }
}
