/*
 * Runs a line-based command script against the terminal objects of PclHost, exercising the PCL
 * library's Bluetooth, USB and IP connection paths, its socket bridge and its file sharing under
 * Robolectric. main passes the arguments in a system property and starts Run through JUnit;
 * Run.run prepares the application, receivers and a USB error listener, then dispatches each input
 * line to command or fileSharing. Commands share state across lines (terminal objects, the bound
 * PclService, the bridge client socket, broadcast states, a one-slot result box), so order
 * matters: usb before grant, connect before send, reply, drop and disconnect.
 */
package com.alnolix.example;

import static com.alnolix.host.PclHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnolix.host.BluetoothTerminal;
import com.alnolix.host.IpTerminal;
import com.alnolix.host.PclHost;
import com.alnolix.host.UsbTerminal;
import com.alnolix.pclservice.PCLFileSharing;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TeliumFile;
import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.UsbError;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Example of the PCL library: runs commands (the arguments, ';' between commands, or the lines of
 * the file START_INPUT names or of standard input, up to "quit") against stand-in terminals.
 * "help" lists them.
 */
public class PclExample {
    /**
     * Printed by help; the ipterm line takes PclService.IP_TERMINAL_PORT when the class loads.
     */
    static final String HELP = String.join("\n",
            "bt <address> [spp|channel7|both]  a paired Bluetooth terminal in range; activates it (range <prefix|a-b> first to authorise)",
            "range <prefix|low-high>           authorised Bluetooth address range",
            "usb <serial> [nopermission]       plug a USB terminal and activate it",
            "open / grant                      open the USB terminal as the app (a USB error goes to the listener) / give it permission",
            "ipterm <name> <mac> <ip>          an IP terminal on <ip> (UDP 65004) that calls back on port " + PclService.IP_TERMINAL_PORT + "; activates it",
            "connect <port>                    bind PclService, bridge 127.0.0.1:<port> to the terminal, connect",
            "send <text> / reply <text>        bridge client -> terminal / terminal -> bridge client",
            "drop / disconnect                 terminal ends the link / the app disconnects it",
            "ipterminal <name> <mac> <ip>      ask an IP terminal (listening on <ip> UDP 65004) to connect back",
            "fs start <port> | stop | shutdown | state | upload <file> <dir> | list <dir> | download <path> <dir>",
            "   | delete <path> | deletepackage <path> | commit | offline | suspend | restart | cancel | update <port>",
            "terminal <dir>                    folder that plays the terminal's file system",
            "ip                                this device's addresses",
            "log <dir>                         log to files in <dir>",
            "logcat <file>                     record the device log (logcat) into <file> from the next entry on",
            "quit");

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // Spaces join the arguments and each ';' becomes a line break, so "range 00:11 ; usb
            // SN1" becomes the lines "range 00:11 " and " usb SN1", which run() trims; a property
            // carries it because JUnit creates Run itself.
            System.setProperty("pcl.example.script", String.join(" ", args).replace(";", "\n"));
        }
        // Without this flag run() returns at once, so a plain test scan that finds Run does
        // nothing.
        System.setProperty("pcl.example.main", "true");
        Result result = JUnitCore.runClasses(Run.class);
        // Failures come from setup, input reading or cleanup, since errors inside a command are
        // caught and printed.
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The commands, run under Robolectric with the host stand-ins. */
    public static class Run extends PclHost {
        private Application app;
        /**
         * util() re-adds every entry to each new PclUtilities, so a range must be given before the
         * bt command it should cover.
         */
        private final List<String> ranges = new ArrayList<>();
        /**
         * Synchronized because receivers append while await polls it; commands note its size
         * before acting and look only at later entries.
         */
        private final List<String> states = Collections.synchronizedList(new ArrayList<>());
        /**
         * One-slot box: file-sharing callbacks set it and next() takes and clears it; a second
         * result set before next() replaces the first.
         */
        private final AtomicReference<Object> result = new AtomicReference<>();
        private BluetoothTerminal btTerminal;
        private UsbTerminal usbTerminal;
        /**
         * When set, send, reply and drop use it ahead of Bluetooth and USB; bt, usb and ipterm
         * close it first.
         */
        private IpTerminal ipTerminal;
        /**
         * Replaced by each bind, which destroys the previous service first; unbound and destroyed
         * after the script ends.
         */
        private ServiceController<PclService> controller;
        /**
         * Opened by connect; send, reply and drop throw NullPointerException before that, which
         * the command loop prints.
         */
        private Socket client;
        private final PCLFileSharing fs = PCLFileSharing.getSharedInstance();

        @Test
        public void run() throws Exception {
            if (System.getProperty("pcl.example.main") == null) return; // found by a test run, not started by main
            app = RuntimeEnvironment.getApplication();
            // Granted before any command, so the library's Bluetooth calls are not refused for
            // lack of this permission.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            // A fresh temp folder plays the terminal's file system unless the property is already
            // set; the terminal command can replace it later.
            if (System.getProperty("ntpt3.terminal.dir") == null) {
                System.setProperty("ntpt3.terminal.dir", Files.createTempDirectory("terminal").toString());
            }
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String state = intent.getStringExtra("state");
                    states.add(state);
                    System.out.println("broadcast STATE_CHANGED " + state);
                }
            }, new IntentFilter(PclService.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An event carries either END or ERROR; without END the ERROR value is
                    // printed, null if that is absent too.
                    String extra = intent.hasExtra("END") ? "END" : "ERROR";
                    System.out.println("broadcast NTPT3 " + extra + "=" + intent.getExtras().get(extra));
                }
            }, new IntentFilter(PCLFileSharing.NTPT3_EVENT_INTENT), Context.RECEIVER_NOT_EXPORTED);
            PclUtilities.getUsbError().addEventListener(new UsbError.EventListener() {
                @Override
                protected void onUsbErrorEvent(UsbError.Type type, android.hardware.usb.UsbDevice device, String message) {
                    System.out.println("usb error " + type + " " + device.getDeviceName() + " " + message
                            + (android.os.Looper.myLooper() == android.os.Looper.getMainLooper() ? " (main thread)" : ""));
                }
            });
            // Maven's exec:exec hands standard input to the build's earlier programs: START_INPUT names a file instead
            String script = System.getProperty("pcl.example.script");
            String file = System.getenv("START_INPUT");
            // Source order: the argument script, then the file named by START_INPUT if non-empty,
            // then standard input.
            BufferedReader in = new BufferedReader(script != null ? new java.io.StringReader(script)
                    : new InputStreamReader(file != null && !file.isEmpty() ? new java.io.FileInputStream(file) : System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.equals("quit")) break;
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    // The raw line goes along so a command can take the rest of it with its
                    // spacing.
                    command(line.split("\\s+"), line);
                } catch (Exception e) {
                    // A failing command, e.g. "bt" with no address
                    // (ArrayIndexOutOfBoundsException), is reported and the script goes on.
                    System.out.println("error: " + e);
                }
            }
            // Cleanup runs after quit or end of input, but not when an exception escapes the loop
            // itself.
            if (controller != null) controller.unbind().destroy();
            closeIpTerminal();
            fs.shutdown();
        }

        private void closeIpTerminal() throws java.io.IOException {
            if (ipTerminal != null) ipTerminal.close();
            // Cleared so later commands no longer route traffic to the closed terminal object.
            ipTerminal = null;
        }

        private Object next() throws Exception {
            // Waits up to 15 s; on timeout the slot is left as is and "(no answer)" is returned.
            if (!await(() -> result.get() != null, 15000)) return "(no answer)";
            // getAndSet clears the slot, so the next command waits for its own result.
            return result.getAndSet(null);
        }

        private PclUtilities util() {
            // A new instance on each call, with the same pairing file name that bind passes to the
            // service.
            PclUtilities util = new PclUtilities(app, app.getPackageName(), "pairing_addr.txt");
            for (String r : ranges) util.AddAuthorizedBTAddr(r);
            return util;
        }

        /**
         * ipTerminal becomes the IS_IP_TERMINAL extra: 1 after ipterm or for ipterminal, else 0.
         */
        private PclService bind(int ipTerminal) {
            if (controller != null) controller.unbind().destroy();
            Intent intent = new Intent(app, PclService.class).putExtra("PACKAGE_NAME", app.getPackageName())
                    .putExtra("FILE_NAME", "pairing_addr.txt").putExtra("IS_IP_TERMINAL", ipTerminal).putExtra("FOREGROUND", true);
            controller = Robolectric.buildService(PclService.class, intent).create().bind();
            return controller.get();
        }

        private void command(String[] words, String line) throws Exception {
            // Rest of the line from the second word on, spacing kept: "send  a  b" gives "a  b";
            // the search starts after the first word, so in "send s" it finds the lone "s", not
            // the one inside "send".
            String rest = words.length > 1 ? line.substring(line.indexOf(words[1], words[0].length())) : "";
            switch (words[0]) {
                case "help":
                    System.out.println(HELP);
                    break;
                case "range":
                    ranges.add(words[1]);
                    break;
                case "bt": {
                    closeIpTerminal();
                    // No mode means spp; the two flags trace as spp gives false, true; channel7
                    // gives true, false; both or any other word gives true, true.
                    String mode = words.length > 2 ? words[2] : "spp";
                    btTerminal = BluetoothTerminal.add(words[1], !mode.equals("spp"), !mode.equals("channel7"));
                    BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    shadowOf(adapter).setEnabled(true);
                    BluetoothDevice device = adapter.getRemoteDevice(words[1]);
                    // Named "Terminal " plus the last five characters of the address, e.g.
                    // 00:11:22:33:44:55 gives "Terminal 44:55".
                    shadowOf(device).setName("Terminal " + words[1].substring(words[1].length() - 5));
                    shadowOf(adapter).setBondedDevices(Collections.singleton(device));
                    Set<PclUtilities.BluetoothCompanion> companions = util().GetPairedCompanions();
                    System.out.println("paired companions: " + companions);
                    if (!companions.isEmpty()) {
                        System.out.println("activate: " + companions.iterator().next().activate());
                    }
                    break;
                }
                case "usb": {
                    closeIpTerminal();
                    // The device path ends in a random digit 1 to 9; permission is given only
                    // without a third word, so "usb SN1 nopermission" attaches it without.
                    usbTerminal = UsbTerminal.attach(app, "/dev/bus/usb/001/00" + (int) (Math.random() * 9 + 1), 0x0B00, words[1], words.length < 3);
                    for (PclUtilities.UsbCompanion c : util().getUsbCompanions()) {
                        if (c.getName().equals(words[1])) System.out.println("activate " + c.getName() + ": " + c.activate());
                    }
                    break;
                }
                case "open": {
                    for (PclUtilities.UsbCompanion c : util().getUsbCompanions()) {
                        // Only activated companions are opened, but every one is closed again.
                        if (c.isActivated()) System.out.println("openDevice " + c.getName() + ": " + (c.openDevice() != null ? "opened" : "null"));
                        c.closeDevice();
                    }
                    // A condition that never holds makes this a plain 100 ms pause, giving a USB
                    // error event time to arrive before getInfo is read.
                    await(() -> false, 100);
                    System.out.println("getInfo: " + PclUtilities.getUsbError().getInfo().getType());
                    break;
                }
                case "grant":
                    // Needs an earlier usb command; re-adds the same device with permission
                    // granted.
                    shadowOf((android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbTerminal.device, true);
                    break;
                case "ipterm":
                    closeIpTerminal();
                    System.out.println("activate: " + util().new IpTerminal(words[1], words[2], words[3]).activate());
                    // Started after activation; it listens on the given address and calls back on
                    // IP_TERMINAL_PORT.
                    ipTerminal = IpTerminal.start(words[3], PclService.IP_TERMINAL_PORT);
                    break;
                case "connect": {
                    PclService service = bind(ipTerminal != null ? 1 : 0);
                    System.out.println("addDynamicBridge: " + service.addDynamicBridge(Integer.parseInt(words[1]), 0));
                    service.setexchangeWaitTime1us(10000);
                    int before = states.size();
                    service.connectPcl();
                    // Waits up to 20 s for CONNECTED; the socket below is opened even if it never
                    // comes.
                    await(() -> states.subList(before, states.size()).contains("CONNECTED"), 20000);
                    client = new Socket("127.0.0.1", Integer.parseInt(words[1]));
                    break;
                }
                case "send": {
                    client.getOutputStream().write(rest.getBytes());
                    // Reads from the terminal in use, IP first, then a connected Bluetooth one,
                    // else USB; up to 8192 bytes within 5 s.
                    byte[] got = ipTerminal != null ? ipTerminal.receive(8192, 5000)
                            : btTerminal != null && btTerminal.isConnected() ? btTerminal.receive(8192, 5000) : usbTerminal.receive(8192, 5000);
                    System.out.println("terminal received: " + new String(got));
                    break;
                }
                case "reply": {
                    if (ipTerminal != null) ipTerminal.send(rest.getBytes());
                    else if (btTerminal != null && btTerminal.isConnected()) btTerminal.send(rest.getBytes()); else usbTerminal.send(rest.getBytes());
                    byte[] buffer = new byte[8192];
                    // A silent bridge makes read throw after 5 s rather than block the script.
                    client.setSoTimeout(5000);
                    int n = client.getInputStream().read(buffer);
                    System.out.println("bridge client received: " + (n < 0 ? "(end)" : new String(buffer, 0, n)));
                    break;
                }
                case "drop": {
                    // Counted before the drop to see how many connect requests it causes.
                    int requests = ipTerminal != null ? ipTerminal.requests() : 0;
                    if (ipTerminal != null) ipTerminal.drop();
                    else if (btTerminal != null && btTerminal.isConnected()) btTerminal.drop(); else usbTerminal.detach(app);
                    int before = states.size();
                    // Up to 10 s for one new state broadcast.
                    await(() -> states.size() > before, 10000);
                    client.setSoTimeout(5000);
                    // -1 shows the bridge closed the client side after the drop.
                    System.out.println("bridge client read: " + client.getInputStream().read());
                    if (ipTerminal != null) {
                        // Waits up to 5 s for a fresh connect request, then up to 5 s for a second
                        // state change.
                        await(() -> ipTerminal.requests() > requests, 5000);
                        System.out.println("connect requests after the drop: " + (ipTerminal.requests() - requests));
                        await(() -> states.size() > before + 1, 5000);
                    }
                    break;
                }
                case "disconnect":
                    controller.get().disconnectPcl();
                    await(() -> false, 200);
                    break;
                case "ipterminal": {
                    PclUtilities util = util();
                    util.new IpTerminal(words[1], words[2], words[3]).activate();
                    // Plays the terminal itself on UDP 65004 at the given address, closed by
                    // try-with-resources; receive gives up after 5 s.
                    try (DatagramSocket terminal = new DatagramSocket(65004, InetAddress.getByName(words[3]))) {
                        terminal.setSoTimeout(5000);
                        bind(1).connectPcl();
                        byte[] buffer = new byte[200];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        terminal.receive(packet);
                        StringBuilder hex = new StringBuilder();
                        // Each byte as two hex digits, e.g. bytes 0x0A and 0xFF print as "0aff".
                        for (int i = 0; i < packet.getLength(); i++) hex.append(String.format("%02x", buffer[i]));
                        System.out.println("connect request from " + packet.getAddress().getHostAddress() + ": " + hex);
                        controller.get().disconnectPcl();
                    }
                    break;
                }
                case "terminal":
                    new File(words[1]).mkdirs();
                    System.setProperty("ntpt3.terminal.dir", new File(words[1]).getAbsolutePath());
                    break;
                case "ip":
                    System.out.println("IPv4 " + PCLFileSharing.getIPAddress(true) + " IPv6 " + PCLFileSharing.getIPAddress(false));
                    break;
                case "log":
                    // log writes through a file listener and logcat through a logcat listener;
                    // both turn logging on and set the path first.
                    PclLog.setLog(true);
                    PclLog.setLogPath(app, words[1]);
                    PclLog.setLogListener(PclLog.newFileListener());
                    break;
                case "logcat":
                    PclLog.setLog(true);
                    PclLog.setLogPath(app, words[1]);
                    PclLog.setLogListener(PclLog.newLogcatListener());
                    break;
                case "fs":
                    fileSharing(words);
                    break;
                default:
                    System.out.println("unknown command; help lists them");
            }
        }

        private void fileSharing(String[] words) throws Exception {
            switch (words[1]) {
                // Asynchronous commands hand result::set as the callback and fall through to print
                // next() below.
                case "start": fs.start(Integer.parseInt(words[2]), true, result::set); break;
                case "stop": fs.stop(result::set); break;
                // shutdown and state answer at once and return, skipping the wait for a result.
                case "shutdown": fs.shutdown(); System.out.println("state " + fs.currentState()); return;
                case "state": System.out.println("state " + fs.currentState() + ", started " + fs.isStarted()); return;
                case "upload": fs.upload(new File(words[2]), words[3], result::set); break;
                case "download": fs.download(words[2], words[3], result::set); break;
                case "delete": fs.delete(words[2], result::set); break;
                case "deletepackage": fs.deletePackage(words[2], result::set); break;
                case "commit": fs.commitSession(result::set); break;
                case "offline": fs.installOffline(result::set); break;
                case "suspend": fs.suspendSession(result::set); break;
                case "restart": fs.restartSession(result::set); break;
                case "cancel": fs.cancelSession(result::set); break;
                case "list": {
                    // A null list becomes "null", since a null set would leave the slot empty and
                    // next() would wait 15 s for nothing.
                    fs.list(words[2], files -> result.set(files == null ? "null" : files));
                    Object files = next();
                    System.out.println(files instanceof TeliumFile[] ? Arrays.toString((TeliumFile[]) files) : files);
                    return;
                }
                case "update": {
                    // Reuses the bound service, else builds one without binding it.
                    PclService service = controller != null ? controller.get() : Robolectric.buildService(PclService.class).create().get();
                    // Registers the service's binder, so a bindService call for PclService during
                    // the update reaches this instance.
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), service.onBind(new Intent()));
                    fs.startAndLaunchDoUpdate(app, "LLT", Integer.parseInt(words[2]), result::set, 10000);
                    System.out.println("result " + next());
                    // Waits up to 15 s for file sharing to stop after the update.
                    await(() -> !fs.isStarted(), 15000);
                    return;
                }
                default: System.out.println("unknown fs command"); return;
            }
            // Waits up to 15 s for the callback's answer.
            System.out.println("result " + next());
        }
    }
}
