package com.weather.android.profilekit.consent.queue

import io.reactivex.Completable

/**
 * Interface defining API for Change Queue functionality
 */
interface ChangeQueue {
    /**
     * Sends an update message to UPS via ChangeQueue
     * @param geoIpCountryCode The geo detected Country Code
     * @return result of message send
     */
    fun sendUpdateMessage(geoIpCountryCode: String): Completable

    /**
     * Checks if an update message needs to be sent to UPS via ChangeQueue. If yes, calls send to
     * Change Queue method.
     * @param geoIpCountryCode The geo detected Country Code
     * @return result of message send.
     */
    fun checkAndSendUpdateMessage(geoIpCountryCode: String): Completable
}
