/*
 * Robolectric tests of the PCLFileSharing singleton: server start and stop, transfers, the update
 * session and its result codes, updates run through PclService, LLT mode over USB, and the device
 * address lookup. The ntpt3.terminal.dir property points the server at a temporary directory
 * holding the terminal's files. Tests check uploads by reading that directory and force failures
 * by deleting it. Callbacks store their value in one AtomicReference that next() waits on and
 * clears, so each request's result is taken before the following request is issued. Because the
 * instance is shared across tests, tearDown shuts it down after each one.
 */
package com.alnolix.pclservice;

import static com.alnolix.host.PclHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;

import com.alnolix.host.PclHost;
import com.alnolix.host.ShadowPclUsbManager;
import com.alnolix.host.UsbTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The file-sharing server, transfers, the update session, the device's address. */
public class PclFileSharingTest extends PclHost {
    private static final PCLFileSharingResult OK = PCLFileSharingResult.PCLFileSharingResultOk;
    /**
     * One instance shared by every test, so its state carries over from one call to the next.
     */
    private final PCLFileSharing fs = PCLFileSharing.getSharedInstance();
    /**
     * The last callback value, or null when none is waiting to be taken.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    private Application app;
    private File terminal;
    private File local;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        terminal = Files.createTempDirectory("terminal").toFile();
        local = Files.createTempDirectory("local").toFile();
        // Set before any start, so the server keeps this test's terminal files in a fresh
        // directory.
        System.setProperty("ntpt3.terminal.dir", terminal.getPath());
        // Binding port 0 picks a free port; the socket is closed at once so the server can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        // Stops a server left running so it cannot reach the next test through the shared
        // instance.
        fs.shutdown();
    }

    /**
     * Waits up to 10 s for a callback, then takes and clears the value so the next call waits for
     * a fresh one. A callback that delivers null is never seen here.
     */
    private Object next() throws Exception {
        assertTrue("no callback", await(() -> result.get() != null, 10000));
        return result.getAndSet(null);
    }

    private File file(String name, String text) throws Exception {
        File f = new File(local, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Reads a file from the terminal directory; the path is relative to that directory.
     */
    private String onTerminal(String path) throws Exception {
        return new String(Files.readAllBytes(new File(terminal, path).toPath()));
    }

    @Test
    public void serverStartsStopsAndReportsItsState() throws Exception {
        // Starting twice and stopping twice all answer Ok, so a second stop on a stopped server is
        // not an error.
        fs.start(port, true, result::set);
        assertSame(OK, next());
        assertTrue(fs.isStarted());
        assertEquals(PCLFileSharing.ServerState.connected, fs.currentState());
        fs.start(port, false, result::set);
        assertSame(OK, next());
        fs.stop(result::set);
        assertSame(OK, next());
        assertEquals(PCLFileSharing.ServerState.disconnected, fs.currentState());
        fs.stop(result::set);
        assertSame(OK, next());

        fs.start(port, true, result::set);
        assertSame(OK, next());
        // shutdown stops the server at once: isStarted is already false without waiting for any
        // callback.
        fs.shutdown();
        assertFalse(fs.isStarted());
    }

    @Test
    public void startFailuresMapToResults() throws Exception {
        // Holding the port on loopback makes the start fail with the Errno result, whose value is
        // the negative errno.
        try (ServerSocket busy = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            fs.start(port, true, result::set);
            PCLFileSharingResult r = (PCLFileSharingResult) next();
            assertSame(PCLFileSharingResult.PCLFileSharingResultErrno, r);
            assertEquals(-98, r.getValue()); // EADDRINUSE
        }
        // The directory is still empty here, so delete succeeds. Without it the start answers
        // CommunicationError and the server stays stopped.
        terminal.delete();
        fs.start(port, true, result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultCommunicationError, next());
        assertFalse(fs.isStarted());
    }

    @Test
    public void startWithoutPortAnswersInvalidParameter() throws Exception {
        fs.start(null, true, result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultInvalidParameterError, next());
    }

    @Test
    public void resultCodesMapByRange() {
        // The same Errno constant gave -98 above and reports -9999 here, so its value follows the
        // code it was last mapped from. -9999 still maps to errno, -10000 to an internal resource
        // error and -10021 to a refusal, while -10050 and a positive 3 are both unknown.
        assertSame(PCLFileSharingResult.PCLFileSharingResultErrno, PCLFileSharingResult.get(-9999));
        assertEquals(-9999, PCLFileSharingResult.PCLFileSharingResultErrno.getValue());
        assertSame(PCLFileSharingResult.PCLFileSharingResultInternalResourceError, PCLFileSharingResult.get(-10000));
        assertSame(PCLFileSharingResult.PCLFileSharingResultRefusedError, PCLFileSharingResult.get(-10021));
        assertSame(PCLFileSharingResult.PCLFileSharingResultUnknown, PCLFileSharingResult.get(-10050));
        assertSame(PCLFileSharingResult.PCLFileSharingResultUnknown, PCLFileSharingResult.get(3));
        assertSame(PCLFileSharing.Ntpt3Error.NTPT3_ERROR_PROTOCOL, PCLFileSharing.Ntpt3Error.valueOf(-10007));
        // Ntpt3Error.valueOf returns null for a code it does not know, here -1.
        assertNull(PCLFileSharing.Ntpt3Error.valueOf(-1));
    }

    @Test
    public void aStartWithNoResumeDropsTheAbortedSession() throws Exception {
        fs.start(port, true, result::set);
        assertSame(OK, next());
        // The upload to /SWAP leaves a package pending when shutdown ends the session.
        fs.upload(file("app.agn", "app"), "/SWAP", result::set);
        assertSame(OK, next());
        fs.shutdown();
        // This start takes an extra true; after it the pending package is gone and a commit has
        // nothing to install.
        fs.start(port, true, true, result::set);
        assertSame(OK, next());
        fs.commitSession(result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultNothingToInstallError, next());
    }

    @Test
    public void filesTravelBothWays() throws Exception {
        // Before any start, an upload answers ConnectionError.
        fs.upload(file("a.txt", "alpha"), "/HOST", result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultConnectionError, next());
        fs.start(port, true, result::set);
        assertSame(OK, next());

        fs.upload(file("a.txt", "alpha"), "/HOST", result::set);
        assertSame(OK, next());
        // The remote path /HOST maps to HOST under the terminal directory.
        assertEquals("alpha", onTerminal("HOST/a.txt"));
        List<String> progress = Collections.synchronizedList(new ArrayList<>());
        // The list is synchronized because await reads it while the progress callbacks add to it.
        fs.upload(Arrays.asList(file("b.txt", "beta"), file("c.txt", "gamma")), "/HOST/SUB", false,
                (sent, total, r) -> progress.add(sent + "/" + total + " " + r.name()));
        // a progress report may be skipped when the next file is already sent; the end always comes
        assertTrue(await(() -> progress.contains("2/2 PCLFileSharingResultOk"), 10000));
        // c.txt is read only after the final report, so both files are written by then.
        assertEquals("gamma", onTerminal("HOST/SUB/c.txt"));

        fs.list("/HOST", result::set);
        TeliumFile[] files = (TeliumFile[]) next();
        // Entries print as type, name and size, with the folder SUB before a.txt. A directory's
        // size depends on the file system, so it is replaced with 4096 before comparing.
        assertEquals("[d SUB 4096, - a.txt 5]", Arrays.toString(files).replaceAll("d SUB \\d+", "d SUB 4096"));
        // Listing a missing folder delivers null, which next() cannot tell from no callback. A
        // separate reference therefore starts at a non-null marker, and the test waits for it to
        // turn null.
        AtomicReference<Object> none = new AtomicReference<>("pending");
        fs.list("/NONE", none::set);
        assertTrue(await(() -> none.get() == null, 5000));

        File downloads = new File(local, "down");
        downloads.mkdir();
        // The download keeps the file name b.txt inside the local target directory.
        fs.download("/HOST/SUB/b.txt", downloads.getPath(), result::set);
        assertSame(OK, next());
        assertArrayEquals("beta".getBytes(), Files.readAllBytes(new File(downloads, "b.txt").toPath()));
        fs.delete("/HOST/a.txt", result::set);
        assertSame(OK, next());
        assertFalse(new File(terminal, "HOST/a.txt").exists());
        fs.download("/HOST/a.txt", downloads.getPath(), result::set);
        assertEquals(-2, ((PCLFileSharingResult) next()).getValue()); // ENOENT
        // A path whose .. segments climb above the terminal root is refused as an invalid
        // parameter.
        fs.upload(file("x.txt", "x"), "/HOST/../..", result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultInvalidParameterError, next());
    }

    @Test
    public void updateSessionCommitsSuspendsAndCancels() throws Exception {
        // Without a server, commitSession answers before returning, so the value is read directly
        // instead of through next().
        fs.commitSession(result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultConnectionError, result.getAndSet(null));
        fs.start(port, true, result::set);
        assertSame(OK, next());
        fs.commitSession(result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultNothingToInstallError, next());
        // a refused suspend or cancel is reported as Ok
        fs.suspendSession(result::set);
        assertSame(OK, next());
        fs.cancelSession(result::set);
        assertSame(OK, next());

        // p1 is uploaded and the session suspended. A commit is then an invalid call until
        // restartSession resumes the session, after which p1 commits.
        fs.upload(file("p1.agn", "one"), "/SWAP", result::set);
        assertSame(OK, next());
        fs.suspendSession(result::set);
        assertSame(OK, next());
        fs.commitSession(result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultInvalidCallError, next());
        fs.restartSession(result::set);
        assertSame(OK, next());
        fs.commitSession(result::set);
        assertSame(OK, next());
        fs.upload(file("p2.agn", "two"), "/SWAP", result::set);
        assertSame(OK, next());
        // Cancelling removes p2, uploaded since the last commit, from SWAP.
        fs.cancelSession(result::set);
        assertSame(OK, next());
        assertFalse(new File(terminal, "SWAP/p2.agn").exists());
        fs.upload(file("p3.agn", "three"), "/SWAP", result::set);
        assertSame(OK, next());
        fs.installOffline(result::set);
        assertSame(OK, next());
        // The log records each installed package with how it was installed; p2 is absent because
        // it was cancelled.
        assertEquals("commit SWAP/p1.agn\noffline SWAP/p3.agn\n", onTerminal("INSTALL.LOG"));
        // deletePackage takes a package file; the SWAP folder itself is refused.
        fs.deletePackage("/SWAP", result::set);
        assertSame(PCLFileSharingResult.PCLFileSharingResultInvalidPackageError, next());
        fs.deletePackage("/SWAP/p3.agn", result::set);
        assertSame(OK, next());
    }

    @Test
    public void updateRunsThroughTheServiceAndErrorsAreBroadcast() throws Exception {
        List<Intent> events = Collections.synchronizedList(new ArrayList<>());
        // Collects every NTPT3 event broadcast during the updates; the list is synchronized
        // because await polls it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(PCLFileSharing.NTPT3_EVENT_INTENT), Context.RECEIVER_NOT_EXPORTED);
        // bindService on the application then returns this service's binder, so the update talks
        // to the service built here.
        PclService service = Robolectric.buildService(PclService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), service.onBind(new Intent()));
        SharedPreferences tms = app.getSharedPreferences(PclService.TMS_PREFERENCES, Context.MODE_PRIVATE);
        // TMS preferences are written before the update so the final check can see whether they
        // survive it.
        tms.edit().putInt("Version", 0x0102).putString("Target", "tms.example").putString("Port", "7000").commit();
        // a package left pending by an aborted session
        fs.start(port, true, result::set);
        assertSame(OK, next());
        fs.upload(file("app.agn", "app"), "/SWAP", result::set);
        assertSame(OK, next());
        fs.shutdown();

        // The update runs on the pending app.agn. The first broadcast carries the end flag, the
        // log shows an install by update, and the server is stopped afterwards.
        fs.startAndLaunchDoUpdate(app, "iCT250_1", port, result::set, 5000);
        assertSame(OK, next());
        assertTrue(await(() -> !events.isEmpty(), 10000));
        assertTrue(events.get(0).getBooleanExtra(PCLFileSharing.NTPT3_EVENT_END_EXTRA, false));
        assertEquals("update SWAP/app.agn\n", onTerminal("INSTALL.LOG"));
        assertFalse(fs.isStarted());
        // the old terminal's parameters were replaced for the update, then put back
        assertEquals("tms.example:7000", tms.getString("Target", "") + ":" + tms.getString("Port", ""));

        // Files and folder are deleted first because File.delete removes only an empty directory,
        // and the assertTrue needs the directory gone. With its directory removed while running,
        // the server sends a second event carrying NTPT3_ERROR_TIMEOUT and stops.
        fs.start(port, true, result::set);
        assertSame(OK, next());
        new File(terminal, "SWAP/app.agn").delete();
        new File(terminal, "SWAP").delete();
        new File(terminal, "INSTALL.LOG").delete();
        assertTrue(terminal.delete());
        assertTrue(await(() -> events.size() == 2, 5000));
        assertSame(PCLFileSharing.Ntpt3Error.NTPT3_ERROR_TIMEOUT, events.get(1).getSerializableExtra(PCLFileSharing.NTPT3_EVENT_ERROR_EXTRA));
        assertFalse(fs.isStarted());
    }

    @Test
    public void aSecondUpdateBindsTheServiceAgain() throws Exception {
        // a start and a shutdown let go of the context and service of earlier starts
        fs.start(port, true, result::set);
        assertSame(OK, next());
        fs.shutdown();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        // Connections already unbound before the loop; the count expected after each round builds
        // on this.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        for (int update = 1; update <= 2; update++) {
            // Each round builds and binds a fresh service and destroys it after its update.
            ServiceController<PclService> service = Robolectric.buildService(PclService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), service.get().onBind(new Intent()));
            fs.startAndLaunchDoUpdate(app, "iCT250_1", port, result::set, 5000);
            assertSame(OK, next());
            // each update binds the service and lets it go at its end; unbound, the service is destroyed
            int released = unbound + update;
            assertTrue(await(() -> shadowOf(app).getUnboundServiceConnections().size() == released, 10000));
            service.destroy();
        }
    }

    @Test
    public void lltModeAsksPermissionForANewTerminalAndStopsWhenItIsUnplugged() throws Exception {
        fs.start(port, true, result::set);
        assertSame(OK, next());
        fs.shutdown();
        ServiceController<PclService> service = Robolectric.buildService(PclService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), service.get().onBind(new Intent()));
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The default handler is swapped to catch exceptions thrown on background threads. Any
        // caught exception fails the test, and the old handler is restored in finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            fs.startAsLLTMode(app, "llt_pairing.txt", result::set); // on port 6000
            assertSame(OK, next());
            // a terminal is plugged in; the app has no permission for it yet
            UsbTerminal usbTerminal = UsbTerminal.attach(app, "/dev/bus/usb/001/007", 0x0B00, "LLT7", false);
            // The attach broadcast carries the device. The test expects a USB permission request
            // for it, which the ShadowPclUsbManager records.
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbTerminal.device));
            ShadowPclUsbManager usb = Shadow.extract(app.getSystemService(Context.USB_SERVICE));
            assertTrue(await(() -> usb.permissionRequests().contains(usbTerminal.device), 5000));
            // unplugged: the server loses the terminal, then the system reports the detach
            assertTrue(terminal.delete());
            assertTrue(await(() -> !fs.isStarted(), 5000));
            usbTerminal.detach(app);
            // This wait is expected to run out: one second in which a crash from handling the
            // detach would show.
            await(() -> crash.get() != null, 1000);
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            service.destroy();
        }
    }

    @Test
    public void deviceAddressIsTheFirstNonLoopbackOne() throws Exception {
        // Expected addresses: the first non-loopback 4-byte and 16-byte addresses in interface
        // order. The IPv6 address has its %scope suffix cut off and is put in upper case, and each
        // stays empty when no such address exists.
        String v4 = "";
        String v6 = "";
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(intf.getInetAddresses())) {
                if (a.isLoopbackAddress()) continue;
                if (a.getAddress().length == 4 && v4.isEmpty()) v4 = a.getHostAddress();
                if (a.getAddress().length == 16 && v6.isEmpty()) v6 = a.getHostAddress().split("%")[0].toUpperCase();
            }
        }
        assertEquals(v4, PCLFileSharing.getIPAddress(true));
        assertEquals(v6, PCLFileSharing.getIPAddress(false));
    }
}
