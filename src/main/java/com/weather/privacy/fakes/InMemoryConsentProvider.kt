/*
 * Keeps consents in a map keyed by purpose id, so a second save for the same purpose replaces the
 * first.
 */
package com.weather.privacy.fakes

import com.weather.privacy.Consent
import com.weather.privacy.ConsentProvider

import io.reactivex.Completable
import io.reactivex.Single

class InMemoryConsentProvider : ConsentProvider {

    private val purposeIdToConsentMap = mutableMapOf<String, Consent>()

    override fun saveConsent(consent: Consent): Completable {
        // The write runs only when the returned Completable is subscribed, not when saveConsent is
        // called.
        return Completable.create {
            purposeIdToConsentMap[consent.purposeId] = consent
            it.onComplete()
        }
    }

    override fun getConsents(): Single<List<Consent>> {
        // The map is read when getConsents is called, so saves subscribed afterwards are not in
        // this Single.
        return Single.just(purposeIdToConsentMap.values.toList())
    }
}
