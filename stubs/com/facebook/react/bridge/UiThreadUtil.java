// Stand-in for React Native's com.facebook.react.bridge.UiThreadUtil: runs work on the main (UI) looper.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
    private UiThreadUtil() {}

    /** Posts to the main looper, also when called on it (as React Native does). */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
