/*
 * Builds the config repository from the API service, database and logger passed per call, plus the
 * PrivacyKitConfig fixed when the module is constructed.
 */
package com.weather.privacy.di

import com.weather.privacy.PrivacyKitConfig
import com.weather.privacy.data.DefaultPrivacyConfigRepository
import com.weather.privacy.data.PrivacyConfigRepository
import com.weather.privacy.data.api.PrivacyConfigApi
import com.weather.privacy.data.db.PrivacyKitDb
import com.weather.privacy.logging.Logger

internal class PrivacyConfigRepositoryModule(private val config: PrivacyKitConfig) {

    /**
     * Each call creates a new DefaultPrivacyConfigRepository. Arguments go in constructor order:
     * api, db, logger, config.
     */
    fun providePrivacyConfigRepo(privacyConfigApi: PrivacyConfigApi, db: PrivacyKitDb, logger: Logger): PrivacyConfigRepository =
            DefaultPrivacyConfigRepository(
                    privacyConfigApi,
                    db,
                    logger,
                    config
                                          )
}
