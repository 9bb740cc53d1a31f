package com.weather.android.profilekit.consent.api

import android.content.Context
import android.net.ConnectivityManager
import com.weather.android.profilekit.ups.ProfileProvider
import com.weather.android.profilekit.ups.Ups
import com.weather.android.profilekit.ups.utils.net.NetworkUnavailableException
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * Provides the shared UPS [upsScheduler] and checks whether UPS calls can be made.
 */
open class DefaultNetworkManager(private val context: Context) : NetworkManager {

    /**
     * Schedulers.single() runs all work on one shared thread, so UPS tasks scheduled here run one
     * at a time, in order.
     */
    private val singleUpsScheduler: Scheduler by lazy { Schedulers.single() }

    override val upsScheduler: Scheduler
        get() = singleUpsScheduler

    /**
     * @return True if there is a network connection or one is being established, false otherwise
     */
    private fun isConnected(): Boolean {
        // activeNetworkInfo is null when no network is active.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A link that is still connecting counts as connected, so a later call can still fail.
        return null != activeNetwork && activeNetwork.isConnectedOrConnecting
    }

    /**
     * Checks for IllegalState or NetworkUnavailable issues that could be fixed by the user
     *
     * @return a completable error if there are issues, otherwise a completed Completable if the profile and network are good
     */
    override fun checkForUpsExceptions(profileProvider: ProfileProvider): Completable {
        // An error from isProfileReady is treated as ready, so the cookie and network checks
        // decide instead.
        return profileProvider.isProfileReady().onErrorReturnItem(true)
                .flatMapCompletable { isProfileReady ->
                    when {
                        // Checks run in this order and only the first failure is emitted:
                        // readiness, then cookie, then network.
                        !isProfileReady ->
                            Completable.error(IllegalStateException(
                                    "ProfileProvider.isProfileReady returned false indicating the profile is not yet ready to have calls made " +
                                            "to UPS with its cookie, which requires a created profile with the endpointId enabled. " +
                                            "Check the ProfileProvider is providing a cookie to a valid profile."))
                        // Rejects both a null and an empty cookie.
                        profileProvider.upsCookie.isNullOrEmpty() ->
                            Completable.error(IllegalStateException(
                                    "UPS indicated the profile is invalid. Check the cookie to see if the profile is logged out, session expired, or delete/doesn't exist. " +
                                            "Otherwise check that the ProfileProvider is providing a cookie to a valid profile."))
                        // The message names the UPS server the call would have reached.
                        !isConnected() -> Completable.error(NetworkUnavailableException("Network unavailable ${Ups.getInstance().upsDsxServer}"))
                        else -> Completable.complete()
                    }
                }
    }
}
