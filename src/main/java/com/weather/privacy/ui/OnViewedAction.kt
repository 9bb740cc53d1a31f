/*
 * Declares an action that runs with an activity when something is viewed, with DoNothing as a
 * no-op that still carries its own lookup string.
 */
package com.weather.privacy.ui

import android.app.Activity

abstract class OnViewedAction : UiAction {
    abstract operator fun invoke(activity: Activity): Unit

    companion object {
        val DoNothing: OnViewedAction = object : OnViewedAction() {
            override fun invoke(activity: Activity) {}

            override fun getLookupString(): String {
                return "On_Viewed_Do_Nothing"
            }
        }
    }
}
