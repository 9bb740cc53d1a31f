package com.weather.privacy.ui

import android.widget.TextView

// Picks the enabled or disabled text and shows it on the UI thread.
class UpdateStatusTextListener(private val view: PrivacySettingsPaneView,
                               val statusText: TextView?) : (Boolean) -> Unit {
    /**
     * May be called on a background thread, as getAdvertisingStatus does; posting moves the text
     * change onto the view's UI thread.
     */
    override fun invoke(enabled: Boolean) {
        val id = if (enabled) view.settingEnabledText else view.settingDisabledText
        view.post(StatusTextRunnable(this, id))
    }
}
