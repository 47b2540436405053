// Stand-in for React Native's com.facebook.react.ReactHost: runs one React instance for the app and follows the
// host activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
    /** The context of the running instance, or null while none has been created yet. */
    ReactContext getCurrentReactContext();

    /** Starts the instance (asynchronously, on the main looper); further calls do nothing. */
    void start();

    void onHostResume(Activity activity);

    void onHostPause(Activity activity);

    void onHostDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
