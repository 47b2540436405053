/*
 * Gives bound clients the PclService object itself, so they call its methods such as connectPcl
 * directly.
 */
package com.alnolix.pclservice;

import android.os.Binder;

/**
 * Binder of PclService (same process).
 */
public class PclBinder extends Binder {
    private final PclService mService;

    /**
     * PclService builds one binder in a field initializer and returns it from every onBind, so all
     * clients share this instance.
     */
    PclBinder(PclService service) {
        mService = service;
    }

    public PclService getService() {
        return mService;
    }
}
