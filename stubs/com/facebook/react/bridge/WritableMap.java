// Stand-in for React Native's com.facebook.react.bridge.WritableMap: a map value handed to JS.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putMap(String key, WritableMap value);

    void putArray(String key, WritableArray value);

    /** The entries as plain Java values (nested maps and arrays converted too). */
    HashMap<String, Object> toHashMap();
}
