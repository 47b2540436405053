/*
 * Makes a USB smart-card reader usable from React Native JavaScript: it finds the first attached
 * device whose vendor ID equals ACS_VENDOR_ID, reports whether it is attached and allowed, asks
 * for USB permission, and reads a card UID. Permission results come back through a broadcast
 * receiver that settles the one pending promise. readUid works on its own thread: it opens the
 * device, claims its CCID interface, and keeps powering the card on and sending a UID APDU as raw
 * CCID bulk messages until it succeeds, times out or is cancelled. The receiver is registered on
 * the first permission request and unregistered when the module is invalidated.
 */
package com.ixvatro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * Liest eine Karten-UID über einen per USB angeschlossenen ACS-Kartenleser
 * (CCID-Protokoll auf Rohebene).
 */
public class AcrCcidModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AcrCcid";
    private static final String ACTION_USB_PERMISSION = "com.ixvatro.ACR_USB_PERMISSION";
    private static final int ACS_VENDOR_ID = 0x072F;

    private final UsbManager usbManager;
    /**
     * Set by requestPermission and taken by the receiver, which can run on a different thread,
     * hence volatile.
     */
    private volatile Promise pendingPermissionPromise = null;
    private boolean receiverRegistered = false;
    /**
     * cancelRead sets this and the read loop checks it once per pass; readUid clears it when it
     * starts, so a cancel sent before a read begins has no effect on that read.
     */
    private volatile boolean cancelRequested = false;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // The promise is taken and the field cleared before it is settled, so a second
                // broadcast finds null and does nothing.
                Promise promise = pendingPermissionPromise;
                pendingPermissionPromise = null;
                if (promise != null) {
                    if (granted) {
                        promise.resolve(true);
                    } else {
                        promise.reject("USB_PERMISSION_DENIED",
                                "USB-Berechtigung für den Kartenleser abgelehnt");
                    }
                }
            }
        }
    };

    public AcrCcidModule(ReactApplicationContext reactContext) {
        super(reactContext);
        usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public String getName() {
        return "AcrCcidModule";
    }

    private void ensureReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13 a receiver for a non-system broadcast must declare whether it is
        // exported; the intent built in requestPermission names this package explicitly, so the
        // receiver still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getReactApplicationContext().registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getReactApplicationContext().registerReceiver(permissionReceiver, filter);
        }
        receiverRegistered = true;
    }

    @Override
    public void invalidate() {
        // The receiver goes with the module, so a reload neither keeps this module alive nor adds
        // another receiver.
        if (receiverRegistered) {
            getReactApplicationContext().unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
        super.invalidate();
    }

    private UsbDevice findReader() {
        // Returns the first match in the order the device map iterates; when several readers are
        // attached, the code fixes no choice among them.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == ACS_VENDOR_ID) return device;
        }
        return null;
    }

    private UsbInterface findCcidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) return iface;
        }
        return null;
    }

    @ReactMethod
    public void isAttached(Promise promise) {
        UsbDevice device = findReader();
        WritableMap map = Arguments.createMap();
        map.putBoolean("attached", device != null);
        // Permission is checked only when a device exists; the name is empty when no reader is
        // found, and a null product name becomes the text "null" through String.valueOf.
        map.putBoolean("hasPermission", device != null && usbManager.hasPermission(device));
        map.putString("name", device != null ? String.valueOf(device.getProductName()) : "");
        promise.resolve(map);
    }

    @ReactMethod
    public void requestPermission(Promise promise) {
        UsbDevice device = findReader();
        if (device == null) {
            promise.reject("ACR_NOT_ATTACHED", "Kartenleser nicht angeschlossen");
            return;
        }
        if (usbManager.hasPermission(device)) {
            promise.resolve(true);
            return;
        }
        ensureReceiver();
        // Only one request is tracked. A later call replaces this promise before the receiver
        // settles it, and the replaced one is rejected so that its caller does not wait forever.
        Promise replaced = pendingPermissionPromise;
        pendingPermissionPromise = promise;
        if (replaced != null) replaced.reject("USB_PERMISSION_REPLACED", "USB-Berechtigungsanfrage durch eine neue ersetzt");
        int flags = 0;
        // From Android 12 a PendingIntent must state whether it is mutable; it is mutable here so
        // the system can add EXTRA_PERMISSION_GRANTED to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(getReactApplicationContext(), 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(getReactApplicationContext().getPackageName()),
                flags);
        usbManager.requestPermission(device, pi);
    }

    @ReactMethod
    public void cancelRead() {
        cancelRequested = true;
    }

    /** Baut eine CCID-Nachricht mit 10-Byte-Header. */
    private static byte[] ccidHeader(byte messageType, int dataLength, byte seq, byte b7, byte b8, byte b9) {
        // The array holds the 10-byte header plus room for the payload, which ccidWithData fills
        // in. For example, dataLength 5 gives 15 bytes with head[1..4] = 05 00 00 00.
        byte[] head = new byte[10 + dataLength];
        head[0] = messageType;
        // dwLength little-endian
        head[1] = (byte) (dataLength & 0xFF);
        head[2] = (byte) ((dataLength >> 8) & 0xFF);
        head[3] = (byte) ((dataLength >> 16) & 0xFF);
        head[4] = (byte) ((dataLength >> 24) & 0xFF);
        head[5] = 0; // slot
        head[6] = seq;
        head[7] = b7;
        head[8] = b8;
        head[9] = b9;
        return head;
    }

    private static byte[] ccidWithData(byte messageType, byte seq, byte[] data) {
        byte[] msg = ccidHeader(messageType, data.length, seq, (byte) 0, (byte) 0, (byte) 0);
        System.arraycopy(data, 0, msg, 10, data.length);
        return msg;
    }

    /** Bulk-Out senden, dann ein Bulk-In-Paket lesen. Rückgabe = empfangene Bytes oder null bei Fehler. */
    private static byte[] exchange(UsbDeviceConnection conn, UsbEndpoint out, UsbEndpoint in, byte[] data, int timeoutMs) {
        // A negative count from bulkTransfer means failure or timeout and gives null; the reply is
        // read from a single bulk-in transfer of at most 512 bytes.
        int sent = conn.bulkTransfer(out, data, data.length, timeoutMs);
        if (sent < 0) return null;
        byte[] buf = new byte[512];
        int read = conn.bulkTransfer(in, buf, buf.length, timeoutMs);
        if (read < 0) return null;
        byte[] result = new byte[read];
        System.arraycopy(buf, 0, result, 0, read);
        return result;
    }

    /** Wartet bis zu timeoutMs (mindestens 1000 ms) darauf, dass eine Karte aufgelegt wird und liest deren UID (APDU FF CA 00 00 00). */
    @ReactMethod
    public void readUid(int timeoutMs, Promise promise) {
        UsbDevice device = findReader();
        if (device == null) {
            promise.reject("ACR_NOT_ATTACHED", "Kartenleser nicht angeschlossen");
            return;
        }
        if (!usbManager.hasPermission(device)) {
            promise.reject("ACR_NO_PERMISSION", "Keine USB-Berechtigung für den Kartenleser");
            return;
        }
        cancelRequested = false;
        // The loop blocks on USB transfers and sleeps, so it runs off the calling thread; each way
        // out of the thread settles the promise.
        new Thread(() -> {
            UsbDeviceConnection conn = null;
            UsbInterface iface = null;
            try {
                iface = findCcidInterface(device);
                if (iface == null) { promise.reject("ACR_NO_CCID", "Kein CCID-Interface am Leser"); return; }

                UsbEndpoint epOut = null, epIn = null;
                // When several bulk endpoints face the same way, the last one found is used;
                // endpoints that are not bulk are skipped.
                for (int i = 0; i < iface.getEndpointCount(); i++) {
                    UsbEndpoint ep = iface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) epOut = ep;
                        else epIn = ep;
                    }
                }
                if (epOut == null || epIn == null) {
                    promise.reject("ACR_NO_ENDPOINTS", "CCID-Endpunkte fehlen");
                    return;
                }

                conn = usbManager.openDevice(device);
                if (conn == null) { promise.reject("ACR_OPEN_FAILED", "Leser konnte nicht geöffnet werden"); return; }
                // Passing true forces any kernel driver bound to the interface to detach before
                // the claim.
                if (!conn.claimInterface(iface, true)) { promise.reject("ACR_CLAIM_FAILED", "CCID-Interface belegt"); return; }

                // Timeouts below 1000 ms are raised to 1000, so 300 gives a one-second window. The
                // deadline is checked only between passes, so a pass that has begun can run past
                // it by up to its transfer timeouts.
                long deadline = System.currentTimeMillis() + Math.max(1000, timeoutMs);
                // seq goes up after every message sent and wraps from 127 to -128 (0x80 on the
                // wire), so it cycles through all 256 byte values.
                byte seq = 0;
                while (System.currentTimeMillis() < deadline) {
                    if (cancelRequested) { promise.reject("ACR_CANCELLED", "Abgebrochen"); return; }

                    // IccPowerOn (0x62)
                    byte[] powerOn = ccidHeader((byte) 0x62, 0, seq, (byte) 0x00, (byte) 0x00, (byte) 0x00);
                    byte[] resp = exchange(conn, epOut, epIn, powerOn, 1500);
                    seq++;

                    // 0x80 is the CCID data-block reply. In byte 7, bits 6-7 are the command
                    // status and bits 0-1 the card status, and both must be zero. For example,
                    // status 0x41 gives command status 1 and card status 1, so this pass retries.
                    if (resp != null && resp.length >= 10 && resp[0] == (byte) 0x80) {
                        int status = resp[7] & 0xFF;
                        int commandStatus = (status >> 6) & 0x03;
                        if (commandStatus == 0 && (status & 0x03) == 0) {
                            // Karte vorhanden -> APDU FF CA 00 00 00 senden
                            byte[] apdu = new byte[]{(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
                            byte[] xfr = ccidWithData((byte) 0x6F, seq, apdu);
                            seq++;
                            resp = exchange(conn, epOut, epIn, xfr, 2000);
                            if (resp != null && resp.length >= 12 && resp[0] == (byte) 0x80) {
                                // len is the little-endian dwLength in bytes 1 to 4. The payload
                                // starts at byte 10 and ends with SW1 SW2. For example, a 4-byte
                                // UID gives len 6, with UID bytes at 10..13 and 90 00 at 14..15.
                                int len = ((resp[1] & 0xFF) | ((resp[2] & 0xFF) << 8)
                                        | ((resp[3] & 0xFF) << 16) | ((resp[4] & 0xFF) << 24));
                                int sStatus = (resp[7] >> 6) & 0x03;
                                // The length check keeps the status-word indices inside the
                                // received array.
                                if (sStatus == 0 && len >= 2 && resp.length >= 10 + len) {
                                    int sw1 = resp[10 + len - 2] & 0xFF;
                                    int sw2 = resp[10 + len - 1] & 0xFF;
                                    // Only 90 00 with at least one data byte counts as success;
                                    // any other outcome falls through to the short sleep and
                                    // another pass.
                                    if (sw1 == 0x90 && sw2 == 0x00 && len > 2) {
                                        StringBuilder uid = new StringBuilder();
                                        for (int i = 0; i < len - 2; i++) {
                                            uid.append(String.format("%02X", resp[10 + i] & 0xFF));
                                        }
                                        // IccPowerOff (0x63)
                                        byte[] powerOff = ccidHeader((byte) 0x63, 0, seq, (byte) 0, (byte) 0, (byte) 0);
                                        // The power-off reply is not checked; the UID is resolved
                                        // either way.
                                        exchange(conn, epOut, epIn, powerOff, 800);
                                        promise.resolve(uid.toString());
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Keine Karte / Fehler -> kurz warten, nochmal versuchen
                    try { Thread.sleep(250); } catch (InterruptedException ignored) {}
                }
                promise.reject("ACR_TIMEOUT", "Keine Karte erkannt");
            } catch (Exception e) {
                Log.w(TAG, "readUid failed", e);
                // Any exception in the thread becomes a rejection, so the JavaScript caller still
                // gets an answer.
                promise.reject("ACR_ERROR", e.getMessage());
            } finally {
                // Cleanup runs on every exit, early rejections included; a failed release or close
                // is ignored, so the other step still runs.
                if (conn != null && iface != null) {
                    try { conn.releaseInterface(iface); } catch (Exception ignored) {}
                }
                if (conn != null) {
                    try { conn.close(); } catch (Exception ignored) {}
                }
            }
        }, "acr-ccid-read").start();
    }
}
