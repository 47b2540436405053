// Stand-in for React Native's com.facebook.react.bridge.NativeModule: a native module that JS calls by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called when the React instance that owns the module ends. */
    void invalidate();
}
