/*
 * Defines a tagged logging contract with error, warning and debug levels; only the error throwable
 * defaults to null.
 */
package com.weather.privacy.logging

interface Logger {
    fun e(tag: String, message: String, e: Throwable? = null)
    fun w(tag: String, message: String)
    fun d(tag: String, message: String)
    fun d(tag: String, message: String, e: Throwable?)
}
