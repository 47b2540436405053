package com.alnolix.pclutilities;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log facade of the PCL libraries. Every entry goes through PclLogManager, which prints it to
 * logcat and hands it to the current listener. Nothing is logged until setLog(true).
 */
public class PclLog {

    /**
     * Log levels, valued as the android.util.Log priorities that PclLogManager prints with.
     */
    public enum Level {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        private final int mValue;

        Level(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * One log entry. toString() is the line written to the log files.
     */
    public static class Log {
        private final String mTag;
        private final Date mDate;
        private final Level mLevel;
        private final String mMessage;

        public Log(String tag, Date date, Level level, String message) {
            mTag = tag;
            mDate = date;
            mLevel = level;
            mMessage = message;
        }

        public String getTag() {
            return mTag;
        }

        public Date getDate() {
            return mDate;
        }

        public Level getLevel() {
            return mLevel;
        }

        public String getMessage() {
            return mMessage;
        }

        @Override
        public String toString() {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(mDate);
            // One line per entry: the file writer adds the line end, so line breaks are escaped.
            String message = String.valueOf(mMessage).replace("\r", "").replace("\n", "\\n");
            return date + " " + mLevel.name().charAt(0) + "/" + mTag + ": " + message;
        }
    }

    /**
     * Receives every entry that is logged while it is the current listener. PclLogManager calls
     * load() before each event and remove() when the listener is replaced or logging goes idle.
     */
    public static abstract class Listener {
        public abstract void onLogEvent(Log log) throws InterruptedException;

        void load() {
        }

        void remove() {
        }
    }

    private PclLog() {
    }

    /** Turns logging on or off (off by default). */
    public static void setLog(boolean isLog) {
        PclLogManager.setLog(isLog);
    }

    /** Folder (or, for the logcat listener, file) that file listeners write to; null: the app's external files folder. */
    public static void setLogPath(Context context, String path) {
        PclLogManager.setLogPath(context, path);
    }

    /** Sets the listener that gets every entry; null for logcat only. */
    public static void setLogListener(Listener listener) {
        PclLogManager.setLogListener(listener);
    }

    /** A listener that writes PclUtilitiesLog.txt and PclServiceLog.txt into the log path, rotated above 1 MiB. */
    public static Listener newFileListener() {
        return new ThreadFilePclLogListener();
    }

    /** A listener that records the device logcat into the log path. */
    public static Listener newLogcatListener() {
        return new LogcatPclLogListener();
    }

    private static boolean log(Level level, String tag, String format, Object... args) {
        String text = (args == null || args.length == 0) ? format : String.format(format, args);
        return PclLogManager.log(level, tag, text, new Date());
    }

    public static boolean v(String tag, String format, Object... args) {
        return log(Level.VERBOSE, tag, format, args);
    }

    public static boolean d(String tag, String format, Object... args) {
        return log(Level.DEBUG, tag, format, args);
    }

    public static boolean i(String tag, String format, Object... args) {
        return log(Level.INFO, tag, format, args);
    }

    public static boolean w(String tag, String format, Object... args) {
        return log(Level.WARN, tag, format, args);
    }

    public static boolean e(String tag, String format, Object... args) {
        return log(Level.ERROR, tag, format, args);
    }

    public static boolean d(String tag, Throwable t) {
        return log(Level.DEBUG, tag, android.util.Log.getStackTraceString(t));
    }

    public static boolean i(String tag, Throwable t) {
        return log(Level.INFO, tag, android.util.Log.getStackTraceString(t));
    }

    public static boolean w(String tag, Throwable t) {
        return log(Level.WARN, tag, android.util.Log.getStackTraceString(t));
    }

    public static boolean e(String tag, Throwable t) {
        return log(Level.ERROR, tag, android.util.Log.getStackTraceString(t));
    }
}
