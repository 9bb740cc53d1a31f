package com.weather.android.profilekit.consent.api

import com.weather.android.profilekit.ups.ProfileProvider
import io.reactivex.Completable
import io.reactivex.Scheduler

/**
 * Provides the shared UPS [upsScheduler] and checks whether UPS calls can be made.
 */
interface NetworkManager {

    /**
     * DefaultNetworkManager returns the same single-thread scheduler on every read, so UPS work on
     * it is serialized.
     */
    val upsScheduler: Scheduler

    /**
     * Checks for IllegalState and NetworkUnavailable exceptions that could be fixed by user action
     * @param profileProvider interface for accessing the necessary data about profiles including the UPS cookie
     * @return Completable.complete() if all is good, or an error Completable describing the problem to show the user
     */
    fun checkForUpsExceptions(profileProvider: ProfileProvider): Completable
}
