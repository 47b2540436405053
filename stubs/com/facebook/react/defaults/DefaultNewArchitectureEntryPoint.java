// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint: the New Architecture
// switches (only fabricEnabled is read).
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = true;

    private DefaultNewArchitectureEntryPoint() {}
}
