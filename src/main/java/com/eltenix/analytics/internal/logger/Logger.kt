/*
 * Writes the SDK's messages to the Android log at four priorities, all under one tag so they can
 * be filtered together.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written to android.util.Log under one tag. Every function returns Unit, so a
 * call can stand as the value of a return.
 */
object Logger {
    private const val TAG = "EltenixAnalytics"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    /**
     * When a throwable is given, Log prints its stack trace after the message.
     */
    fun warning(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }
}
