/*
 * Status-check callback that takes a result callback: it finds the check registered under the
 * behavior's key and passes it the host activity and that callback.
 */
package com.weather.privacy.ui

import android.app.Activity

import com.weather.privacy.PrivacyManager

internal class StatusCheckLambda(
        private val behavior: PrivacySettingsActivity.Behavior,
        private val callee: InitViewSubscriber,
        private val settingsPaneView: PrivacySettingsPaneView,
        private val privacyManager: PrivacyManager): ((Boolean) -> Unit) -> Unit {
    override fun invoke(callback: (Boolean) -> Unit) {
        // If no check is registered under the key, the result callback is never called.
        PrivacySettingsActivity.onStatusCheckAction[behavior.onStatusCheckKey]?.invoke(callee.getActivity() as Activity, callback)
    }
}
