/*
 * Wraps the account API's profile fetch and delete calls as Rx streams that turn any
 * non-successful HTTP response into an error built by UpsNetworkUtil. getProfile runs the network
 * manager's UPS exception check first and calls the API only after that check completes.
 * deleteProfile skips the check. Both subscribe on the network manager's UPS scheduler.
 */
package com.weather.android.profilekit.profile

import com.weather.android.profilekit.consent.api.AccountApi
import com.weather.android.profilekit.consent.api.NetworkManager
import com.weather.android.profilekit.consent.api.UpsNetworkUtil
import com.weather.android.profilekit.logging.Logger
import com.weather.android.profilekit.ups.ProfileProvider
import com.weather.alps.ups.dsx.UpsProfile
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Default implementation of [ProfileManager].
 */
class DefaultProfileManager(
        private val profileProvider: ProfileProvider,
        private val accountApi: AccountApi,
        private val log: Logger,
        private val networkManager: NetworkManager
): ProfileManager {
    /**
     * The UPS cookie is read when this method is called, not when the returned Single is
     * subscribed.
     */
    override fun getProfile(): Single<UpsProfile> =
            networkManager.checkForUpsExceptions(profileProvider)
                    .andThen(accountApi.getProfile(profileProvider.getUpsCookie()))
                    .flatMap { response ->
                        when (response.isSuccessful) {
                            // A successful response with a null body still errors, and the message
                            // carries the HTTP code.
                            true -> response.body()?.let { Single.just(it) }
                                    ?: Single.error(Exception("UPS getProfile returned successful but the body did not contain/deserialize the expected JSON. : ${response.code()}"))
                            else -> Single.error(UpsNetworkUtil.profileException(response))
                        }
                    }
                    .subscribeOn(networkManager.upsScheduler)

    /**
     * Unlike getProfile, no UPS exception check runs before the request.
     */
    override fun deleteProfile(): Completable =
            accountApi.deleteProfile(profileProvider.getUpsCookie())
                    .flatMapCompletable { response ->
                        when (response.isSuccessful) {
                            // A successful delete completes and ignores any response body.
                            true -> Completable.complete()
                            else -> Completable.error(UpsNetworkUtil.profileException(response))
                        }
                    }
                    .subscribeOn(networkManager.upsScheduler)
}
