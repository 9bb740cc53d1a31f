package com.weather.android.profilekit.logging

/**
 * The profile kit's logging; the app passes its own implementation through LogModule.
 */
interface Logger {
    fun d(tag: String, message: String)
    fun i(tag: String, message: String)
    fun w(tag: String, message: String)
    fun e(tag: String, message: String, t: Throwable?)
}
