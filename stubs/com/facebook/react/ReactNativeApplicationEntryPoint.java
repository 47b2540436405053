// Stand-in for React Native's com.facebook.react.ReactNativeApplicationEntryPoint: loads React Native (natively, its
// libraries) once per process; a host starts only after that.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
    private static volatile boolean loaded;

    private ReactNativeApplicationEntryPoint() {}

    public static void loadReactNative(Context context) {
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
