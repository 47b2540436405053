// Android host stand-in for the PCL library under Robolectric: the shadows that supply local
// sockets, Bluetooth RFCOMM sockets, USB bulk transfers and USB permission requests. Tests and the
// example extend it so they all run in one sandbox (the native stand-ins load once per JVM).
package com.alnolix.host;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalServerSocket.class, ShadowLocalSocket.class, ShadowPclBluetoothDevice.class,
        ShadowPclBluetoothSocket.class, ShadowPclUsbDeviceConnection.class, ShadowPclUsbManager.class})
public abstract class PclHost {
    /** Runs the main looper until cond holds; false after timeoutMillis. */
    public static boolean await(java.util.concurrent.Callable<Boolean> cond, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (cond.call()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
    }
}
