// Stand-in for React Native's com.facebook.react.bridge.ReactContext: the running React instance as native code sees
// it: its native modules, the current activity, activity-result listeners and the calls into JS. The JS app is not in
// this project: whoever plays the JS side installs a JSCallHandler (calls made before that wait for it, as calls wait
// for the JS bundle in React Native).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

    /** The JS side: receives each call of a JavaScriptModule method (module interface name, method name, arguments). */
    public interface JSCallHandler {
        void call(String module, String method, Object[] args);
    }

    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final List<Object[]> pendingJSCalls = new ArrayList<>();
    private JSCallHandler jsCallHandler;
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy() {
        currentActivity = new WeakReference<>(null);
    }

    /** Called by the host once, with the modules that its packages created for this context. */
    public void initializeNativeModules(Collection<? extends NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    /** Ends the instance: every native module is invalidated. */
    public void destroy() {
        for (NativeModule module : nativeModules) module.invalidate();
    }

    public Collection<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(nativeModules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        for (NativeModule module : nativeModules) {
            if (type.isInstance(module)) return type.cast(module);
        }
        return null;
    }

    /** A proxy whose method calls go to the JS side. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getSimpleName();
            }
            callJS(type.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
            return null;
        });
        return type.cast(proxy);
    }

    private void callJS(String module, String method, Object[] args) {
        JSCallHandler handler;
        synchronized (pendingJSCalls) {
            handler = jsCallHandler;
            if (handler == null) {
                pendingJSCalls.add(new Object[] {module, method, args});
                return;
            }
        }
        handler.call(module, method, args);
    }

    /** Attaches the JS side; calls made before are handed to it now, in order. */
    public void setJSCallHandler(JSCallHandler handler) {
        List<Object[]> pending;
        synchronized (pendingJSCalls) {
            jsCallHandler = handler;
            pending = new ArrayList<>(pendingJSCalls);
            pendingJSCalls.clear();
        }
        for (Object[] call : pending) handler.call((String) call[0], (String) call[1], (Object[]) call[2]);
    }
}
