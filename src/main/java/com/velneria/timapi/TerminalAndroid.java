package com.velneria.timapi;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android start-up of the TIM API: the host activity calls {@link #onCreate(Activity)}, which keeps the application
 * context that the Android parts (e.g. {@link PclConnector}) need.
 */
public final class TerminalAndroid {

    /**
     * Bluetooth address ranges that PclConnector authorises before it looks for paired terminals; empty unless the
     * app adds some.
     */
    public static final List<String> authorizedBTAddressRanges = new CopyOnWriteArrayList<>();

    private static volatile Context appContext;

    private TerminalAndroid() {
    }

    /**
     * Keeps the application context of the given activity (not the activity itself, which would leak).
     *
     * @param activity the app's activity, after its own onCreate
     */
    public static void onCreate(final Activity activity) {
        appContext = activity.getApplicationContext();
    }

    /**
     * @return the application context kept by {@link #onCreate(Activity)}
     * @throws IllegalStateException when onCreate has not run
     */
    public static Context getAppContextOrThrow() {
        final Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("TerminalAndroid.onCreate(Activity) has not been called");
        }
        return context;
    }
}
