/*
 * Hands a caller-supplied Logger to the dependency graph unchanged.
 */
package com.weather.android.profilekit.consent.di

import com.weather.android.profilekit.logging.Logger

class LogModule(private val logger: Logger) {
    fun provideLog() = logger
}
