package com.weather.privacy.data

import com.weather.privacy.PrivacyConfig
import com.weather.privacy.data.DefaultPrivacyConfigRepository.Companion.TAG
import io.reactivex.functions.Consumer

/**
 * Logs the outcome of a background refresh started by [CurrentConfigMapper]. The refreshed config
 * reaches later reads through the DB.
 */
internal class RefreshOnMinAgeCompleteMapper(private val mapper: CurrentConfigMapper) {

    val refreshSuccessConsumer = Consumer<PrivacyConfig> {
        mapper.repository.logger.d(TAG, "Current config refreshed: $it")
    }

    val refreshErrorConsumer = Consumer<Throwable> {
        mapper.repository.logger.e(TAG, "Current config refresh failed", it)
    }
}
