/*
 * Provides actions that each open a system settings screen from an activity, each identified by a
 * lookup string. On Android M and later, Location opens this app's details screen, where runtime
 * permissions are managed. On older versions it opens the device location source settings.
 * Advertising fires the Google Play services ads privacy intent.
 */
package com.weather.privacy.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Data to open settings.
 *
 * Call invoke() to open the matching settings screen. Other implementations
 * may open their own settings by extending this class.
 */
abstract class OnSettingsAction : UiAction {
    abstract operator fun invoke(activity: Activity): Unit

    companion object {
        @JvmStatic
        val Location: OnSettingsAction = object : OnSettingsAction() {
            override fun invoke(activity: Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // A package-scheme URI holding this app's package name selects this app's
                    // details page.
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    activity.startActivity(intent)
                } else {
                    activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }

            override fun getLookupString(): String {
                return "Settings_Location"
            }
        }
        @JvmStatic
        val Advertising: OnSettingsAction = object : OnSettingsAction() {
            override fun invoke(activity: Activity) {
                // startActivity throws ActivityNotFoundException if no installed app handles this
                // action.
                activity.startActivity(Intent("com.google.android.gms.settings.ADS_PRIVACY"))
            }

            override fun getLookupString(): String {
                return "Settings_Advertising"
            }
        }
    }
}
