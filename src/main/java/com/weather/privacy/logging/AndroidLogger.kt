/*
 * Forwards each Logger call to android.util.Log at the matching level, passing tag, message and
 * throwable through unchanged.
 */
package com.weather.privacy.logging

import android.util.Log

/**
 * Logs through [android.util.Log].
 */
class AndroidLogger : Logger {
    /**
     * A null e logs the message alone.
     */
    override fun e(tag: String, message: String, e: Throwable?) {
        Log.e(tag, message, e)
    }

    override fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    override fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun d(tag: String, message: String, e: Throwable?) {
        Log.d(tag, message, e)
    }
}

/**
 * The logger the kit's UI classes share.
 */
internal val loggingObject: Logger = AndroidLogger()
