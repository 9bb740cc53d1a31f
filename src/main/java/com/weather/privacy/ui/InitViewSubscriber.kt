/*
 * Builds the settings screen once the manager arrives. For each template, in list order, a pane is
 * made from its layout, given three callbacks bound to the template's behavior, this subscriber,
 * the pane and the manager, then added to root and recorded in activity.views. The footer goes
 * last, below every pane.
 */
package com.weather.privacy.ui

import android.app.Activity
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.weather.privacy.PrivacyManager
import io.reactivex.functions.Consumer

/**
 * Once the privacy manager is at hand, adds one [PrivacySettingsPaneView] per template to [root],
 * wires its buttons and status to the template's behavior, then adds the footer.
 */
internal class InitViewSubscriber(private val activity: PrivacySettingsActivity,
                                  private val templates: List<PrivacySettingsActivity.SettingsTemplate>,
                                  private val root: LinearLayout,
                                  private val inflater: LayoutInflater,
                                  @LayoutRes private val footerViewId: Int) : Consumer<PrivacyManager> {

    /**
     * Gives the callbacks, which hold this subscriber, the activity as a plain Activity.
     */
    fun getActivity(): Activity = activity

    override fun accept(privacyManager: PrivacyManager) {
        templates.forEach {
            val pane = PrivacySettingsPaneView(activity)
            pane.initialize(it.layout)
            pane.setCallbacks(InitViewReadMoreLambda(it.behavior, this, pane, privacyManager),
                    SettingsButtonLambda(it.behavior, this, pane, privacyManager),
                    StatusCheckLambda(it.behavior, this, pane, privacyManager))
            root.addView(pane)
            // Recording the pane in activity.views lets the activity reach every pane after this
            // runs.
            activity.views.add(pane)
        }
        // Zero is never a valid resource id, so it means no footer.
        if (footerViewId != 0) {
            activity.createFooter(inflater, footerViewId, root)
        }
    }
}
