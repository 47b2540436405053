/*
 * Base thread with a stopping flag set by cancel and an idle flag set by setIdle.
 * checkInterruption throws the caller's exception if this thread is interrupted and otherwise
 * returns stopping; checkIdle also throws when idle, so loops continue while these return false.
 */
package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ComThread extends Thread {
    protected static final String TAG = "PCLSERVICELIB_2.23.00";

    protected AtomicBoolean mStopping =  new AtomicBoolean(false);
    protected AtomicBoolean mIdle =  new AtomicBoolean(false);

    void cancel() {
        PclLog.d(TAG, "%s %d: Cancelling...", getClass().getSimpleName(), getId());
        mStopping.set(true);
    }

    void setIdle(boolean idle) {
        PclLog.d(TAG, "%s %d: idle %b", getClass().getSimpleName(), getId(), idle);
         mIdle.set(idle);
    }

    protected boolean checkInterruption(InterruptedException e) throws InterruptedException {
        if (isInterrupted()) throw e;
        return mStopping.get();
    }
    protected boolean checkIdle(InterruptedException e) throws InterruptedException {
        if (mIdle.get()) throw e;
        return checkInterruption(e);
    }
}
