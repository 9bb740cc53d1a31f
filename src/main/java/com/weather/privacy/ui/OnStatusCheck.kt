/*
 * Defines checks that report whether a feature is on. Each check passes a Boolean to a callback
 * instead of returning it, and each is tied to a lookup string. Location, LocationAndGps and
 * Advertising each hand the activity and callback to a matching status helper.
 */
package com.weather.privacy.ui

import android.app.Activity

abstract class OnStatusCheck : UiAction {
    abstract operator fun invoke(activity: Activity, callback: (isOn: Boolean) -> Unit): Unit

    companion object {
        /**
         * Check the permissions for location
         */
        @JvmStatic
        val Location: OnStatusCheck = object : OnStatusCheck() {
            override fun invoke(activity: Activity, callback: (isOn: Boolean) -> Unit) {
                getLocationPermissionStatus(activity, callback)
            }

            override fun getLookupString(): String {
                return "Status_Location"
            }
        }
        val LocationAndGps: OnStatusCheck = object : OnStatusCheck() {
            override fun invoke(activity: Activity, callback: (isOn: Boolean) -> Unit) {
                getLocationPermissionAndGpsStatus(activity, callback)
            }

            override fun getLookupString(): String {
                return "Status_Location_And_Gps"
            }
        }
        @JvmStatic
        val Advertising: OnStatusCheck = object : OnStatusCheck() {
            override fun invoke(activity: Activity, callback: (isOn: Boolean) -> Unit) {
                getAdvertisingStatus(activity, callback)
            }

            override fun getLookupString(): String {
                return "Status_Advertising"
            }
        }
    }
}
