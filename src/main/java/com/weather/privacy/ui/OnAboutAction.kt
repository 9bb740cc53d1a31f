/*
 * Declares an invokable UI action that takes an activity and an optional PrivacyManager.
 */
package com.weather.privacy.ui

import android.app.Activity
import com.weather.privacy.PrivacyManager

abstract class OnAboutAction : UiAction {
    abstract operator fun invoke(activity: Activity, privacyManager: PrivacyManager?): Unit

    companion object
}
