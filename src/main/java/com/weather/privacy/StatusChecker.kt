/*
 * Wraps callback-based device checks from the ui package as RxJava Singles. Each subclass calls
 * its helper once per subscription and emits the Boolean it reports.
 */
package com.weather.privacy

import android.content.Context

import com.weather.privacy.ui.getAdvertisingStatus
import com.weather.privacy.ui.getLocationPermissionAndGpsStatus
import com.weather.privacy.ui.getLocationPermissionStatus

import io.reactivex.Single

/**
 * Check and calculate the status of a setting on the device.
 */
sealed class StatusChecker {

    /**
     * Each call returns a cold Single, and nothing runs until it is subscribed.
     */
    abstract fun checkStatus(): Single<Boolean>

    class LocationStatusChecker(private val context: Context) : StatusChecker() {
        override fun checkStatus(): Single<Boolean> {
            // Single.create defers the permission check until subscription, and resubscribing
            // repeats it.
            return Single.create { singleSubscriber ->
                getLocationPermissionStatus(context) { locationAuth ->
                    singleSubscriber.onSuccess(locationAuth)
                }
            }
        }
    }

    class LocationAndGpsStatusChecker(private val context: Context) : StatusChecker() {
        override fun checkStatus(): Single<Boolean> {
            // Reports one Boolean combining location permission and GPS state, as computed by the
            // helper.
            return Single.create { singleSubscriber ->
                getLocationPermissionAndGpsStatus(context) { locationAuth ->
                    singleSubscriber.onSuccess(locationAuth)
                }
            }
        }
    }

    class PersonalizeAdsStatusChecker(private val context: Context) : StatusChecker() {
        override fun checkStatus(): Single<Boolean> {
            // Emits the advertising status reported by getAdvertisingStatus.
            return Single.create { singleSubscriber ->
                getAdvertisingStatus(context) { adsAuth ->
                    singleSubscriber.onSuccess(adsAuth)
                }
            }
        }
    }
}
