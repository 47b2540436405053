package com.fenvevo.android.logging

/**
 * Logging facade of the libraries: forwards to [android.util.Log] at the same level. The forms
 * without a tag log under [DEFAULT_TAG].
 */
public object Log {

    private const val DEFAULT_TAG = "Fenvevo"

    /** Logs [message] at debug level under the default tag. */
    public fun d(message: String) {
        android.util.Log.d(DEFAULT_TAG, message)
    }

    /** Logs [message] at debug level under [tag]. */
    public fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    /** Logs [message] at warning level under the default tag. */
    public fun w(message: String) {
        android.util.Log.w(DEFAULT_TAG, message)
    }

    /** Logs [message] at error level under [tag]. */
    public fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }

    /** Logs [message] with [throwable]'s stack trace at error level under the default tag. */
    public fun e(message: String, throwable: Throwable) {
        android.util.Log.e(DEFAULT_TAG, message, throwable)
    }
}
