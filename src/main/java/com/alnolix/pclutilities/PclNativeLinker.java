/*
 * Loads native libraries by name through ReLinker along with their dependencies. If ReLinker
 * throws SecurityException or its class is missing, the whole list is loaded again with
 * System.loadLibrary, including any library ReLinker had already loaded.
 */
package com.alnolix.pclutilities;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import java.util.Arrays;
import java.util.List;

public class PclNativeLinker {

    final static String TAG = "PclNativeLinker";

    public static void load(Context context, String... libraries) {
        List<String> librariesList = Arrays.asList(libraries);
        try {
            for (String library : librariesList) {
                ReLinker.recursively().loadLibrary(context, library);
            }
            PclLog.d(TAG, "ReLinker has loaded " + librariesList);
        } catch (SecurityException | NoClassDefFoundError e) {
            for (String library : librariesList) {
                System.loadLibrary(library);
            }
            PclLog.d(TAG, "System has loaded " + librariesList);
        }
    }
}
