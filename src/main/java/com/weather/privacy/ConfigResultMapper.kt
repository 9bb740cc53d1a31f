/*
 * Turns the current and prior config load results into a Single that builds a
 * DefaultPrivacyManager, or fails with the first error found. The current result is checked before
 * the prior one, and only the current value is used after that. If the kit config has an override
 * policy, it replaces the config's policy. Consents are then fetched and saved on the shared
 * factory before the manager is built from that list.
 */
package com.weather.privacy

import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.functions.Function

internal class ConfigResultMapper(private val factory: DefaultPrivacyManagerFactory,
                         private val consentProvider: ConsentProvider,
                         private val appId: String,
                         private val setId: String) : Function<Pair<Notification<PrivacyConfig>, Notification<PrivacyConfig>>, Single<out PrivacyManager>>{


    override fun apply(it: Pair<Notification<PrivacyConfig>, Notification<PrivacyConfig>>): Single<out PrivacyManager> {
        // If both loads failed, only the current config's error is logged and returned.
        if (it.first.isOnError) {
            factory.logger.e(TAG, "Error getting current config", it.first.error!!)
            return Single.error(it.first.error!!)
        }
        if (it.second.isOnError) {
            factory.logger.e(TAG, "Error getting prior config", it.second.error!!)
            return Single.error(it.second.error!!)
        }

        var tmpConfig = it.first.value!!
        // The override changes the config handed to the manager. The same override is also passed
        // to the repository below.
        factory.kitConfig.overridePrivacyPolicy?.let { override -> tmpConfig = tmpConfig.copy(policy = override) }
        factory.logger.d(TAG, "Success getting config: " + it.first.value)

        // Build the consent updater with the location and personalized ads status checkers
        val consentUpdater = ConsentUpdater(
                consentProvider,
                factory.purposeDao,
                StatusChecker.LocationAndGpsStatusChecker(factory.context),
                StatusChecker.PersonalizeAdsStatusChecker(factory.context),
                factory.logger)

        // A failed consent lookup becomes an empty list, so the manager is still built and reports
        // nothing authorized.
        return consentProvider.getConsents().onErrorReturnItem(emptyList())
                .map { consents ->
                    factory.consentList = consents
                    DefaultPrivacyManager(
                            consentList = factory.consentList,
                            config = tmpConfig,
                            configRepo = AppLockedPrivacyConfigRepository(factory.repository, appId, setId, factory.kitConfig.overridePrivacyPolicy),
                            consentProvider = consentProvider,
                            logger = factory.logger,
                            purposeDao = factory.purposeDao,
                            consentUpdater = consentUpdater)
                }
    }

    companion object {
        /**
         * The tag carries the factory's name, so these logs appear under the factory's entries.
         */
        const val TAG = "DefaultPrivacyManagerFactory"
    }

}
