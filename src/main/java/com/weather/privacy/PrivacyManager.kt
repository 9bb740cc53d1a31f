package com.weather.privacy

import io.reactivex.Completable
import io.reactivex.Single

interface PrivacyManager {

    val privacyPolicy: Single<PrivacyPolicy>

    val purposes: Single<List<Purpose>>

    /**
     * Retrieve the country code.
     */
    val country: Single<String>

    /**
     * Check if a reprompt is required based on the specified [setId], and other factors.
     */
    fun isPromptRequired(setId: String, statusChecker: StatusChecker): Single<Boolean>

    /**
     * Call this when the onboarding for the given [setId] has been completed.
     */
    fun onCompletedOnboarding(setId: String): Completable

    /**
     * Update the consents of the purposes given by [purposeIdProvider] to match the current
     * device settings.
     */
    fun updateConsentsForCurrentDeviceSettings(purposeIdProvider: PurposeIdProvider): Completable

    /**
     * Unlike the other members, this answers synchronously with a plain Boolean rather than a
     * Single.
     */
    fun isAuthorized(purposeIds: List<String>): Boolean
}
