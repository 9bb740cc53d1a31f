package com.weather.privacy

import io.reactivex.Single

/**
 * Build a [PrivacyManager] for the given [ConsentProvider].
 */
interface PrivacyManagerFactory {
    /**
     * The manager becomes available only once the returned Single emits.
     */
    fun buildPrivacyManager(
        consentWriter: ConsentProvider,
        appId: String,
        setId: String
    ): Single<PrivacyManager>
}
