/*
 * Sends log lines, listener changes and path changes through one single-thread executor, so they
 * take effect in submission order. Each submit raises mTaskCounter and each task lowers it. The
 * task that brings it to zero calls waitForLog, which polls for up to about 10 s (100 × 100 ms)
 * for new work. If none arrives, waitForLog shuts the executor down and removes the listener, and
 * the next call recreates the executor through getExecutorService.
 */
package com.alnolix.pclutilities;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tool to log a text in the device logcat.
 *
 */
class PclLogManager {

    /**
     * Caps queued log tasks, so a log call beyond it is dropped and returns false; it also sets
     * the number of 100 ms polls in waitForLog.
     */
    private static final int TASK_MAX = 100;
    private static final String TAG = "PCLLogManager";
    private static AtomicBoolean mLog = new AtomicBoolean(false);
    /**
     * Counts submitted tasks that have not finished; waitForLog reads it to see whether new work
     * arrived.
     */
    private static AtomicInteger mTaskCounter = new AtomicInteger(0);
    private static AtomicReference<String> mPath = new AtomicReference<String>(null);
    private static AtomicReference<PclLog.Listener> mListener = new AtomicReference<PclLog.Listener>(null);
    private static AtomicReference<ExecutorService> mExecutorService = new AtomicReference<ExecutorService>(null);

    static void setLog(boolean isLog) {
        mLog.set(isLog);
    }

    static boolean isLog() {
        return mLog.get();
    }

    static void setLogListener(PclLog.Listener listener) {
        runSetListenerTask(getExecutorService(), listener);
    }

    static PclLog.Listener getLogListener() {
        return mListener.get();
    }

    static boolean isLogcat() {
        return mListener.get() instanceof LogcatPclLogListener;
    }

    static void setLogPath(Context context, String path) {
        if (path == null) {
            // A null path defaults to the app's external files directory.
            path = context.getExternalFilesDir(null).getAbsolutePath();
        }
        runSetPathTask(getExecutorService(), path);
    }

    static String getLogPath() {
        return mPath.get();
    }

    private PclLogManager() {
    }

    /**
     * Synchronized so two callers cannot each create an executor; a shut-down executor is
     * replaced, which is how work resumes after waitForLog stopped it.
     */
    private static synchronized ExecutorService getExecutorService() {
        ExecutorService executor = mExecutorService.get();
        if (executor == null || executor.isShutdown()) {
            mExecutorService.set(Executors.newSingleThreadExecutor());
        }
        return mExecutorService.get();
    }

    static boolean log(PclLog.Level level, String tag, String text, Date date) {
        boolean result = false;
        if (mLog.get()) {
            // Returns true only when logging is on and the task was queued under the cap; when
            // logging is off, nothing reaches logcat or the listener.
            result = runLogTask(getExecutorService(), new PclLog.Log(tag, date, level, text));
        }
        return result;
    }

    private static boolean runLogTask(ExecutorService executor, final PclLog.Log log) {
        boolean result = false;
        // Only log tasks are capped; path and listener tasks are always queued, so a setting
        // change is not dropped because of log volume.
        if (executor != null && mTaskCounter.get() < TASK_MAX) {
            result = true;
            mTaskCounter.incrementAndGet();
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Every queued line goes to logcat whether or not a listener is set, and
                        // load is called before every event passed to the listener.
                        Log.println(log.getLevel().getValue(), log.getTag(), log.getMessage());
                        PclLog.Listener listener = mListener.get();
                        try {
                            if (listener != null) {
                                listener.load();
                                listener.onLogEvent(log);
                            }
                            // This runs on the executor's only thread, so tasks queued meanwhile
                            // wait behind waitForLog; their increments make it return early so
                            // they can run.
                            if (mTaskCounter.decrementAndGet() <= 0) {
                                mTaskCounter.set(0);
                                waitForLog();
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            Log.w(TAG, Log.getStackTraceString(e));
                            listener.remove();
                            mTaskCounter.set(0);
                        }
                    }
                });
            } catch (RejectedExecutionException re) {
                Log.e(TAG, Log.getStackTraceString(re));
                // Undoes the increment because this task will never run, for example when the
                // executor was shut down between getExecutorService and submit.
                mTaskCounter.decrementAndGet();
            }
        }
        return result;
    }

    private static boolean runSetPathTask(ExecutorService executor, final String path) {
        boolean result = false;
        if (executor != null && mTaskCounter != null) {
            result = true;
            mTaskCounter.incrementAndGet();
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        mPath.set(path);
                        PclLog.Listener listener = mListener.get();
                        if (listener instanceof FilePclLogListener) {
                            ((FilePclLogListener) listener).setPath(path);
                        }
                        if (mTaskCounter.decrementAndGet() <= 0) {
                            mTaskCounter.set(0);
                            waitForLog();
                        }
                    }
                });
            } catch (RejectedExecutionException re) {
                Log.e(TAG, Log.getStackTraceString(re));
                mTaskCounter.decrementAndGet();
            }
        }
        return result;
    }

    private static boolean runSetListenerTask(ExecutorService executor, final PclLog.Listener listener) {
        boolean result = false;
        if (executor != null) {
            result = true;
            mTaskCounter.incrementAndGet();
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (listener instanceof FilePclLogListener) {
                            ((FilePclLogListener) listener).setPath(mPath.get());
                        }
                        PclLog.Listener previousListener = mListener.getAndSet(listener);
                        if (previousListener != null) {
                            previousListener.remove();
                        }
                        if (mTaskCounter.decrementAndGet() <= 0) {
                            mTaskCounter.set(0);
                            waitForLog();
                        }
                    }
                });
            } catch (RejectedExecutionException re) {
                Log.e(TAG, Log.getStackTraceString(re));
                mTaskCounter.decrementAndGet();
            }
        }
        return result;
    }

    private static void waitForLog() {
        int loop = 0;
        int counter = 0;
        try {
            // Wait a while for new tasks before stopping the executor
            while (loop < TASK_MAX) {
                // Polls every 100 ms, at most TASK_MAX times, and stops as soon as any task has
                // been submitted.
                Thread.sleep(100);
                counter = mTaskCounter.get();
                if (counter > 0) {
                    break;
                }
                loop++;
            }
            // Stop
            if (counter <= 0) {
                // Cleared before shutdown so the next getExecutorService call builds a fresh
                // executor instead of reusing this one.
                ExecutorService executorService = mExecutorService.getAndSet(null);
                Log.v(TAG, "Stopping");
                if (executorService != null) {
                    // Queued before shutdown, which still runs tasks already queued, so the
                    // removal happens on this executor's thread after its remaining work.
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when a log call has started a new executor meanwhile: that
                            // one uses the listener now, and removes it when it stops in turn.
                            synchronized (PclLogManager.class) {
                                // The class lock is the monitor getExecutorService holds, so no
                                // executor can be created between this check and the removal.
                                PclLog.Listener listener = mListener.get();
                                if (listener != null && mExecutorService.get() == null) {
                                    listener.remove();
                                }
                            }
                        }
                    });
                    executorService.shutdown();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }
}
