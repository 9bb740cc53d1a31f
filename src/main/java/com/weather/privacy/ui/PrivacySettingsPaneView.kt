/*
 * A FrameLayout pane that inflates a caller-chosen layout into itself, fills its description,
 * button and read-more texts, and shows a status line picked from an enabled or a disabled string.
 * The click listeners call through private lambda fields at click time, so callbacks given by
 * setCallbacks work whether that call comes before or after initialize. The status is refreshed by
 * handing isSettingEnabled an UpdateStatusTextListener, which receives a Boolean and posts the
 * matching text onto the status TextView. Layout carries already-resolved texts plus resource ids,
 * is made by its Builder, and round-trips through a Bundle.
 */
package com.weather.privacy.ui

import android.content.Context
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.weather.privacy.R

class PrivacySettingsPaneView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * No-op defaults, so a click before setCallbacks does nothing.
     */
    private var onReadMoreClicked = {}
    private var onButtonClicked = {}
    /**
     * Receives a result sink and is expected to call it with the current state, now or later; the
     * default never calls it, so the status keeps the empty text set by initialize.
     */
    private var isSettingEnabled: (setting: (Boolean) -> Unit) -> Unit = {}

    /**
     * Replacing the lambdas needs no rewiring, because the listeners set in initialize read these
     * fields on each click; the status is refreshed at once with the new isSettingEnabled.
     */
    fun setCallbacks(onReadMoreClicked: () -> Unit, onButtonClicked: () -> Unit, isSettingEnabled: (setting: (Boolean) -> Unit) -> Unit) {
        this.onReadMoreClicked = onReadMoreClicked
        this.onButtonClicked = onButtonClicked
        this.isSettingEnabled = isSettingEnabled
        updateStatusText()
    }

    /**
     * Read by UpdateStatusTextListener only when a state arrives, so they must be set before the
     * status can show anything.
     */
    var settingEnabledText = ""
    var settingDisabledText = ""

    /**
     * The layout is attached to this view; each lookup uses a safe call, so a layout lacking one
     * of the ids simply leaves that part unset.
     */
    fun initialize(settingEnabled: String, settingDisabled: String, description: String, buttonText: String, readMoreText: String, backgroundId: Int, layoutId: Int) {
        LayoutInflater.from(context).inflate(layoutId, this, true)
        settingEnabledText = settingEnabled
        settingDisabledText = settingDisabled
        // Cleared first so nothing stale shows while an asynchronous status check is still
        // pending.
        findViewById<TextView>(R.id.privacy_setting_status)?.text = ""
        findViewById<TextView>(R.id.privacy_setting_description)?.text = description
        findViewById<TextView>(R.id.privacy_setting_read_more)?.text = readMoreText
        findViewById<View>(R.id.privacy_setting_read_more_container)?.setOnClickListener { onReadMoreClicked() }
        findViewById<View>(R.id.setting_button)?.background = ContextCompat.getDrawable(context, backgroundId)
        findViewById<View>(R.id.setting_button)?.setOnClickListener { onButtonClicked() }
        findViewById<TextView>(R.id.button_text)?.text = buttonText
        // Runs last, after the enabled and disabled texts are stored, so the listener picks a
        // filled text.
        updateStatusText()
    }

    fun initialize(layout: PrivacySettingsPaneView.Layout) {
        // Argument order must match the other initialize overload, since every text parameter
        // there is a String.
        initialize(layout.settingEnabledId, layout.settingDisabledId, layout.descriptionId, layout.buttonTextId, layout.readMoreTextId, layout.buttonBackgroundId, layout.layoutId)
    }

    /**
     * Looks up the status TextView on every call and passes a fresh listener holding this view and
     * that TextView.
     */
    fun updateStatusText() {
        findViewById<TextView>(R.id.privacy_setting_status).let { statusText ->
            isSettingEnabled(UpdateStatusTextListener(this, statusText))
        }
    }

    /**
     * After Builder.build the fields ending in Id hold display text, not resource ids; only
     * buttonBackgroundId and layoutId are resource ids.
     */
    data class Layout(
            val settingEnabledId: String,
            val settingDisabledId: String,
            val descriptionId: String,
            val buttonTextId: String,
            val readMoreTextId: String,
            val buttonBackgroundId: Int,
            val layoutId: Int) {

        /**
         * Keys must stay identical to those read in fromBundle, or the round trip loses values.
         */
        fun toBundle(): Bundle {
            return Bundle().apply {
                putString("settingEnabledId", settingEnabledId)
                putString("settingDisabledId", settingDisabledId)
                putString("descriptionId", descriptionId)
                putString("buttonTextId", buttonTextId)
                putString("readMoreTextId", readMoreTextId)
                putInt("buttonBackgroundId", buttonBackgroundId)
                putInt("layoutId", layoutId)
            }
        }

        /**
         * Defaults describe a location-permission pane; each setter returns the builder for
         * chaining, and only the enabled, disabled and description texts also accept a String.
         */
        class Builder {
            private var settingEnabled: StringWrapper = IdString(R.string.privacy_settings_location_enabled_default)
            private var settingDisabled: StringWrapper = IdString(R.string.privacy_settings_location_disabled_default)
            private var descriptionId: StringWrapper = IdString(R.string.privacy_location_permission_explanation)
            private var buttonTextId: StringWrapper = IdString(R.string.privacy_settings_location_settings)
            private var readMoreTextId: StringWrapper = IdString(R.string.privacy_learn_more)
            private var buttonBackgroundId: Int = R.drawable.button_privacy
            private var layoutId: Int = R.layout.view_privacy_setting

            fun setLayoutId(layoutId: Int) = this.apply { this.layoutId = layoutId }

            fun setButtonBackgroundId(buttonBackgroundId: Int) = this.apply { this.buttonBackgroundId = buttonBackgroundId }

            fun setEnabledText(@StringRes textId: Int) = this.apply { settingEnabled = IdString(textId) }

            fun setDisabledText(@StringRes textId: Int) = this.apply { settingDisabled = IdString(textId) }

            fun setDescriptionText(@StringRes textId: Int) = this.apply { descriptionId = IdString(textId) }

            fun setButtonText(@StringRes textId: Int) = this.apply { buttonTextId = IdString(textId) }

            fun setLearnMoreText(@StringRes textId: Int) = this.apply { readMoreTextId = IdString(textId) }

            fun setEnabledText(id: String) = this.apply { settingEnabled = StringString(id) }

            fun setDisabledText(id: String) = this.apply { settingDisabled = StringString(id) }

            fun setDescriptionText(id: String) = this.apply { descriptionId = StringString(id) }

            /**
             * Every wrapper is turned into text with asString using this context at build time, so
             * the Layout keeps those texts fixed afterwards.
             */
            fun build(context: Context) =
                Layout(settingEnabled.asString(context),
                       settingDisabled.asString(context),
                       descriptionId.asString(context),
                       buttonTextId.asString(context),
                       readMoreTextId.asString(context),
                       buttonBackgroundId,
                       layoutId)
        }

        companion object {
            /**
             * Bundle.getInt returns 0 for a missing key, so a Bundle not made by toBundle yields 0
             * for both resource ids.
             */
            fun fromBundle(input: Bundle): PrivacySettingsPaneView.Layout {
                return Layout(input.getString("settingEnabledId"),
                              input.getString("settingDisabledId"),
                              input.getString("descriptionId"),
                              input.getString("buttonTextId"),
                              input.getString("readMoreTextId"),
                              input.getInt("buttonBackgroundId"),
                              input.getInt("layoutId"))
            }
        }
    }
}
