package com.weather.privacy

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Stores and retrieves consents locally for this device.
 */
interface ConsentProvider {
    /**
     * Retrieves consents that are saved locally for this device.
     */
    fun getConsents(): Single<List<Consent>>

    /**
     * Stores a consent for this device. A consent should always be saved with a bool and date.
     * If the proposed consent has the same purposeId as any previous consent, this consent will
     * override the existing one.
     */
    fun saveConsent(consent: Consent): Completable
}
