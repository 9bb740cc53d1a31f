package com.weather.privacy

import com.weather.privacy.logging.UiLogger

/**
 * Data subject requests made from [com.weather.privacy.ui.GdprControlsActivity]. The kit has no
 * transport for them, so each request is recorded in the log.
 */
object DataControls {
    private const val TAG = "DataControls"

    @JvmStatic
    fun exportData(email: String) {
        UiLogger.d(TAG, "Data export requested for $email")
    }

    @JvmStatic
    fun exportPortableData(email: String) {
        UiLogger.d(TAG, "Portable data export requested for $email")
    }
}
