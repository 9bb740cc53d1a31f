/*
 * Reports privacy states (location permission, location providers, ad personalization) through
 * callbacks, matching the shape PrivacySettingsPaneView expects for isSettingEnabled. The location
 * checks call back synchronously on the caller's thread; the advertising check calls back on a new
 * thread.
 */
package com.weather.privacy.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v4.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.weather.privacy.logging.UiLogger
import java.io.IOException
import java.util.concurrent.TimeoutException

fun getLocationPermissionStatus(context: Context, callback: (isAllowed: Boolean) -> Unit) {
    val result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    // Only fine location is checked; coarse-only access counts as not allowed.
    val isAllowed = result == PackageManager.PERMISSION_GRANTED

    UiLogger.d("StatusUtils", "location allowed: ${isAllowed}")
    callback(isAllowed)
}

fun getLocationServicesEnabled(context: Context, callback: (isEnabled: Boolean) -> Unit) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Each provider is checked in its own try, so one failing counts as false without hiding the
    // other.
    val gpsEnabled = try {
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    } catch (e: Exception) {
        UiLogger.d("StatusUtils", "Error getting if GPS is enabled", e)
        false
    }

    val networkEnabled = try {
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
        UiLogger.d("StatusUtils", "Error getting if Network-GPS is enabled", e)
        false
    }

    // True if either provider is on; for example GPS off and network on gives true.
    callback(gpsEnabled || networkEnabled)
}

/**
 * Both inner checks are synchronous, so the callback runs once before this returns, with true only
 * when permission is granted and a provider is on.
 */
fun getLocationPermissionAndGpsStatus(context: Context, callback: (isEnabled: Boolean) -> Unit) {
    getLocationPermissionStatus(context) { permissionIsAllowed ->
        getLocationServicesEnabled(context) { gpsAvailable ->
            callback(permissionIsAllowed && gpsAvailable)
        }
    }
}

/**
 * The ad-id lookup blocks and may not run on the main thread; the callback therefore runs on this
 * worker thread, and UI updates must be posted.
 */
fun getAdvertisingStatus(context: Context, callback: (isAllowed: Boolean) -> Unit) {
    Thread(Runnable {
        try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled()
            callback(!limitAdTrackingEnabled)
            UiLogger.d("StatusUtils", "advertising personalized ${!limitAdTrackingEnabled}")
        } catch (e: TimeoutException) {
            UiLogger.d("StatusUtils", "Request to get the advertising status timed out", e)
            callback(true)
        } catch (e: IOException) {
            UiLogger.d("StatusUtils", "Error getting ad id (unrepairable)", e)
            callback(true)
        } catch (e: GooglePlayServicesNotAvailableException) {
            UiLogger.d("StatusUtils", "Error getting ad id (unrepairable)", e)
            callback(true)
        } catch (e: GooglePlayServicesRepairableException) {
            UiLogger.d("StatusUtils", "Error getting ad id (repairable)", e)
            callback(true)
        }
    }).start()
}
