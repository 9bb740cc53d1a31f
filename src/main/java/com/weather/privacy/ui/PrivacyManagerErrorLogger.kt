/*
 * Error consumer for the settings screen's privacy manager subscription: a failure is only logged
 * under the activity's tag and is not rethrown.
 */
package com.weather.privacy.ui

import com.weather.privacy.logging.UiLogger

import io.reactivex.functions.Consumer

internal object PrivacyManagerErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        UiLogger.e(PrivacySettingsActivity.TAG, "Failed to get privacy manager when creating settings screen", t)
    }

}
