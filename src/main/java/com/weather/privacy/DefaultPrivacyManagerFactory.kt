package com.weather.privacy

import android.content.Context
import com.weather.privacy.data.PrivacyConfigRepository
import com.weather.privacy.data.db.PurposeDao
import com.weather.privacy.logging.Logger
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.util.Locale

/**
 * Builds a [DefaultPrivacyManager] once the current and prior configs are read; [ConfigResultMapper]
 * turns the pair of outcomes into the manager or the first error.
 */
internal class DefaultPrivacyManagerFactory(internal val kitConfig: PrivacyKitConfig,
                                            internal val repository: PrivacyConfigRepository,
                                            internal val logger: Logger,
                                            internal val context: Context,
                                            internal val purposeDao: PurposeDao) : PrivacyManagerFactory {

    /**
     * The consents last read for a built manager.
     */
    internal var consentList: List<Consent> = emptyList()

    override fun buildPrivacyManager(consentWriter: ConsentProvider, appId: String, setId: String): Single<PrivacyManager> {
        // Each source is materialized, so an error or an empty prior config arrives as a value.
        val current = repository.getCurrentConfig(Locale.getDefault(), appId, setId)
                .toObservable().materialize().firstOrError()
        val prior = repository.getPriorConfig().toObservable().materialize().firstOrError()
        return Single.zip(current, prior, BiFunction { c: Notification<PrivacyConfig>, p: Notification<PrivacyConfig> -> c to p })
                .flatMap(ConfigResultMapper(this, consentWriter, appId, setId))
                .map { it as PrivacyManager }
    }
}
