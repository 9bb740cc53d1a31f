/*
 * Hands the Logger it was constructed with, unchanged, to anything that asks for one.
 */
package com.weather.privacy.di

import com.weather.privacy.logging.Logger

internal class LogModule(private val logger: Logger) {

    fun provideLog(): Logger = logger
}
