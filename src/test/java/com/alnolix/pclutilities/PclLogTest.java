/*
 * Checks PclLog's on/off switch, its file and logcat listeners and file rotation, and
 * PclUtilities' USB error reports, under Robolectric. PclLog's settings are static, so each test
 * turns logging on, sets a path and installs a listener, and tearDown removes the listener and
 * turns logging off for the next test. Files are read through a helper that treats a missing file
 * as empty, so await can poll for text before a file exists.
 */
package com.alnolix.pclutilities;

import static com.alnolix.host.PclHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;

import com.alnolix.host.PclHost;
import com.alnolix.host.UsbTerminal;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Logging to logcat and files, USB error reports. */
public class PclLogTest extends PclHost {

    @After
    public void tearDown() {
        PclLog.setLogListener(null);
        PclLog.setLog(false);
    }

    /**
     * An empty string for a missing file lets await conditions keep polling before the listener
     * has created it.
     */
    private static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    @Test
    public void entriesGoToLogcatAndTheFilesOfTheirTagOnlyWhileLoggingIsOn() throws Exception {
        assertFalse(PclLog.d("PCLUTIL_2.23.00", "off"));
        File dir = Files.createTempDirectory("log").toFile();
        PclLog.setLog(true);
        PclLog.setLogPath(RuntimeEnvironment.getApplication(), dir.getPath());
        PclLog.setLogListener(PclLog.newFileListener());
        assertTrue(PclLog.d("PCLUTIL_2.23.00", "x=%d", 5));
        assertTrue(PclLog.w("PCLSERVICELIB_2.23.00", "100% plain"));
        assertTrue(PclLog.e("PCLSERVICELIB_2.23.00", new IOException("boom")));
        File service = new File(dir, "PclServiceLog.txt");
        // The last entry of the service file is awaited first, and the earlier entries are then
        // read directly.
        assertTrue(await(() -> read(service).contains("boom"), 5000));
        assertTrue(read(new File(dir, "PclUtilitiesLog.txt")).contains(" D/PCLUTIL_2.23.00: x=5\r\n"));
        assertTrue(read(service).contains(" W/PCLSERVICELIB_2.23.00: 100% plain\r\n"));
        assertFalse(read(service).contains("x=5"));
        List<String> logcat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PCLUTIL_2.23.00")) logcat.add(item.type + " " + item.msg);
        // Logcat holds this tag's entry once, at Log.DEBUG, and not the off entry made before
        // setLog(true).
        assertEquals("[" + Log.DEBUG + " x=5]", logcat.toString());
    }

    @Test
    public void logcatListenerRecordsTheDeviceLogOfItsTagsIntoTheFile() throws Exception {
        File file = new File(Files.createTempDirectory("logcat").toFile(), "logcat.txt");
        PclLog.setLog(true);
        PclLog.setLogPath(RuntimeEnvironment.getApplication(), file.getPath());
        PclLog.setLogListener(PclLog.newLogcatListener());
        // the first entry, already in the device log, starts logcat, which records it and what follows
        assertTrue(PclLog.d("PCLUTIL_2.23.00", "ping"));
        assertTrue(await(() -> read(file).contains("D/PCLUTIL_2.23.00: ping"), 10000));
        PclLog.d("OTHER", "below the default level");
        PclLog.e("OTHER", "an error");
        PclLog.v("PCL_FILE_SHARING", "last");
        // The last entry is awaited, and the earlier OTHER lines are then checked directly.
        assertTrue(await(() -> read(file).contains("V/PCL_FILE_SHARING: last"), 5000));
        assertTrue(read(file).contains("E/OTHER: an error"));
        assertFalse(read(file).contains("below the default level"));
    }

    @Test
    public void serviceLogRotatesAboveOneMebibyte() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        File service = new File(dir, "PclServiceLog.txt");
        Files.write(service.toPath(), new byte[1100000]);
        PclLog.setLog(true);
        PclLog.setLogPath(RuntimeEnvironment.getApplication(), dir.getPath());
        PclLog.setLogListener(PclLog.newFileListener());
        PclLog.i("PCLSERVICELIB_2.23.00", "last of the old file");
        File old = new File(dir, "PclServiceLog0.txt");
        assertTrue(await(() -> old.length() > 1100000, 5000));
        assertTrue(read(old).endsWith("last of the old file\r\n"));
        PclLog.i("PCLSERVICELIB_2.23.00", "first of the new file");
        assertTrue(await(() -> read(service).contains("first of the new file"), 5000));
        assertTrue(service.length() < 200);
    }

    @Test
    public void usbErrorsReachListenersOnTheMainThreadOnceEach() throws Exception {
        UsbError usbError = new UsbError();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        usbError.addEventListener(new UsbError.EventListener() {
            @Override
            protected void onUsbErrorEvent(UsbError.Type type, android.hardware.usb.UsbDevice device, String message) {
                events.add(type + " " + message + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        Thread worker = new Thread(() -> {
            usbError.setInfo(UsbError.Type.USB_CAN_NOT_READ, null, "timeout");
            usbError.setInfo(UsbError.Type.USB_CAN_NOT_READ, null, "timeout");
            usbError.setInfo(UsbError.Type.USB_NO_RESPONSE, null, "timeout");
        });
        worker.start();
        worker.join();
        // Robolectric's paused main looper holds the posted deliveries until idle() runs them.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[USB_CAN_NOT_READ timeout true, USB_NO_RESPONSE timeout true]", events.toString());
        assertEquals(UsbError.Type.USB_NO_RESPONSE, usbError.getInfo().getType());
    }

    @Test
    public void usbCompanionOpenedWithoutPermissionIsReportedToTheAppsListener() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        UsbTerminal terminal = UsbTerminal.attach(app, "/dev/bus/usb/001/007", 0x0B00, "NOPERM1", false);
        PclUtilities.UsbCompanion companion = new PclUtilities(app, app.getPackageName(), "perm.txt").getUsbCompanions().iterator().next();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        UsbError.EventListener listener = new UsbError.EventListener() {
            @Override
            protected void onUsbErrorEvent(UsbError.Type type, android.hardware.usb.UsbDevice device, String message) {
                events.add(type + " " + device.getDeviceName() + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        // getUsbError is static and shared, so the listener is removed in finally to keep later
        // tests' events away from it.
        PclUtilities.getUsbError().addEventListener(listener);
        try {
            assertNull(companion.openDevice());
            assertEquals(UsbError.Type.USB_HAS_NOT_PERMISSION, PclUtilities.getUsbError().getInfo().getType());
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(terminal.device, true);
            assertNotNull(companion.openDevice());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[USB_HAS_NOT_PERMISSION /dev/bus/usb/001/007 true, USB_NO_ERROR /dev/bus/usb/001/007 true]", events.toString());
        } finally {
            PclUtilities.getUsbError().removeEventListener(listener);
            companion.closeDevice();
        }
    }
}
