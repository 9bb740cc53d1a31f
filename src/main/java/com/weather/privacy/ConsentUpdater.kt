/*
 * Keeps the locally stored ads and location consents in step with what their status checkers
 * report, and marks consents as set by the user. For each purpose it pairs the checker's current
 * status with the saved consents. If that purpose has no consent, it saves a new system-set
 * consent. Otherwise it rewrites the consent with the new status and date, and updates the
 * purpose's onboarding state in PurposeDao when the status flips. consentSetByUser needs a consent
 * created earlier, for example by updateConsents, or it errors.
 */
package com.weather.privacy

import com.weather.privacy.data.db.PurposeDao
import com.weather.privacy.logging.Logger
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.util.Date

/**
 * Determines what consents need to be updated and then updates them. Additionally, determines
 * when consents were last changed by this user.
 */
internal class ConsentUpdater(
    private val consentProvider: ConsentProvider,
    private val purposeDao: PurposeDao,
    private val locationStatusChecker: StatusChecker,
    private val adsStatusChecker: StatusChecker,
    private val logger: Logger
) {
    /**
     * This is evaluated again on each save, so every consent carries the time it was written.
     */
    internal val updateTime: () -> Date = { Date() }

    companion object {
        private const val TAG = "ConsentUpdater"
    }

    fun updateConsents(purposeIdProvider: PurposeIdProvider): Completable {
        // The ads update runs to completion before the location update starts, and an error in the
        // ads update stops the location update from running.
        return Completable.concatArray(
            updateConsent(purposeIdProvider.adsPurposeId, adsStatusChecker),
            updateConsent(purposeIdProvider.locationPurposeId, locationStatusChecker)
        )
    }

    private fun updateConsent(purposeId: String, statusChecker: StatusChecker): Completable {
        logger.d(TAG, "Entering updateConsents()")
        // Pairs both results so the destructuring lambda below receives the status and the consent
        // list together.
        val zipFunction = BiFunction { isEnabled: Boolean, consents: List<Consent> ->
            isEnabled to consents
        }
        // Both sources must succeed; if either one errors, the zip errors and no consent is saved.
        return Single.zip(
            statusChecker.checkStatus(),
            consentProvider.getConsents(),
            zipFunction
        ).flatMapCompletable { (isEnabled, consents) ->
            val existingConsent =
                consents.firstOrNull { it.purposeId == purposeId }
            when (existingConsent) {
                // A purpose seen for the first time is stored as system-set with the checker's
                // status, e.g. location enabled gives authorized=true, systemSet=true.
                null -> {
                    val newConsent =
                        Consent(purposeId, isEnabled, systemSet = true, date = updateTime())
                    logger.d(TAG, "Creating $purposeId consent to $newConsent")
                    consentProvider.saveConsent(newConsent)
                }
                else -> {
                    val wasEnabled = existingConsent.authorized
                    val wasSystemSet = existingConsent.systemSet
                    // update Onboarding module db
                    when {
                        // Only a change of status writes to the DAO; true→true or false→false
                        // skips both branches. These DAO calls run synchronously before the save.
                        !wasEnabled && isEnabled -> {
                            /**
                             * Status turned on: the onboarding module goes into onboarding_required state
                            */
                            purposeDao.setOnboardingRequired(purposeId)
                        }
                        wasEnabled && !isEnabled -> {
                            /**
                             * Status turned off: the onboarding module goes into onboarding_complete state
                             */
                            purposeDao.setOnboardingComplete(purposeId)
                        }
                    }
                    // The previous systemSet flag is kept, so a consent the user set stays
                    // user-set. The date is refreshed even when the status is unchanged.
                    val consent = Consent(purposeId, isEnabled, systemSet = wasSystemSet, date = updateTime())
                    logger.d(TAG, "Updating $purposeId consent to $consent")
                    consentProvider.saveConsent(consent)
                }
            }
        }
    }

    // Marks the existing consent for the purpose as set by the user
    fun consentSetByUser(purposeId: String): Completable {
        logger.d(TAG, "Entering consentSetByUser()")
        return consentProvider.getConsents().flatMapCompletable { consents ->
            val existingConsent =
                consents.firstOrNull { it.purposeId == purposeId }
            when (existingConsent) {
                null -> {
                    // Consents should be present at this point.
                    val errorMessage =
                        "PurposeId $purposeId not found in local cache! Ensure consents have been created prior to onboarding."
                    // Because this is thrown inside flatMapCompletable, the returned Completable
                    // emits the error instead of throwing to the caller.
                    throw IllegalStateException(errorMessage)
                }
                else -> {
                    val wasEnabled = existingConsent.authorized
                    // Keeps the stored authorization and clears only systemSet, e.g.
                    // (authorized=true, systemSet=true) becomes (true, false) with a new date.
                    val consent = Consent(purposeId, wasEnabled, systemSet = false, date = updateTime())
                    logger.d(TAG, "Updating $purposeId consent to $consent")
                    consentProvider.saveConsent(consent)
                }
            }
        }
    }
}
