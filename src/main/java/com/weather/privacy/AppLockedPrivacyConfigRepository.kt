package com.weather.privacy

import com.weather.privacy.data.PrivacyConfigRepository
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Wrapper around the [repo] interface function [getCurrentConfig]
 * that locks in any params necessary for making app-specific calls.
 */
internal class AppLockedPrivacyConfigRepository(
    private val repo: PrivacyConfigRepository,
    private val appId: String,
    private val setId: String,
    private val overridePolicy: PrivacyPolicy?
) : SimplePrivacyConfigRepository {

    /**
     * Gives the user's current config via an instance of the primary
     * interface class using app-specific parameters.
     *
     * See [PrivacyConfigRepository.getCurrentConfig].
     * Subscribes on the single-threaded queue and delivers results on [Schedulers.io].
     *
     * @return a [Single] that emits the most recent privacy configuration associated with this app.
     */
    override fun getCurrentConfig(): Single<PrivacyConfig> = repo.getCurrentConfig(
        Locale.getDefault(),
        appId,
        setId
    )
        .observeOn(Schedulers.io())
        .subscribeOn(configCacheSingleThreadQueue)

    /**
     * Returns the policy given at construction. It is a val, so every call on this instance
     * returns the same value, and null means none was supplied.
     */
    override fun getOverridePolicy(): PrivacyPolicy? {
        return overridePolicy
    }

    private companion object {
        /**
         * Single-threaded [Scheduler] so config cache requests run one after another
         * and do not interleave. Shared by all instances.
         */
        private val configCacheSingleThreadQueue = Schedulers.from(Executors.newFixedThreadPool(1))
    }

}
