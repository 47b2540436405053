// Stand-in for React Native's com.facebook.react.ReactActivityDelegate: loads the JS app's main component through the
// application's React host and keeps the host informed of the activity's lifecycle and results.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) loadApp(mainComponentName);
    }

    protected void loadApp(String appKey) {
        getReactHost().start();
    }

    public void onResume() {
        getReactHost().onHostResume(activity);
    }

    public void onPause() {
        getReactHost().onHostPause(activity);
    }

    public void onDestroy() {
        getReactHost().onHostDestroy(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactHost().onActivityResult(activity, requestCode, resultCode, data);
    }
}
