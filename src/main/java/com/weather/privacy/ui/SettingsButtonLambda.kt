/*
 * Callback for a pane's settings button: each press looks up the settings action registered under
 * the behavior's key and runs it with the host activity.
 */
package com.weather.privacy.ui

import com.weather.privacy.PrivacyManager

internal class SettingsButtonLambda(
    private val behavior: PrivacySettingsActivity.Behavior,
    private val callee: InitViewSubscriber,
    private val settingsPaneView: PrivacySettingsPaneView,
    private val privacyManager: PrivacyManager) : () -> Unit {
    override fun invoke() {
        PrivacySettingsActivity.onButtonClickedAction[behavior.onSettingsKey]?.invoke(callee.getActivity())
    }
}
