/*
 * Sends raw ESC/POS bytes to a USB printer through Android's USB host API for a React Native app.
 * getDeviceList reports devices that have an interface of the printer class, and its deviceName
 * values are the keys connect looks up. connect asks for permission if needed, otherwise claims
 * the first printer interface and keeps the connection and its first OUT endpoint in fields.
 * printRawData writes to that endpoint in a single bulk transfer, and disconnect closes and clears
 * the held state.
 */
package com.ixvatro;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

public class USBPrinterModule extends ReactContextBaseJavaModule {

    private static final String TAG = "USBPrinter";
    /**
     * Action of the broadcast Intent passed with the permission request.
     */
    private static final String ACTION_USB_PERMISSION = "com.ixvatro.USB_PERMISSION";

    private UsbManager usbManager;
    /**
     * currentDevice, connection and endpoint are set together by a successful connect and cleared
     * together by disconnect or by the next connect.
     */
    private UsbDevice currentDevice;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public USBPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Obtained once here and used by every method.
        usbManager = (UsbManager) reactContext.getSystemService(android.content.Context.USB_SERVICE);
    }

    @Override
    public String getName() {
        return "USBPrinterModule";
    }

    /** Gibt alle erkannten USB-Geräte mit einem Interface der Drucker-Klasse (7) zurück. */
    @ReactMethod
    public void getDeviceList(Promise promise) {
        try {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            WritableArray result = Arguments.createArray();

            for (UsbDevice device : devices.values()) {
                // Interface-Klasse 7 = Drucker
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface iface = device.getInterface(i);
                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        WritableMap entry = Arguments.createMap();
                        // Falls back to a fixed name when the device reports no product name.
                        entry.putString("name", device.getProductName() != null
                            ? device.getProductName() : "USB Printer");
                        entry.putInt("vendorId", device.getVendorId());
                        entry.putInt("productId", device.getProductId());
                        entry.putString("deviceName", device.getDeviceName());
                        result.pushMap(entry);
                        break;
                    }
                }
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Geräteliste konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    /** Stellt eine Verbindung zu einem bestimmten USB-Drucker her. Fordert ggf. Berechtigung an. */
    @ReactMethod
    public void connect(String deviceName, Promise promise) {
        try {
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            // The key is the device path that getDeviceList returned as deviceName.
            UsbDevice device = devices.get(deviceName);
            if (device == null) {
                promise.reject("USB_ERROR", "Gerät nicht gefunden");
                return;
            }

            // Permission is granted asynchronously, so this call rejects with USB_PERMISSION and
            // the caller has to call connect again once the user has allowed access.
            if (!usbManager.hasPermission(device)) {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    getReactApplicationContext(), 0,
                    new Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_IMMUTABLE
                );
                usbManager.requestPermission(device, permissionIntent);
                promise.reject("USB_PERMISSION", "USB-Berechtigung wird angefragt");
                return;
            }

            UsbInterface printerInterface = null;
            UsbEndpoint outEndpoint = null;
            // Only the first printer-class interface is checked; the outer break stops even if it
            // has no OUT endpoint, in which case the call is rejected below.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    printerInterface = iface;
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        UsbEndpoint ep = iface.getEndpoint(j);
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = ep;
                            break;
                        }
                    }
                    break;
                }
            }

            if (printerInterface == null || outEndpoint == null) {
                promise.reject("USB_ERROR", "Kein Drucker-Endpoint gefunden");
                return;
            }

            // A held connection is closed first, so that its interface is free for the new claim.
            // A connect that fails before this point leaves the previous connection unchanged.
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
                this.endpoint = null;
                this.currentDevice = null;
            }
            UsbDeviceConnection conn = usbManager.openDevice(device);
            if (conn == null) {
                promise.reject("USB_ERROR", "Verbindung fehlgeschlagen");
                return;
            }

            // Passing true forces the claim by detaching a kernel driver bound to the interface;
            // on failure the new connection is closed so it is not leaked.
            if (!conn.claimInterface(printerInterface, true)) {
                conn.close();
                promise.reject("USB_ERROR", "Drucker-Interface belegt");
                return;
            }
            this.currentDevice = device;
            this.connection = conn;
            this.endpoint = outEndpoint;
            promise.resolve(true);

        } catch (Exception e) {
            promise.reject("USB_ERROR", "Verbindungsfehler: " + e.getMessage());
        }
    }

    /** Sendet Base64-kodierte ESC/POS-Rohdaten über den direkten USB-Bulk-Endpunkt. */
    @ReactMethod
    public void printRawData(String base64Data, Promise promise) {
        if (connection == null || endpoint == null) {
            promise.reject("USB_ERROR", "Kein USB-Drucker verbunden");
            return;
        }
        try {
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            // The whole payload goes out in one call with a 5000 ms timeout.
            int transferred = connection.bulkTransfer(endpoint, data, data.length, 5000);
            // Only a negative count is treated as failure; any non-negative count resolves true.
            if (transferred < 0) {
                promise.reject("USB_ERROR", "Datenübertragung fehlgeschlagen");
                return;
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Druckfehler: " + e.getMessage());
        }
    }

    /** Schließt die USB-Verbindung und setzt den Verbindungszustand zurück. */
    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // Resolves true even when nothing was connected, so calling it twice is harmless.
            if (connection != null) {
                connection.close();
                connection = null;
                endpoint = null;
                currentDevice = null;
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Trennung fehlgeschlagen: " + e.getMessage());
        }
    }
}
