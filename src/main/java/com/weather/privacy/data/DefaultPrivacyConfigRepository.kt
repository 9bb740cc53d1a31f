/*
 * Serves privacy configs from a local database, falling back to or refreshing from a remote API.
 * getCurrentConfig drops a stored config that is past the max cache age or has a changed locale,
 * and passes the rest through CurrentConfigMapper, which may start a background refresh; an empty
 * or failed read becomes an API fetch. getCurrentConfigFromApi validates headers and body, saves
 * the built config and emits it. The refresh Disposable is shared with CurrentConfigMapper, which
 * checks and replaces it under a lock on this repository.
 */
package com.weather.privacy.data

import com.weather.privacy.PrivacyConfig
import com.weather.privacy.PrivacyKitConfig
import com.weather.privacy.PrivacyPolicy
import com.weather.privacy.getLocaleString
import com.weather.privacy.isOlderThan
import com.weather.privacy.data.api.InvalidApiResponseException
import com.weather.privacy.data.api.PrivacyConfigApi
import com.weather.privacy.data.db.PrivacyKitDb
import com.weather.privacy.logging.Logger
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.Date
import java.util.Locale

internal class DefaultPrivacyConfigRepository(private val api: PrivacyConfigApi,
                                              private val db: PrivacyKitDb,
                                              logger: Logger,
                                              config: PrivacyKitConfig)
    : PrivacyConfigRepository {

    /**
     * Exposed as internal so CurrentConfigMapper can log through it and read the min cache age
     * settings from the config below.
     */
    internal val logger: Logger = logger
    internal val config: PrivacyKitConfig = config

    /**
     * Set only after a response has passed validation, and used as the new config's date, so the
     * cache age checks measure from that moment.
     */
    private var lastApiFetchTime: Date = Date(-1L)

    /**
     * CAUTION!!! This must be a volatile var for proper thread safety. This is because it is
     * used in the [CurrentConfigMapper]. When that is mapping the current config from db, it
     * checks this to determine if a refresh is already in progress. Because of threading, there
     * can be multiple different threads mapping config data, so a volatile is needed to make sure
     * that the instance set by one thread is visible to other threads to check that a request is
     * in progress.
     */
    @Volatile
    internal var observingRefreshOnMinAgeExpiration: Disposable = Disposables.disposed()

    override fun getCurrentConfig(locale: Locale, appId: String, setId: String): Single<PrivacyConfig> {
        logger.d(TAG, "Getting current config from DB")
        return db.privacyConfigDao()
                .loadCurrent()
                .doOnComplete {
                    logger.d(TAG, "No current config in DB")
                }
                .map {
                    val config = it.toPrivacyConfig()
                    logger.d(TAG, "Got current config from DB: $config")
                    config
                }
                .filter {
                    // Here config is the repository's PrivacyKitConfig field, not the mapped
                    // value; a config older than maxCacheAge is dropped so the API is used
                    // instead.
                    val maxAge = it.date.isOlderThan(config.maxCacheAge, config.cacheAgeUnits)
                    val status = if (maxAge) "STALE" else "USABLE"
                    logger.d(TAG, "Current config from DB is $status")
                    !maxAge
                }
                .filter {
                    // A stored config is discarded on a locale change even when it is within the
                    // max cache age.
                    val didLocaleChange: Boolean = it.localeChanged(locale)
                    if (didLocaleChange) {
                        logger.d(TAG, "Locale change detected, fetch config from API")
                    }
                    !didLocaleChange
                }
                .map(CurrentConfigMapper(this, locale, appId, setId))
                .switchIfEmpty(Single.defer {
                    // Deferred so the API request is built, and its log line written, only when
                    // the DB path yields nothing.
                    getCurrentConfigFromApi(locale, appId, setId)
                })
                .onErrorResumeNext(Single.defer {
                    // Errors from the DB read, the mapper, or the fetch started by switchIfEmpty
                    // all resume into a fresh API fetch, so a failing call can be attempted twice.
                    getCurrentConfigFromApi(locale, appId, setId)
                })
    }

    override fun getPriorConfig(): Maybe<PrivacyConfig> {
        logger.d(TAG, "Getting prior config from DB")
        // Unlike the current config, an empty or failed prior read is not replaced by an API call;
        // errors are logged and passed on.
        return db.privacyConfigDao()
                .loadPrior()
                .map(PriorConfigMapper)
                .doOnComplete {
                    logger.d(TAG, "No prior config in DB")
                }
                .doOnSuccess {
                    logger.d(TAG, "Got prior config from DB: $it")
                }
                .doOnError { e ->
                    logger.e(TAG, "Error getting prior config from DB", e)
                }
    }

    internal fun getCurrentConfigFromApi(locale: Locale, appId: String, setId: String): Single<PrivacyConfig> {
        logger.d(TAG, "Fetching current config from API")
        val localeString = getLocaleString(locale)
        return api.getPurposes(localeString, appId, setId)
                .flatMap {
                    // An error carried inside the wrapped result is re-emitted as the Single's
                    // error rather than thrown.
                    if (it.isError) {
                        logger.e(TAG, "Error response getting current config from API", it.error()!!)
                        Single.error<PrivacyConfig>(it.error())
                    } else {
                        val geoIpCode = it.response()?.headers()?.get("TWC-Geoip-Country")
                        val twcPrivacyHeader = it.response()?.headers()?.get("TWC-Privacy")
                        val purposes = it.response()?.body()
                        // All three parts are required; any missing one leads to the incomplete
                        // response branch below.
                        if (geoIpCode != null && twcPrivacyHeader != null && purposes != null) {
                            val privacyPolicy = try {
                                // Locale.ROOT keeps uppercasing free of device-specific case
                                // rules, so the header matches enum constant names the same way
                                // everywhere; an unknown name makes valueOf throw.
                                PrivacyPolicy.valueOf(twcPrivacyHeader.uppercase(Locale.ROOT))
                            } catch (e: IllegalArgumentException) {
                                val errMsg = "Invalid response from API, TWC-Privacy header was '$twcPrivacyHeader'"
                                logger.e(TAG, errMsg)
                                return@flatMap Single.error<PrivacyConfig>(InvalidApiResponseException(errMsg))
                            }
                            val purposeList = try {
                                // Any exception from the conversion, not only format errors, is
                                // reported as an invalid response.
                                purposes.toPurposeList(config.dsxCmsApiUrl)
                            } catch (e: Throwable) {
                                val errMsg = "Invalid response from API, purposes payload not in expected format"
                                logger.e(TAG, errMsg, e)
                                return@flatMap Single.error<PrivacyConfig>(InvalidApiResponseException(errMsg))
                            }
                            lastApiFetchTime = Date()
                            // This local config shadows the field, so the reprompt days below are
                            // read through this.config.
                            val config = PrivacyConfig(
                                    appId,
                                    setId,
                                    geoIpCode,
                                    this.config.repromptDays,
                                    privacyPolicy,
                                    purposeList,
                                    lastApiFetchTime,
                                    localeString)
                            logger.d(TAG, "Got current config from API: $config, saving to DB")
                            // The write is issued before the config is emitted, so an exception
                            // thrown here surfaces as an error instead of a value.
                            db.privacyConfigDao().updateCurrent(config,db.purposeDao())
                            Single.just(config)
                        } else {
                            // Example: with only the TWC-Privacy header missing, the message reads
                            // "Incomplete response from API, TWC-Privacy header missing".
                            val errorMsg = StringBuilder("Incomplete response from API")
                            if (geoIpCode == null) errorMsg.append(", TWC-Geoip-Country header missing")
                            if (twcPrivacyHeader == null) errorMsg.append(", TWC-Privacy header missing")
                            if (purposes == null) errorMsg.append(", body/purposes missing")
                            logger.e(TAG, errorMsg.toString())
                            Single.error<PrivacyConfig>(InvalidApiResponseException(errorMsg.toString()))
                        }
                    }
                }
                .doOnError { e ->
                    logger.e(TAG, "Error getting current config from API", e)
                }
    }

    companion object {
        internal const val TAG = "DefaultPrivacyConfigRepo"
    }
}
