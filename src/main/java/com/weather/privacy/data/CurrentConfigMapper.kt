package com.weather.privacy.data

import com.weather.privacy.PrivacyConfig
import com.weather.privacy.data.DefaultPrivacyConfigRepository.Companion.TAG
import com.weather.privacy.isOlderThan
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Checks if the given current config cache data is too old to use and should be refreshed.
 *
 * If the config should be refreshed, but a refresh is currently occurring, nothing is done.
 *
 * Otherwise, the method will start a refresh of the current config in the background if the
 * cache is older than the min cache age. The given config is always passed through unchanged.
 */
@Suppress("ClassNaming")
internal class CurrentConfigMapper (
        internal val repository: DefaultPrivacyConfigRepository,
        private val locale: Locale,
        private val appId: String,
        private val setId: String) : Function<PrivacyConfig, PrivacyConfig> {

    override fun apply(it: PrivacyConfig): PrivacyConfig {
        val minAge = it.date.isOlderThan(repository.config.minCacheAge, repository.config.cacheAgeUnits)
        synchronized(repository) {
        // A Single subscription reports disposed once it succeeds or fails, so an undisposed one
        // means an earlier refresh is still running.
        val isRefreshInProgress: Boolean = !repository.observingRefreshOnMinAgeExpiration.isDisposed
        // Older than minCacheAge but younger than maxCacheAge, since the repository filters out
        // older configs first: serve it now and refresh in the background.
        if (minAge) {
            if (isRefreshInProgress) {
                repository.logger.d(TAG, "Current config refresh already in progress")
            } else {
                repository.logger.d(TAG, "Current config from DB is being refreshed...")
                val refreshMapper = RefreshOnMinAgeCompleteMapper(this)
                repository.observingRefreshOnMinAgeExpiration = repository
                        .getCurrentConfigFromApi(locale, appId, setId)
                        .subscribeOn(Schedulers.io())
                        .subscribe(refreshMapper.refreshSuccessConsumer, refreshMapper.refreshErrorConsumer)
            }
        } else {
            repository.logger.d(TAG, "Current config from DB doesn't need refreshing")
        }
        }
        // The refresh result reaches later reads through the DB, not this emission.
        return it
    }
}
