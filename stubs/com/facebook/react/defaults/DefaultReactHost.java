// Stand-in for React Native's com.facebook.react.defaults.DefaultReactHost: makes the app's React host. The host
// creates the React context and, from the packages, its native modules when the activity loads the app (posted to
// the main looper, as React Native creates its instance asynchronously), then tells the context which activity is
// current and hands it the activity results.
package com.facebook.react.defaults;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public final class DefaultReactHost {
    private DefaultReactHost() {}

    public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
        return new Host(context, new ArrayList<>(packageList));
    }

    private static final class Host implements ReactHost {
        private final Context context;
        private final List<ReactPackage> packages;
        private volatile ReactApplicationContext reactContext;
        private boolean started;
        private Activity resumedActivity;

        Host(Context context, List<ReactPackage> packages) {
            this.context = context;
            this.packages = packages;
        }

        @Override
        public ReactContext getCurrentReactContext() {
            return reactContext;
        }

        @Override
        public void start() {
            if (started) return;
            if (!ReactNativeApplicationEntryPoint.isLoaded()) {
                throw new IllegalStateException("React Native is not loaded: call loadReactNative first");
            }
            started = true;
            new Handler(Looper.getMainLooper()).post(this::createContext);
        }

        private void createContext() {
            ReactApplicationContext created = new ReactApplicationContext(context);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : packages) {
                modules.addAll(reactPackage.createNativeModules(created));
            }
            created.initializeNativeModules(modules);
            if (resumedActivity != null) created.onHostResume(resumedActivity);
            reactContext = created;
        }

        @Override
        public void onHostResume(Activity activity) {
            resumedActivity = activity;
            if (reactContext != null) reactContext.onHostResume(activity);
        }

        @Override
        public void onHostPause(Activity activity) {
            if (resumedActivity == activity) resumedActivity = null;
        }

        @Override
        public void onHostDestroy(Activity activity) {
            if (reactContext != null && reactContext.getCurrentActivity() == activity) reactContext.onHostDestroy();
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (reactContext != null) reactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
