// Stand-in for React Native's com.facebook.react.bridge.WritableArray: an array value handed to JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushString(String value);

    void pushMap(WritableMap value);

    int size();

    /** The items as plain Java values (nested maps and arrays converted too). */
    ArrayList<Object> toArrayList();
}
