package com.weather.android.profilekit.ups

import com.weather.android.profilekit.ups.dsx.UpsLocation
import com.weather.android.profilekit.ups.dsx.UpsProfile
import com.weather.android.profilekit.ups.exception.UpsException

/**
 * Core functions for local / remote syncing of user data.
 */
interface SyncProvider {
    /**
     * Executes proposed local syncing of locations. The locations that are saved locally should
     * be returned for upload.
     */
    @Throws(UpsException::class)
    fun syncLocations(locations: List<UpsLocation>) : List<UpsLocation>

    /**
     * Executes proposed local syncing of a user's alert preferences.
     *
     * @param upsCookie User's current UPS cookie.
     * @param profile User's downloaded UPS profile.
     * @param stopWxAlerts Whether wx alerts are enabled
     */
    @Throws(UpsException::class)
    fun syncAlerts(upsCookie: String, profile: UpsProfile, stopWxAlerts: Boolean): Boolean
}
