/*
 * Shows one privacy onboarding step as a FrameLayout: an icon, a status line, a description,
 * learn-more and settings links, and a next button. Layout holds the step's resource ids and
 * resolved strings. Its Builder fills in defaults and turns string wrappers into text with a
 * Context at build time, and toBundle/fromBundle copy it through a Bundle. The host passes click
 * and permission callbacks through setCallbacks, and initialize inflates the template and binds
 * the views. updateStatusText queries permission state and shows the on or off text, and a
 * one-shot layout listener stretches a spacer to push the button down.
 */
package com.weather.privacy.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.annotation.StyleRes
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ImageViewCompat
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import com.weather.privacy.R

/**
 * The JvmOverloads constructor lets the view be created from code or inflated from XML. It binds
 * nothing until initialize is called.
 */
class GdprOnboardingStepView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Each callback defaults to a no-op, so clicks before setCallbacks do nothing. The click
     * listeners read these fields when the click happens, so setCallbacks works before or after
     * initialize.
     */
    private var openSettingsCallback: () -> Unit = {}
    private var openLearnMoreCallback: () -> Unit = {}
    private var onNextClickedCallback: () -> Unit = {}
    /**
     * Receives a function that it should call with the current permission state. The default never
     * calls it, so updateStatusText changes nothing until a real function is supplied.
     */
    private var isPermissionEnabled: ((Boolean) -> Unit) -> Unit = {}
    private var onViewedCallback: () -> Unit = {}
    /**
     * Filled by initialize from the Layout strings and read later by updateStatusText. Until then
     * both are empty.
     */
    private var statusOnText: String = ""
    private var statusOffText: String = ""

    /**
     * The fields are in the same order as initialize's parameters. The String fields ending in Id
     * hold text that is already resolved, not resource ids.
     */
    data class Layout(
                     val backgroundId: Int,
                     val buttonBackgroundId: Int,
                     val iconId: Int,
                     @ColorRes val iconTint: Int,
                     val settingStatusOnId: String,
                     val settingStatusOffId: String,
                     @StyleRes val settingStatusStyleId: Int,
                     val descriptionId: String,
                     @StyleRes val descriptionStyleId: Int,
                     val buttonTextId: String,
                     val learnMoreTextId: String,
                     @StyleRes val learnMoreStyleId: Int,
                     val settingsTextId: String,
                     @StyleRes val settingsStyleId: Int,
                     @DrawableRes val endDrawableId: Int) {
        /**
         * Style ids default to 0, which setStyle treats as "keep the template's style". An
         * endDrawableId of 0 makes initialize use chevron_right. buttonBackgroundId has no setter,
         * so it always stays button_privacy.
         */
        class Builder {
            @ColorRes
            private var backgroundId: Int = R.color.white
            @DrawableRes
            private var buttonBackgroundId: Int = R.drawable.button_privacy
            @DrawableRes
            private var iconId: Int = R.drawable.location_on_black
            @ColorRes
            private var iconTint: Int = R.color.gdpr_icon_blue
            /**
             * Text defaults are kept as wrappers around string resources. They are turned into
             * Strings by asString only in build, when a Context is available.
             */
            private var settingStatusOnId: StringWrapper = IdString(R.string.privacy_location_status_enabled_default)
            private var settingStatusOffId: StringWrapper = IdString(R.string.privacy_location_status_disabled_default)
            private var descriptionId: StringWrapper = IdString(R.string.privacy_location_permission_explanation)
            @StyleRes
            private var descriptionStyleId: Int = 0
            private var buttonTextId: StringWrapper = IdString(R.string.privacy_onboarding_next)
            private var learnMoreTextId: StringWrapper = IdString(R.string.privacy_learn_more)
            private var settingsTextId: StringWrapper = IdString(R.string.privacy_location_settings)
            @StyleRes
            private var settingStatusStyleId: Int = 0
            @StyleRes
            private var learnMoreStyleId: Int = 0
            @StyleRes
            private var settingsStyleId: Int = 0
            @DrawableRes
            private var endDrawableId: Int = 0

            fun setBackgroundId(@ColorRes backgroundId: Int): Builder {
                this.backgroundId = backgroundId
                return this
            }

            fun setIconId(@DrawableRes iconId: Int): Builder {
                this.iconId = iconId
                return this
            }

            fun setIconTint(@ColorRes iconTintId: Int): Builder {
                this.iconTint = iconTintId
                return this
            }

            /**
             * These three setters take string resource ids and wrap them in IdString. The status
             * and description setters below take literal text instead.
             */
            fun setButtonText(@StringRes stringResId: Int): Builder {
                this.buttonTextId = IdString(stringResId)
                return this
            }

            fun setLearnMoreText(@StringRes stringResId: Int): Builder {
                this.learnMoreTextId = IdString(stringResId)
                return this
            }

            fun setSettingsText(@StringRes stringResId: Int): Builder {
                this.settingsTextId = IdString(stringResId)
                return this
            }

            /**
             * Replaces the resource-backed default with a StringString holding the given text.
             */
            fun setSettingsStatusOn(id: String): Builder {
                this.settingStatusOnId = StringString(id)
                return this
            }

            fun setSettingsStatusOff(id: String): Builder {
                this.settingStatusOffId = StringString(id)
                return this
            }

            fun setDescription(id: String): Builder {
                this.descriptionId = StringString(id)
                return this
            }

            fun setSettingStatusStyleId(@StyleRes styleId: Int): Builder {
                this.settingStatusStyleId = styleId
                return this
            }

            fun setDescriptionStyleId(@StyleRes styleId: Int): Builder {
                this.descriptionStyleId = styleId
                return this
            }

            fun setLearnMoreStyleId(@StyleRes styleId: Int): Builder {
                this.learnMoreStyleId = styleId
                return this
            }

            fun setSettingsStyleId(@StyleRes styleId: Int): Builder {
                this.settingsStyleId = styleId
                return this
            }

            fun setEndDrawableId(@DrawableRes drawableId: Int): Builder {
                this.endDrawableId = drawableId
                return this
            }

            /**
             * Resolves every text wrapper with asString(context), so the Layout carries only plain
             * Strings and ints and can go into a Bundle.
             */
            fun build(context: Context): Layout = Layout(
                    backgroundId, buttonBackgroundId, iconId, iconTint, settingStatusOnId.asString(context),
                    settingStatusOffId.asString(context), settingStatusStyleId, descriptionId.asString(context),
                    descriptionStyleId, buttonTextId.asString(context), learnMoreTextId.asString(context),
                    learnMoreStyleId, settingsTextId.asString(context), settingsStyleId, endDrawableId
            )
        }

        /**
         * The keys are the field names, and fromBundle reads the same keys. Adding a field means
         * updating both methods and the constructor call.
         */
        fun toBundle() = Bundle().apply {
            putInt("backgroundId", backgroundId)
            putInt("buttonBackgroundId", buttonBackgroundId)
            putInt("iconId", iconId)
            putInt("iconTint", iconTint)
            putString("settingStatusOnId", settingStatusOnId)
            putString("settingStatusOffId", settingStatusOffId)
            putString("descriptionId", descriptionId)
            putString("buttonTextId", buttonTextId)
            putString("learnMoreTextId", learnMoreTextId)
            putString("settingsTextId", settingsTextId)

            putInt("settingStatusStyleId", settingStatusStyleId)
            putInt("descriptionStyleId", descriptionStyleId)
            putInt("learnMoreStyleId", learnMoreStyleId)
            putInt("settingsStyleId", settingsStyleId)

            putInt("endDrawableId", endDrawableId)
        }

        companion object {
            /**
             * A missing int key reads as 0. For the style and end-drawable fields, 0 falls back to
             * the defaults in setStyle and initialize.
             */
            fun fromBundle(output: Bundle) = Layout(
                    output.getInt("backgroundId"),
                    output.getInt("buttonBackgroundId"),
                    output.getInt("iconId"),
                    output.getInt("iconTint"),
                    output.getString("settingStatusOnId"),
                    output.getString("settingStatusOffId"),
                    output.getInt("settingStatusStyleId"),
                    output.getString("descriptionId"),
                    output.getInt("descriptionStyleId"),
                    output.getString("buttonTextId"),
                    output.getString("learnMoreTextId"),
                    output.getInt("learnMoreStyleId"),
                    output.getString("settingsTextId"),
                    output.getInt("settingsStyleId"),
                    output.getInt("endDrawableId")
            )
        }
    }

    /**
     * All five callbacks are replaced together. There is no way to change just one.
     */
    fun setCallbacks(
            openSettingsCallback: () -> Unit,
            openLearnMoreCallback: () -> Unit,
            onNextClickedCallback: () -> Unit,
            isPermissionEnabled: ((Boolean) -> Unit) -> Unit,
            onViewedCallback: () -> Unit
    ) {
        this.openSettingsCallback = openSettingsCallback
        this.openLearnMoreCallback = openLearnMoreCallback
        this.onNextClickedCallback = onNextClickedCallback
        this.isPermissionEnabled = isPermissionEnabled
        this.onViewedCallback = onViewedCallback
    }

    /**
     * A styleId of 0 leaves the text appearance from the template untouched. API 23 and above use
     * the one-argument setTextAppearance, and older releases use the deprecated overload that
     * takes a Context.
     */
    private fun setStyle(text: TextView, @StyleRes styleId: Int) {
        if (styleId == 0) return
        if (Build.VERSION.SDK_INT >= 23)
            text.setTextAppearance(styleId)
        else
            @Suppress("DEPRECATION")
            text.setTextAppearance(text.context, styleId)

    }

    /**
     * Must run before any findViewById here, because the template is the only source of these
     * child views. updateStatusText finds no status header until this has run.
     */
    internal fun initialize(backgroundId: Int,
                            buttonBackgroundId: Int,
                            iconId: Int,
                            iconTint: Int,
                            settingStatusOn: String,
                            settingStatusOff: String,
                            @StyleRes settingsStatusStyleId: Int,
                            description: String,
                            @StyleRes descriptionStyleId: Int,
                            buttonText: String,
                            learnMoreText: String,
                            @StyleRes learnMoreStyle: Int,
                            settingsText: String,
                            @StyleRes settingsTextStyle: Int,
                            @DrawableRes endDrawableId: Int
    ) {
        // attachToRoot is true, so the template becomes a child of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.view_onboarding_template, this, true)
        // backgroundId defaults to a color resource, and ContextCompat.getDrawable turns a color
        // resource into a ColorDrawable.
        background = ContextCompat.getDrawable(context, backgroundId)

        findViewById<AppCompatImageView>(R.id.header_icon).also {
            it.setImageResource(iconId)
            // The tint applies to whatever icon resource is set, so a single drawable can be
            // recolored for each step.
            ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(ContextCompat.getColor(context, iconTint)))
        }

        // Keeps both texts for updateStatusText. The header starts out with the "on" text until
        // the first update.
        statusOnText = settingStatusOn
        statusOffText = settingStatusOff

        findViewById<TextView>(R.id.status_header)
                .apply {
                    text = settingStatusOn
                    setStyle(this, settingsStatusStyleId)
                }

        findViewById<TextView>(R.id.service_description)
                .apply {
                    text = description
                    setStyle(this, descriptionStyleId)
                }

        // For example, a Layout built without setEndDrawableId carries 0 and gets chevron_right.
        @DrawableRes val headingEndDrawable = if (endDrawableId == 0) R.drawable.chevron_right else endDrawableId
        // A single Drawable instance is shared by the learn-more link and the settings link.
        val endDrawable: Drawable? = AppCompatResources.getDrawable(context, headingEndDrawable)

        findViewById<TextView>(R.id.gdpr_learn_more)
                .apply {
                    text = learnMoreText
                    setStyle(this, learnMoreStyle)
                    // The relative variant places the drawable on the end side, which flips to the
                    // left in right-to-left layouts.
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            endDrawable,
                            null)
                }

        // The click listener is on the surrounding container, so taps anywhere in that area open
        // learn-more, not just taps on the text.
        findViewById<LinearLayout>(R.id.gdpr_learn_more_hidden_button).setOnClickListener { openLearnMoreCallback() }

        findViewById<View>(R.id.onboarding_next_button)
                .apply {
                    // Uses the same resource lookup as the root background.
                    background = ContextCompat.getDrawable(context, buttonBackgroundId)
                    setOnClickListener { onNextClickedCallback() }
                }

        findViewById<TextView>(R.id.next_button_text).text = buttonText

        findViewById<TextView>(R.id.intro_settings_text)
                .apply {
                    text = settingsText
                    setStyle(this, settingsTextStyle)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            endDrawable,
                            null)
                }

        // As with learn-more, the whole container handles the click.
        findViewById<LinearLayout>(R.id.intro_settings_text_container)
                .setOnClickListener { openSettingsCallback() }

        // Stretch the spacer so the button sits at the bottom once the real height is known
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Removed first so this runs only after the first layout pass. Later layouts keep the
            // spacer height set here.
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                val totalHeight = measuredHeight
                val contentContainer = findViewById<ViewGroup>(R.id.onboarding_content_container)
                val bottomMargin = resources.getDimensionPixelSize(R.dimen.onboarding_view_bottom_margin)
                val spacer = findViewById<Space>(R.id.onboarding_button_spacer)
                // For example, with a measured height of 1920, a margin of 48 and content of 1500,
                // the spacer gets 372. If the content is 1900, the result is negative and the
                // spacer gets 0.
                val heightDifferential = totalHeight - bottomMargin - contentContainer.height
                spacer.layoutParams.height = Math.max(0, heightDifferential)
                // Changing layoutParams.height alone does not trigger a new measure, so
                // requestLayout is needed.
                spacer.requestLayout()
            }
        })
    }

    /**
     * Looks up the header before asking for permission state. statusText is null if initialize has
     * not run, and the safe call then skips the update.
     */
    fun updateStatusText() {
        val statusText: TextView? = findViewById(R.id.status_header)
        isPermissionEnabled { enabled ->
            val string = if (enabled) statusOnText else statusOffText
            // The permission callback may answer on any thread, and post moves the text change
            // onto this view's UI thread.
            post(Runnable { statusText?.text = string })
        }
    }

    /**
     * Only forwards to the host's viewed callback, which is a no-op until setCallbacks is called.
     */
    fun notifyViewed() {
        onViewedCallback()
    }
}
