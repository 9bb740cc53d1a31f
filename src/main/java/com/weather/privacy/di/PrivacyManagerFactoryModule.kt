/*
 * Creates the PrivacyManagerFactory from the repository, logger and purpose DAO supplied per call.
 * These are combined with the config and Android Context captured when the module is built.
 */
package com.weather.privacy.di

import android.content.Context

import com.weather.privacy.DefaultPrivacyManagerFactory
import com.weather.privacy.PrivacyKitConfig
import com.weather.privacy.PrivacyManagerFactory
import com.weather.privacy.data.PrivacyConfigRepository
import com.weather.privacy.data.db.PurposeDao
import com.weather.privacy.logging.Logger

internal class PrivacyManagerFactoryModule(private val config: PrivacyKitConfig, private val context: Context) {
    /**
     * Each call returns a new DefaultPrivacyManagerFactory; nothing is cached here.
     */
    fun providePrivacyManagerFactory(
            privacyConfigRepo: PrivacyConfigRepository,
            logger: Logger,
            purposeDao: PurposeDao
                                    ): PrivacyManagerFactory = DefaultPrivacyManagerFactory(config, privacyConfigRepo, logger, context, purposeDao)
}
