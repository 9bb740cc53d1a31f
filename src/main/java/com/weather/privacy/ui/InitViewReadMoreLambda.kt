/*
 * Callback for a pane's read-more button: each call looks up the about action registered under the
 * behavior's key and runs it with the host activity and privacy manager.
 */
package com.weather.privacy.ui

import android.app.Activity

import com.weather.privacy.PrivacyManager

internal class InitViewReadMoreLambda(
    private val behavior: PrivacySettingsActivity.Behavior,
    private val callee: InitViewSubscriber,
    private val settingsPaneView: PrivacySettingsPaneView,
    private val privacyManager: PrivacyManager): () -> Unit {
        override fun invoke() {
            // If no action is registered under the key, this does nothing.
            PrivacySettingsActivity.onReadMoreAction[behavior.onAboutKey]?.invoke(callee.getActivity() as Activity, privacyManager)
        }
    }
