package com.weather.privacy

import com.weather.privacy.data.db.PurposeDao
import com.weather.privacy.logging.Logger
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

/**
 * Holds a consent snapshot that isAuthorized reads synchronously. updateLocalList replaces it in
 * the background, so a read can see the previous list.
 */
internal class DefaultPrivacyManager(private var consentList: List<Consent>,
                                     private val config: PrivacyConfig,
                                     private val configRepo: SimplePrivacyConfigRepository,
                                     private val consentProvider: ConsentProvider,
                                     private val logger: Logger,
                                     private val purposeDao: PurposeDao,
                                     private val consentUpdater: ConsentUpdater) : PrivacyManager {

    /**
     * Returns true when the privacy policy determined from the config matches the passed in privacy policy.
     */
    fun hasPolicy(policy: PrivacyPolicy): Single<Boolean> {
        return privacyPolicy
                .map { currentPolicy -> currentPolicy == policy }
    }

    /**
     * Are all purpose ids passed into the method authorized
     */
    override fun isAuthorized(purposeIds: List<String>): Boolean {
        // An empty purposeIds list returns true. A purpose with no stored consent counts as not
        // authorized.
        val acceptedPurposes = consentList.filter { it.authorized }.map { it.purposeId }
        return acceptedPurposes.containsAll(purposeIds)
    }

    /**
     * Given a purpose ID and StatusChecker, this method builds and returns a Single
     * that will emit true when there is a need to prompt for authorization of a specific purpose
     *
     * Rules:
     * 1) if privacy policy is not GDPR, status should be false
     * 2) if no consent is stored for the purpose, status should be false
     * 3) otherwise status is true when the consent was set by the system, onboarding hasn't completed,
     *    or the consent is not authorized while the device setting is enabled
     */
    override fun isPromptRequired(purposeId: String, statusChecker: StatusChecker): Single<Boolean> {
        return hasPolicy(PrivacyPolicy.GDPR)
                .flatMap {
                    when (it) {
                        false -> Single.just(false) //not GDPR? always false
                        else -> {
                            // Onboarding state is read before the consent check because rule 3
                            // needs it. A purpose with no stored row counts as onboarded.
                            isOnboardingComplete(purposeId)
                                    .flatMap { onboardingComplete -> isSystemSetOrAuthStatusChanged(purposeId, statusChecker, onboardingComplete) }
                        }
                    }
                }
    }

    /**
     * Refreshes the local consent list and updates the stored consents for the current device settings
     */
    override fun updateConsentsForCurrentDeviceSettings(purposeIdProvider: PurposeIdProvider): Completable {
        // The refresh is fire-and-forget on the io scheduler once the update completes, so the
        // snapshot catches up with the stored consents shortly after; its errors are only logged.
        return consentUpdater.updateConsents(purposeIdProvider)
                .doOnComplete { updateLocalList() }
    }

    override fun onCompletedOnboarding(purposeId: String): Completable {
        // The consent is marked as user-set first. If that fails, onboarding is never flagged
        // complete, so the prompt keeps being required.
        return consentUpdater.consentSetByUser(purposeId)
                .andThen(Completable.fromAction { purposeDao.setOnboardingComplete(purposeId) })
    }

    override val purposes: Single<List<Purpose>>
        get() = configRepo.currentConfig
                .map { it.purposes }

    override val country: Single<String>
        get() = configRepo.currentConfig
                .map { it.country }

    override val privacyPolicy: Single<PrivacyPolicy>
        get() {
        // The override is checked on every call and wins over the policy from the current config.
        val overrideConfig = configRepo.overridePolicy

        if (overrideConfig != null) {
            return Single.just(overrideConfig)
        }

        return configRepo.currentConfig.map { it.policy }
    }

    internal fun isOnboardingComplete(purposeId: String): Single<Boolean> {
        return purposeDao.fetch(purposeId)
                .map { it.onboardingComplete ?: false }
                .toSingle(true)
    }

    /**
     * Given the PurposeId and Onboarding status, this method checks the stored consent against what the user has set on their device
     * and returns a Single that emits true when a prompt is required
     *
     */
    internal fun isSystemSetOrAuthStatusChanged(purposeId: String, checker: StatusChecker, isOnboardingComplete: Boolean): Single<Boolean> {
        val zipper = BiFunction { consentList: List<Consent>, status: Boolean -> Pair(consentList, status) }
        // Both sources must emit. An error from either fails the whole Single.
        return Single.zip(consentProvider.getConsents(), checker.checkStatus(), zipper)
                .map { (consentList, deviceConsentStatus) ->
                    val consent = consentList.firstOrNull { it.purposeId == purposeId }
                    val showOnboarding = !isOnboardingComplete
                    // With no consent for the purpose the result is false, even if onboarding is
                    // incomplete. For example, authorized=false, device enabled, systemSet=false
                    // and onboarding complete gives true.
                    val promptRequired = consent != null && (consent.systemSet //we have the following error conditions: system has been set by platform
                            || showOnboarding //onboarding hasn't completed yet
                            || (!consent.authorized && deviceConsentStatus //local db doesn't match settings
                            ))
                    // Expiry is only logged here and does not affect promptRequired.
                    logger.d("DefaultPrivacyManager", "$purposeId isPromptRequired = '$promptRequired' : " +
                            "SystemSet='${consent?.systemSet}', " +
                            "showOnboarding='$showOnboarding', " +
                            "Consent='${consent?.authorized}, " +
                            "Device='$deviceConsentStatus', " +
                            "Expired='${consent?.isExpired(config.repromptDays)}')")
                    return@map promptRequired
                }
    }

    private fun updateLocalList() {
        consentProvider
                .getConsents()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { consentList -> this.consentList = consentList },
                        { throwable -> logger.e("DefaultPrivacyManager", "Error during updateLocalList", throwable) })
    }

    companion object
}
