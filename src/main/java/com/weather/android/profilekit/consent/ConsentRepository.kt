/*
 * Stores privacy consents in a local DAO and mirrors them to a remote profile service through
 * AccountApi. saveConsent compares the new consent with the stored row for the same purpose and
 * writes locally only when authorization, system-set state or sync status calls for it. After that
 * write it starts a detached remote save, which updates an existing remote record by UUID or
 * creates a new one. A successful create returns a UUID that is written back locally before the
 * row is marked synced, while a 409 starts a reconciliation that copies UUIDs from the remote
 * profile onto local rows that lack them.
 */
package com.weather.android.profilekit.consent

import com.weather.android.profilekit.consent.api.AccountApi
import com.weather.android.profilekit.consent.api.ConsentApiAdapter
import com.weather.android.profilekit.consent.api.NetworkManager
import com.weather.android.profilekit.consent.api.UpsNetworkUtil
import com.weather.android.profilekit.logging.Logger
import com.weather.android.profilekit.profile.ProfileManager
import com.weather.android.profilekit.ups.ProfileProvider
import com.weather.privacy.Consent
import com.weather.privacy.ConsentProvider

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

/**
 * Implements ConsentProvider; reads come only from the DAO, and the detached remote save is
 * subscribed on the network manager's UPS scheduler.
 */
class ConsentRepository(
        private val consentDao: ConsentDao,
        private val profileManager: ProfileManager,
        private val accountApi: AccountApi,
        private val profileProvider: ProfileProvider,
        private val log: Logger,
        private val networkManager: NetworkManager
) : ConsentProvider {

    /**
     * toSingle turns an empty DAO result into an error rather than an empty list, and that error
     * is logged before it reaches the caller.
     */
    override fun getConsents(): Single<List<Consent>> =
            fetchLocalConsents()
                    .map { consents -> consents.map { it.toConsent() } }
                    .toSingle()
                    .doOnError { log.e(TAG, "Error during getConsents", it) }

    /**
     * When getConsentToSave filters the consent out, the Maybe is empty and the Completable
     * completes with no local or remote write. The remote save starts only after the local insert
     * completes, and its outcome never affects this Completable.
     */
    override fun saveConsent(consent: Consent): Completable =
            getConsentToSave(consent)
                    .flatMapCompletable { (_, uuid) ->
                        saveConsentToLocalCache(consent, uuid)
                                .doOnComplete { saveConsentToRemoteProfile(consent) }
                    }
                    .doOnError {
                        log.e(TAG, "Error during saveConsent: ${consent.purposeId}", it)
                    }

    /**
     * With no stored row for the purpose, an adapter wrapping the new consent stands in as the
     * stored value. The UUID passed on comes from the stored row, so the local write can keep it.
     */
    private fun getConsentToSave(newConsent: Consent): Maybe<Pair<Consent, String?>> =
            consentDao.fetch(newConsent.purposeId)
                    .defaultIfEmpty(ConsentDbAdapter(newConsent, profileProvider.uuid))
                    .filter { shouldSaveConsent(it, newConsent) }
                    .map { Pair(newConsent, it.uuid) }

    /**
     * Example: a stored row with authorized=true, the same systemSet and synced_to_ups=true,
     * compared with a new consent with authorized=true, gives false, so nothing is written.
     * Changing the new consent to authorized=false, or having an unsynced row, gives true.
     */
    private fun shouldSaveConsent(adapter: ConsentDbAdapter, consent: Consent): Boolean {
        val authChanged: Boolean = adapter.authorized != consent.authorized
        val updateSystemSet: Boolean = adapter.system_set != consent.systemSet
        val notSynced: Boolean = !adapter.synced_to_ups

        val shouldUpdate: Boolean = authChanged || updateSystemSet || notSynced

        log.d(TAG, "Should update = $shouldUpdate " +
                "(changes seen in: auth=$authChanged, " +
                "updateSystemSet='$updateSystemSet', " +
                "notSynced=$notSynced)")
        return shouldUpdate
    }

    private fun fetchLocalConsents(): Maybe<List<ConsentDbAdapter>> =
            consentDao.fetch()

    private fun fetchRemoteConsents(): Maybe<List<ConsentDbAdapter>> =
            profileManager.getProfile()
                    .flatMapMaybe { Maybe.just(it.consents.map(ConsentApiAdapter::toConsentDbAdapter)) }

    /**
     * Both branches defer the insert until subscription, and only a non-null UUID is passed into
     * the row, through the three-argument adapter.
     */
    internal fun saveConsentToLocalCache(consent: Consent, uuid: String?): Completable =
            when (uuid != null) {
                true -> Completable.fromAction { consentDao.insert(ConsentDbAdapter(consent, uuid, profileProvider.uuid)) }
                false -> Completable.fromAction { consentDao.insert(ConsentDbAdapter(consent, profileProvider.uuid)) }
            }

    /**
     * Re-reads the row just written, so the choice between update and create reflects the latest
     * local state. Failures are only logged, and the returned Disposable is the only handle for
     * cancelling the work.
     */
    internal fun saveConsentToRemoteProfile(newConsent: Consent): Disposable =
            consentDao.fetch(newConsent.purposeId)
                    .defaultIfEmpty(ConsentDbAdapter(newConsent, profileProvider.uuid))
                    .flatMapCompletable { localConsent ->
                        localConsent.uuid?.let {
                            updateRemoteConsent(newConsent, it)
                        } ?: createRemoteConsent(newConsent)
                    }
                    .subscribeOn(networkManager.upsScheduler)
                    .subscribe(
                            { log.i(TAG, "Success remote save ... $newConsent") },
                            { log.w(TAG, "Error remote save ... ${newConsent.purposeId} : ${it.message}") })

    /**
     * UPS preconditions are checked before the consent is posted with the profile's cookie.
     */
    private fun createRemoteConsent(consent: Consent): Completable =
            ConsentApiAdapter(consent, profileProvider.uuid)
                    .also {
                        log.d(TAG, "Creating remote ... $it")
                    }
                    .let { apiAdapter ->
                        networkManager.checkForUpsExceptions(profileProvider)
                                .andThen(accountApi.createConsent(profileProvider.upsCookie, apiAdapter))
                                .flatMapCompletable { res ->
                                    when {
                                        res.isSuccessful -> {
                                            // A successful body is decoded as a UTF-8 string and
                                            // stored as the row's UUID, and the row is marked
                                            // synced only after that insert.
                                            res.body()?.bytes()
                                                    .let {
                                                        when (it) {
                                                            // A successful status with no body fails the save
                                                            // and leaves the row unsynced, so shouldSaveConsent
                                                            // lets a later save try again.
                                                            null -> Completable.error(Exception("UPS getProfile returned successful but the body did not contain/deserialize the expected JSON. ${res.code()}."))
                                                            else -> {
                                                                saveConsentToLocalCache(consent, String(it, Charsets.UTF_8))
                                                                        .andThen(markSyncedToUps(consent))
                                                            }
                                                        }
                                                    }

                                        }
                                        // Instead of failing on a 409, the code reconciles local
                                        // UUIDs with the remote profile.
                                        res.code() == 409 -> {
                                            log.d(TAG, "UPS returned 409: Attempting to sync with remote...")
                                            resolveMissingUuids()
                                        }
                                        else -> {
                                            Completable.error(UpsNetworkUtil.consentException(res))
                                        }
                                    }

                                }
                    }

    /**
     * markSyncedToUps runs only if the update response was successful. An error skips it and
     * propagates to the caller.
     */
    private fun updateRemoteConsent(consent: Consent, uuid: String): Completable =
            ConsentApiAdapter(consent, profileProvider.uuid)
                    .also { log.d(TAG, "Updating remote ... $it") }
                    .let {
                        accountApi.updateConsent(profileProvider.upsCookie, it, uuid)
                                .flatMapCompletable { res ->
                                    when {
                                        res.isSuccessful -> Completable.complete()
                                        else -> Completable.error(UpsNetworkUtil.consentException(res))
                                    }
                                }
                    }.andThen(markSyncedToUps(consent))

    /**
     * Maybe.zip yields nothing if either the local or the remote Maybe is empty. In that case the
     * Completable completes without touching any row.
     */
    private fun resolveMissingUuids(): Completable {
        val biFunction = BiFunction<List<ConsentDbAdapter>, List<ConsentDbAdapter>, Pair<List<ConsentDbAdapter>, List<ConsentDbAdapter>>> { local, remote ->
            Pair(local, remote)
        }
        return Maybe.zip(
                fetchLocalConsents(),
                fetchRemoteConsents(),
                biFunction
        )
                .flatMapObservable { dbConsents -> getMissingUuids(dbConsents.first, dbConsents.second) }
                .flatMapCompletable { adapter ->
                    adapter.uuid?.let { uuid ->
                        log.d(TAG, "Resolved UUID consent: ${adapter.purpose_id}, uuid='$uuid'")
                        // This DAO update runs as soon as each item arrives, before the returned
                        // remote update is subscribed, so the local UUID is set even if that
                        // update later fails.
                        consentDao.updateUuid(adapter.purpose_id, uuid)
                        updateRemoteConsent(adapter.toConsent(), uuid)
                    } ?: run {
                        log.w(TAG, "Missing UUID consent: ${adapter.purpose_id}")
                        // A matched remote record with a null UUID fails the whole reconciliation.
                        Completable.error(Exception("Remote consent was missing its UUID"))
                    }
                }
    }

    // Emits each local consent without a UUID, carrying the UUID of the matching remote consent.
    private fun getMissingUuids(localConsents: List<ConsentDbAdapter>, remoteConsents: List<ConsentDbAdapter>): Observable<ConsentDbAdapter> =
            Observable.create({ subscriber: ObservableEmitter<ConsentDbAdapter> ->
                localConsents
                        .filter { it.uuid?.isEmpty() ?: true }
                        .map { consentToFind ->
                            remoteConsents
                                    .filter { remoteConsent -> consentToFind.purpose_id == remoteConsent.purpose_id }
                                    .filter { remoteConsent -> consentToFind.endpoint_id == remoteConsent.endpoint_id }
                                    .map { remoteConsent ->
                                        subscriber.onNext(ConsentDbAdapter(consentToFind.toConsent(), remoteConsent.uuid, profileProvider.uuid))
                                    }
                        }

                // Completion is signalled only after every local consent has been scanned. A local
                // consent with no remote match emits nothing, and one with several matches emits
                // once per match.
                subscriber.onComplete()
            })

    /**
     * The write is deferred until subscription, so inside an andThen chain it runs only after the
     * preceding step completes.
     */
    private fun markSyncedToUps(consent: Consent): Completable =
            Completable.fromAction { consentDao.markSyncedToUps(consent.purposeId) }

    fun clearConsents(): Completable =
            Completable.fromAction {
                log.d(TAG, "Clearing all local consents from the database...")
                // Removes every local row, including stored UUIDs and sync flags, and runs only
                // when the Completable is subscribed.
                consentDao.deleteAll()
            }

    companion object {
        /**
         * This log tag is shared by every message from this repository.
         */
        private const val TAG = "ProfileKit"
    }
}
