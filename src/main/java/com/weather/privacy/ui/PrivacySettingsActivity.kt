package com.weather.privacy.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.weather.privacy.PrivacyManager
import com.weather.privacy.R

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The settings activity that hosts the individual settings views.  All settings activities will need
 * to inherit from this class, and can pass various extras into this to get custom rendering on screen
 */
abstract class PrivacySettingsActivity : AppCompatActivity() {
    /**
     * Holds onto all of the setting pane views so we can refresh the status text when this activity
     * resumes.
     */
    internal val views: MutableList<PrivacySettingsPaneView> = mutableListOf()

    private var initDisposable: Disposable? = null

    /**
     * Data class used to describe system registered behaviors for the buttons on the privacy pane.
     * You can either pass in the actions themselves, or their lookup strings
     */
    class Behavior(
        val onSettingsKey: String,
        val onAboutKey: String,
        val onStatusCheckKey: String) {

        // Set only by the internal constructor. A Behavior rebuilt by fromBundle carries just the
        // keys, so the click lambdas always resolve actions through the companion maps by key.
        internal var onSettings: OnSettingsAction? = null
            private set
        internal var onAbout: OnAboutAction? = null
            private set
        internal var onStatusCheck: OnStatusCheck? = null
            private set
        internal constructor(onSettings: OnSettingsAction,
                            onAbout: OnAboutAction,
                            onStatusCheck: OnStatusCheck): this(
            onSettings.lookupString, onAboutKey = onAbout.lookupString,
            onStatusCheckKey = onStatusCheck.lookupString) {
            this.onSettings = onSettings
            this.onAbout = onAbout
            this.onStatusCheck = onStatusCheck
        }
        companion object {
            /**
             * Restores only the lookup strings. A missing entry comes back null from getString and
             * is passed on as is.
             */
            internal fun fromBundle(bundle: Bundle): Behavior {
                with(bundle) {
                    val onSettingsKey = getString(ON_SETTINGS_KEY_NAME)
                    val onAboutKey = getString(ON_ABOUT_KEY_NAME)
                    val onStatusCheckKey = getString(ON_STATUS_CHECK_NAME)
                    return Behavior(onSettingsKey, onAboutKey, onStatusCheckKey)
                }
            }
        }
        // Only the string keys go into the Bundle, because the action objects cannot survive being
        // written into an Intent extra.
        internal fun toBundle() = with(Bundle()) {
            putString(ON_SETTINGS_KEY_NAME, onSettingsKey)
            putString(ON_ABOUT_KEY_NAME, onAboutKey)
            putString(ON_STATUS_CHECK_NAME, onStatusCheckKey)
            this
        }

    }
    /**
     * Holds onto the styling information and the behavior information for a settings frame
     */
    class SettingsTemplate(
        val layout: PrivacySettingsPaneView.Layout,
        val behavior: Behavior
    ) {
        /**
         * Nests the layout and behavior bundles under their own keys, so fromBundle must read back
         * STYLING_KEY_NAME and BEHAVIOR_KEY_NAME.
         */
        fun toBundle(): Bundle = with(Bundle()) {
            putBundle(STYLING_KEY_NAME, layout.toBundle())
            putBundle(BEHAVIOR_KEY_NAME, behavior.toBundle())
            this
        }
        companion object {
            fun fromBundle(bundle: Bundle): SettingsTemplate {
                val layoutBundle = bundle.getBundle(STYLING_KEY_NAME)
                val layout = PrivacySettingsPaneView.Layout.fromBundle(layoutBundle)
                val behaviorBundle = bundle.getBundle(BEHAVIOR_KEY_NAME)
                val behavior = Behavior.fromBundle(behaviorBundle)
                return SettingsTemplate(layout, behavior)
            }
        }
    }

    companion object {
        /**
         * Process-wide registries keyed by lookupString. They live only in memory, so they are
         * empty again after the process is recreated, apart from the defaults added in init.
         */
        internal val onReadMoreAction = HashMap<String, OnAboutAction>()
        internal val onButtonClickedAction = HashMap<String, OnSettingsAction>()
        internal val onStatusCheckAction = HashMap<String, OnStatusCheck>()


        /**
         * Registered before any custom action, so safePut keeps these defaults even if a custom
         * action reuses the same lookupString.
         */
        init {
            // make sure that we always have at least the location and advertising settings pre registered
            safePut(onButtonClickedAction, OnSettingsAction.Location)
            safePut(onButtonClickedAction, OnSettingsAction.Advertising)
            safePut(onStatusCheckAction, OnStatusCheck.LocationAndGps)
            safePut(onStatusCheckAction, OnStatusCheck.Advertising)
        }
        val TAG = PrivacySettingsActivity::class.java.canonicalName
        /**
         * If you add any custom actions for your "Read More" about button, that information needs to be
         * provided here so the InitViewSubscriber can connect the about action with the appropriate
         * lambda
         */
        fun addReadMoreAction(action: OnAboutAction) {
            safePut(onReadMoreAction, action)
        }

        /**
         * If you add any custom actions for your settings button, that information needs to be
         * provided here so the InitViewSubscriber can connect the settings action with the appropriate
         * lambda
         */
        fun addButtonClickedAction(action: OnSettingsAction) {
            safePut(onButtonClickedAction, action)
        }

        /**
         * If you add any custom actions for your status check button, that information needs to be
         * provided here so the InitViewSubscriber can connect the status check action with the appropriate
         * lambda
         */
        fun addStatusCheckAction(action: OnStatusCheck) {
            safePut(onStatusCheckAction, action)
        }

        /**
         * The first registration for a key wins, and later actions with the same lookupString are
         * silently ignored. Registering the same action twice is therefore harmless.
         */
        private fun <T: UiAction> safePut(map: HashMap<String, T>, action: T) {
            val key = action.lookupString
            if (!map.containsKey(key)) {
                map[key] = action
            }
        }


        /**
         * Helper method to create the intent used to launch this activity.  It will let you pass in a header
         * and footer for the activity.  Additionally you will need to declare the actionbar parameters
         * (not needed if you do not want a visual actionbar)
         *
         * @param context The Android context
         * @param launchActivity The settings activity class to launch
         * @param onResetIntent The intent started instead if this activity is recreated without its setup
         * @param headerViewId The ID of the header view, or 0 if there is no header
         * @param footerViewId The ID of the footer view, or 0 if there is no footer
         * @param actionbarBackgroundId The ID of the background image for the actionbar, or 0 if there is no actionbar
         * @param actionbarTitle The title to be displayed for the actionbar
         * @param templates The different templates for each settings button you can pass in.
         * @typeparam SC The settings activity class to launch
         */
        @JvmStatic
        fun <SC: PrivacySettingsActivity> createIntent(
            context: Context,
            launchActivity: Class<SC>,
            onResetIntent: Intent?,
            @LayoutRes headerViewId: Int,
            @LayoutRes footerViewId: Int,
            @DrawableRes actionbarBackgroundId: Int,
            actionbarTitle: String,
            vararg templates: SettingsTemplate): Intent = Intent(context, launchActivity).apply {
            putExtra(ON_RESET_INTENT, onResetIntent)

            // Side effect: the in-memory actions from each template are registered in the static
            // maps here, since only their keys travel in the Intent.
            templates.forEach {
                it.behavior.onSettings?.let(::addButtonClickedAction)
                it.behavior.onAbout?.let(::addReadMoreAction)
                it.behavior.onStatusCheck?.let(::addStatusCheckAction)
            }

            putExtra(HEADER_VIEW_ID, headerViewId)
            putExtra(FOOTER_VIEW_ID, footerViewId)
            putExtra(ACTIONBAR_BACKGROUND_ID, actionbarBackgroundId)
            putExtra(ACTIONBAR_TITLE, actionbarTitle)
            // we can get through onCreate now, tell the system we safely initialized
            safelyInitialized = true
            // Each template becomes a Bundle so it can be carried as a parcelable list. onCreate
            // maps them back with SettingsTemplate.fromBundle.
            putParcelableArrayListExtra(CUSTOM_SETTINGS_CONFIGURATION, ArrayList(templates.asList().map { it.toBundle() }))
        }

        private var safelyInitialized = false
        private const val HEADER_VIEW_ID = "header_view_id"
        private const val FOOTER_VIEW_ID = "footer_view_id"

        private const val ACTIONBAR_BACKGROUND_ID = "toolbar_background_id"
        private const val ACTIONBAR_TITLE = "actionbar_title"
        private const val CUSTOM_SETTINGS_CONFIGURATION = "custom_configuration"

        private const val ON_RESET_INTENT = "onResetIntent"
        private const val ON_SETTINGS_KEY_NAME = "onSettingsKey"
        private const val ON_ABOUT_KEY_NAME = "onAboutKey"
        private const val ON_STATUS_CHECK_NAME = "onStatusCheckKey"
        private const val STYLING_KEY_NAME = "styling"
        private const val BEHAVIOR_KEY_NAME = "behavior"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val onResetIntent = intent.getParcelableExtra<Intent>(ON_RESET_INTENT)

        // The flag is false when the activity is recreated in a new process without going through
        // createIntent. Custom button actions are gone in that case, so the screen is closed or
        // restarted through onResetIntent.
        if (!safelyInitialized) {
            if (callingActivity != null) {
                finish()
            }
            else if (onResetIntent != null) {
                startActivity(onResetIntent)
                finish()
            }
        }

        // Without a caller to return to or a reset intent, a recreated screen would have no way to
        // recover its button behavior.
        if (onResetIntent == null && callingActivity == null) {
            throw IllegalStateException("PrivacySettingsActivity initialized without enough information to handle the case when the activity is reset (which will reset button behavior).  You should either call this activity with startActivityForResult() or pass a non-null onResetIntent in the Intent builder")
        }

        val settingsTemplates = intent.getParcelableArrayListExtra<Bundle>(CUSTOM_SETTINGS_CONFIGURATION).map {
            SettingsTemplate.fromBundle(it)
        }

        val headerViewId = intent.getIntExtra(HEADER_VIEW_ID, 0)
        val footerViewId = intent.getIntExtra(FOOTER_VIEW_ID, 0)


        initView(settingsTemplates, headerViewId, footerViewId)
    }

    @SuppressLint("RestrictedApi")
    private fun initView(
        templates: List<SettingsTemplate>,
        @LayoutRes headerViewId: Int,
        @LayoutRes footerViewId: Int) {
        setContentView(R.layout.activity_privacy_settings_configuration)
        val actionBar = findViewById<Toolbar>(R.id.privacy_settings_actionbar)
        val actionBarBackgroundId = intent.getIntExtra(ACTIONBAR_BACKGROUND_ID, 0)
        // A background id of 0 hides the toolbar entirely, and the title extra is then ignored.
        if (actionBarBackgroundId == 0) {
            actionBar.visibility = View.GONE
        }
        else {
            actionBar.title = intent.getStringExtra(ACTIONBAR_TITLE)
            setSupportActionBar(actionBar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar.background = ContextCompat.getDrawable(this, actionBarBackgroundId)
        }

        val inflater = LayoutInflater.from(this)
        val rootLl = findViewById<LinearLayout>(R.id.root_list)

        // The header is added synchronously, so it sits above the panes that InitViewSubscriber
        // adds once the privacy manager arrives.
        if (headerViewId != 0) {
            createHeader(inflater, headerViewId, rootLl)
        }
        // Delivered on the main thread because the subscriber adds views. Errors are only logged,
        // which leaves the screen without panes.
        initDisposable = privacyManager
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(InitViewSubscriber(this, templates, rootLl, inflater, footerViewId), PrivacyManagerErrorLogger)
    }



    open fun createFooter(inflater: LayoutInflater, @LayoutRes layoutId: Int, ll: LinearLayout) {
        // Inflating against ll with attachToRoot false gives the view LinearLayout params, and
        // addView appends it after the existing children.
        ll.addView(inflater.inflate(layoutId, ll, false))
    }

    protected open fun createHeader(inflater: LayoutInflater, @LayoutRes layoutId: Int, ll: LinearLayout) {
        ll.addView(inflater.inflate(layoutId, ll, false))
    }

    /**
     * An abstract method for which you must provide your privacy manager.  This is needed to make sure
     * that we can use state from the privacy manager to reflect any user configuration changes
     */
    abstract val privacyManager: Single<out PrivacyManager>

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can come back without onResume, for example when a dialog over this screen closes.
        // The status text is refreshed here as well.
        if (hasFocus) {
            views.forEach(PrivacySettingsPaneView::updateStatusText)
        }
    }

    override fun onResume() {
        super.onResume()
        views.forEach(PrivacySettingsPaneView::updateStatusText)
    }

    override fun onDestroy() {
        initDisposable?.dispose()
        initDisposable = null
        super.onDestroy()
    }
}
