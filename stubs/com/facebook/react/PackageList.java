// Stand-in for React Native's generated com.facebook.react.PackageList: the autolinked packages. The JS app and its
// npm libraries are not in this project, so there are none; the app adds its own packages to the list.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public class PackageList {
    private final Application application;

    public PackageList(Application application) {
        this.application = application;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
