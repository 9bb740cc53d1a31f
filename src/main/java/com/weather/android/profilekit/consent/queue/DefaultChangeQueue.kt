package com.weather.android.profilekit.consent.queue

import com.google.gson.GsonBuilder
import com.weather.android.profilekit.aws.services.AmazonServices
import com.weather.android.profilekit.consent.ConsentDao
import com.weather.android.profilekit.consent.api.NetworkManager
import com.weather.android.profilekit.consent.queue.adapter.ProfileChangeQueueAdapter
import com.weather.android.profilekit.logging.Logger
import com.weather.android.profilekit.profile.ProfileManager
import com.weather.alps.ups.dsx.UpsProfile
import com.weather.privacy.Consent
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.util.Date

private const val TAG = "ProfileKit"

/**
 * A class that implements the ChangeQueue interface.
 *
 * @property consentDao Consent database access
 * @property profileManager Profile service handler
 * @property amazonServices AWS services
 * @property log Logger
 * @property networkManager provides the UPS scheduler
 */
class DefaultChangeQueue(
        private val consentDao: ConsentDao,
        private val profileManager: ProfileManager,
        private val amazonServices: AmazonServices,
        private val log: Logger,
        private val networkManager: NetworkManager
) : ChangeQueue {

    /**
     * Time of the update sent in the change message, taken anew for each message
     */
    internal val updateTime: Date get() = Date()

    /**
     * Sends consent data to the change queue
     * @param geoIpCountryCode The country code based on the ip address of the device
     * @return a completable specifying whether the change queue was updated successfully or not
     */
    override fun sendUpdateMessage(geoIpCountryCode: String): Completable {
        // Pairs the profile with the local consents so both are available to build the message.
        val zipper = BiFunction<UpsProfile, List<Consent>, Pair<UpsProfile, List<Consent>>> { profile, consents ->
            profile to consents
        }
        // An empty consent store gives an empty list instead of completing with no value, so the
        // zip below still emits.
        val localConsentSingle = consentDao
                .fetch()
                .map { consents -> consents.map { it.toConsent() } }
                .toSingle(emptyList())
        // An error from either the profile or the consent source fails the whole send.
        return Single.zip(profileManager.getProfile(), localConsentSingle, zipper)
                .subscribeOn(networkManager.upsScheduler)
                .map { (profile, consents) ->
                    ProfileChangeQueueAdapter(profile.userId, geoIpCountryCode, consents, ChangeType.UPDATE, updateTime)
                }
                .flatMapCompletable { sendToChangeQueue(it) }
                .doOnError { log.w(TAG, "ChangeQueue: Error during sendUpdateMessage: ${it.message}") }
    }

    /**
     * Will check whether the consent data needs to be pushed to the change queue and if so it will call sendUpdateMessage.
     * @param geoIpCountryCode The country code based on the ip address of the device
     * @return a completable specifying whether the consent data was pushed to the change queue successfully or not
     */
    override fun checkAndSendUpdateMessage(geoIpCountryCode: String): Completable {
        return isPushToChangeQueueRequired()
                .subscribeOn(networkManager.upsScheduler)
                .flatMapCompletable { isPushRequired ->
                    if (isPushRequired) {
                        log.d(TAG, "ChangeQueue: Consent changes found")
                        // The profile and consents are read only when the check emits true.
                        sendUpdateMessage(geoIpCountryCode)
                    } else {
                        Completable.complete()
                    }
                }.doOnError { log.w(TAG, "ChangeQueue: Error during checkAndSendUpdateMessage: ${it.message}") }
    }

    /**
     * Serializes the change message, sends it to the change queue and marks the consent data as pushed
     */
    private fun sendToChangeQueue(changeMessage: ProfileChangeQueueAdapter): Completable {
        // Wrapped in fromAction so an exception from serializing or sending becomes this
        // Completable's error. Because of andThen, the consent data is marked pushed only after
        // the send succeeds, and a failed send leaves it unmarked.
        return Completable.fromAction {
            val payload = GsonBuilder().create().toJson(changeMessage)
            log.d(TAG, "ChangeQueue: payload = $payload")
            amazonServices.send(payload)
        }
                .andThen(markPushedToChangeQueue())
                .doOnComplete { log.d(TAG, "ChangeQueue: Completed pushing to change queue") }
                .doOnError { log.w(TAG, "ChangeQueue: Error pushing to change queue: ${it.message}") }
    }

    /**
     * Checks whether the consent data needs to be push to the change queue
     * @return a Single specifying whether the data needs to be push to the change queue
     */
    private fun isPushToChangeQueueRequired(): Single<Boolean> = consentDao
            .isMarkedPushedToChangeQueue()
            .flatMapSingle { isPushedInteger -> Single.just(isPushedInteger > 0) }

    /**
     * Marks the consent data as pushed to the change queue
     * @return a Completable signifying the database update was successful or not
     */
    private fun markPushedToChangeQueue(): Completable {
        // Deferred so the database write runs on subscription, not when the chain is built.
        return Completable.fromAction {
            consentDao.markPushedToChangeQueue()
        }
    }
}
