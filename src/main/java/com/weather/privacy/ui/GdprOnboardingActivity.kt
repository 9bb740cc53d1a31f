package com.weather.privacy.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.weather.privacy.PrivacyManager
import com.weather.privacy.R
import com.weather.privacy.logging.UiLogger

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Locale

/**
 * Base activity that walks the user through a series of GDPR onboarding steps shown in a ViewPager.
 */
abstract class GdprOnboardingActivity : FragmentActivity() {

    /**
     * Whether the pager and the step views should be mirrored for right-to-left locales.
     */
    open fun flipRtl() =
            TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /**
     * Abstract method for finding a valid privacy manager.
     */
    abstract fun getPrivacyManager(): Single<out PrivacyManager>

    /**
     * This is assigned only at the end of onCreate. Every early return before that point calls
     * finish() first, so onResume and onWindowFocusChanged are never reached with it
     * uninitialized.
     */
    private lateinit var views: List<GdprOnboardingStepView>
    internal var onFinishIntent: Intent? = null
        private set

    /**
     * Holds the subscriptions made by the step callbacks; cleared in onDestroy().
     */
    internal val compositeDisposable = CompositeDisposable()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // We may do this again later in onCreate(), but it's here so that if we ever
        // have to early-return, we'll allow whatever comes next to proceed.
        setResult(Activity.RESULT_CANCELED, onFinishIntent)

        // First, do we have a path to start up?
        val intent = intent
        // This is read before the initialization check, because the restart path needs it.
        val onResetIntent: Intent? = intent.getParcelableExtra("onResetIntent")
        // The flag lives in the companion, so it is set only in a process that ran createIntent. A
        // fresh process starts with false and empty action maps, because the Intent carries only
        // lookup keys. If neither callingActivity nor onResetIntent is present, control falls
        // through to the throw below.
        if (!safelyInitialized) {
            // The caller receives this fixed code instead of RESULT_CANCELED.
            setResult(701473, onFinishIntent)
            callingActivity?.let {
                // If we were called by another activity, let it sort out what to do next.
                finish()
                return
            }

            // Otherwise, if we were passed in an Intent to reset the activity with, we should restart
            // with that intent.
            onResetIntent?.let {
                // The activity restarts through the caller-supplied Intent. This instance finishes
                // without building any steps.
                startActivity(onResetIntent)
                finish()
                return
            }
        }

        // A reset needs either a caller to return to or an Intent to restart with. Without either,
        // startup fails here.
        if (onResetIntent == null && callingActivity == null) {
            throw IllegalStateException("GdprOnboardingActivity initialized without enough information to " +
                    "handle the case when the activity is reset (which will reset button behavior).  You " +
                    "should either call this activity with startActivityForResult() or pass a non-null " +
                    "onResetIntent in the Intent builder")
        }

        // Get all the params from the intent
        val layoutId = intent.getIntExtra("layoutId",
                R.layout.activity_default_onboarding)
        val onFinishActivity: String? =
                intent.getStringExtra("onFinishActivity")
        val onFinishActivityArgs: Bundle? =
                intent.getBundleExtra("onFinishActivityArguments")
        val onFinishIntent: Intent? =
                intent.getParcelableExtra("onFinishIntent")

        // Set the target activity for finish
        val onFinishActivityClass: Class<*>? = if (onFinishIntent != null) {
            this.onFinishIntent = onFinishIntent
            null
        } else onFinishActivity?.let { Class.forName(it) }

        // This only runs when no onFinishIntent extra was given and onFinishActivity named a
        // class.
        onFinishActivityClass?.let {
            val launchIntent = Intent(this, onFinishActivityClass)
            launchIntent.putExtras(onFinishActivityArgs)
            this.onFinishIntent = launchIntent
        }

        setContentView(layoutId)
        val pager = findViewById<ViewPager>(R.id.onboarding_pager)
        // Rotating the pager by 180 degrees around Y mirrors its contents and reverses the swipe
        // direction. Each step view is rotated again in buildSteps, which cancels the mirroring of
        // its content.
        if (flipRtl()) {
            pager.rotationY = ROTATION_DEGREES_TO_FLIP_RTL
        }

        // Look for a list of PermissionViewTemplates to load
        val customViewSteps: ArrayList<Bundle>? =
                intent.getParcelableArrayListExtra("customViewSteps")
        val stepTemplates: List<PermissionViewTemplate>? =
                customViewSteps?.map { PermissionViewTemplate.fromBundle(it) }

        // With no templates, onboarding is skipped. The finish target, if any, is launched and the
        // result is reported as OK.
        if ((stepTemplates?.size ?: 0) == 0) {
            // Short-circuit here - there are no permissions that need to be onboarded...
            this.onFinishIntent?.let { startActivity(it) }
            setResult(Activity.RESULT_OK, this.onFinishIntent)
            finish()
            return
        }

        // Page positions equal template indexes, because the adapter and the listener share this
        // list.
        views = buildSteps(pager, stepTemplates)
        pager.adapter = createAdapter(views)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // This fires on page changes only. The page shown first is marked as viewed in
            // onResume.
            override fun onPageSelected(position: Int) {
                views[position].notifyViewed()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This disposes pending PrivacyManager lookups, so an onAbout action cannot run on a
        // destroyed activity.
        compositeDisposable.clear()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Refresh each step's status text whenever the window regains focus.
            views.forEach {
                it.updateStatusText()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Refresh the status text and mark the current page as viewed.
        views.forEach {
            it.updateStatusText()
        }

        if (views.isEmpty()) {
            UiLogger.w(TAG,
                    "List of views is empty in onResume()")
        }

        // currentItem indexes into views directly. This is valid because the adapter was built
        // from the same list.
        val currentPosition = findViewById<ViewPager>(R.id.onboarding_pager).currentItem
        views[currentPosition].notifyViewed()
    }

    /**
     * Returns an adapter that can be used to change the GdprOnboardingStepView shown
     * on a given page.
     */
    open fun createAdapter(steps: List<GdprOnboardingStepView>): PagerAdapter {
        return object : PagerAdapter() {
            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                // Step views must be ViewGroups, or this cast throws. The same instance is reused
                // each time, so destroyItem must remove it before it can be added again.
                val view = steps[position] as ViewGroup
                collection.addView(view)
                return view
            }

            override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
                collection.removeView(view as View)
            }

            override fun getCount(): Int {
                return steps.size
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // An identity check suffices, because instantiateItem returns the view itself as
                // the key.
                return view === obj
            }
        }
    }

    /**
     * Constructs a list of GdprOnboardingStepView objects which will be used by a ViewPagerAdapter to
     * determine which kinds of permissions templates will be shown and what they will look like.
     *
     * @param viewPager The view pager which is being built.
     * @param stepTemplates A list of PermissionViewTemplates that will be used to build the
     * list of steps.
     *
     * @return A List of GdprOnboardingStepView objects which can be wrapped into an adapter and
     * used by ViewPager to display an onboarding walkthrough.
     */
    @SuppressLint("ResourceType")
    open fun buildSteps(viewPager: ViewPager,
                        stepTemplates: List<PermissionViewTemplate>?): List<GdprOnboardingStepView> {
        if (stepTemplates == null || stepTemplates.isEmpty()) {
            return buildDefaultSteps(viewPager)
        }
        // One view is built per template, in template order.
        return stepTemplates.map {
            val view = GdprOnboardingStepView(this)

            view.initialize(
                    it.styling.backgroundId,
                    it.styling.buttonBackgroundId,
                    it.styling.iconId,
                    it.styling.iconTint,
                    it.styling.settingStatusOnId,
                    it.styling.settingStatusOffId,
                    it.styling.settingStatusStyleId,
                    it.styling.descriptionId,
                    it.styling.descriptionStyleId,
                    it.styling.buttonTextId,
                    it.styling.learnMoreTextId,
                    it.styling.learnMoreStyleId,
                    it.styling.settingsTextId,
                    it.styling.settingsStyleId,
                    it.styling.endDrawableId)

            // This cancels the pager's own 180-degree flip so that the step content reads
            // normally.
            if (flipRtl()) {
                view.rotationY = ROTATION_DEGREES_TO_FLIP_RTL
            }

            // Now attach all the callbacks
            with(it.behavior) {
                // Actions are looked up by key when a callback fires, not when the step is built.
                // A key with no registered action makes that callback do nothing.
                view.setCallbacks(
                        openSettingsCallback = { onSettingsAction[onSettingsKey]?.invoke(this@GdprOnboardingActivity) },
                        openLearnMoreCallback = {
                            compositeDisposable.add(
                                    getPrivacyManager()
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(object : Consumer<PrivacyManager> {
                                                // Runs on the main thread after the PrivacyManager
                                                // is fetched on the io scheduler.
                                                override fun accept(manager: PrivacyManager) {
                                                    onAboutAction[onAboutKey]?.invoke(
                                                            this@GdprOnboardingActivity,
                                                            manager)
                                                }
                                            }, Consumer<Throwable> { UiLogger.e(TAG, "Failed to get the privacy manager", it) }))
                        },
                        onNextClickedCallback = {
                            onNextAction[onNextKey]?.invoke(
                                    this@GdprOnboardingActivity, viewPager) },
                        isPermissionEnabled = {
                            onStatusCheckAction[onStatusCheckKey]?.invoke(
                                    this@GdprOnboardingActivity, it) },
                        onViewedCallback = {
                            onViewedAction[onViewedKey]?.invoke(this@GdprOnboardingActivity)
                        }
                )
            }
            view
        }
    }

    /**
     * Builds a single default step to show.
     *
     * You're encouraged to override this method if you want to roll your own step series in your activity.
     */
    open fun buildDefaultSteps(viewPager: ViewPager): List<GdprOnboardingStepView> {
        UiLogger.w(TAG, "Building default onboarding steps, this really should be customized per application")
        return listOf(GdprOnboardingStepView(this))
    }

    companion object {
        private val TAG = GdprOnboardingActivity::class.java.canonicalName

        private val ROTATION_DEGREES_TO_FLIP_RTL = 180f

        /**
         * Registers an onSettings action under its lookup string, unless an action with the same
         * lookup string is already registered.
         */
        fun registerSettingsAction(action: OnSettingsAction) =
                safePut(onSettingsAction, action)

        /**
         * Registers an onAbout action under its lookup string, unless an action with the same
         * lookup string is already registered.
         */
        fun registerAboutAction(action: OnAboutAction) =
                safePut(onAboutAction, action)

        /**
         * Registers an onNext action under its lookup string, unless an action with the same
         * lookup string is already registered.
         */
        fun registerNextAction(action: OnNextAction) =
                safePut(onNextAction, action)

        /**
         * Registers a status check under its lookup string, unless a check with the same
         * lookup string is already registered.
         */
        fun registerStatusCheck(action: OnStatusCheck) =
                safePut(onStatusCheckAction, action)

        /**
         * Registers an onViewed action under its lookup string, unless an action with the same
         * lookup string is already registered.
         */
        fun registerOnViewedAction(action: OnViewedAction) =
                safePut(onViewedAction, action)

        /**
         * Creates and initializes an Intent for this Activity.
         *
         * @param context Context to initialize the Intent with.
         * @param launchActivity ActivityClass of the activity to be launched.  This activity must
         * extend GdprOnboardingActivity.
         * @param onFinishIntent An Intent which will be launched when onboarding finishes.
         * @param onResetIntent An Intent to be started if this activity is created again after the
         * behaviors registered by calling [registerSettingsAction] and its siblings are lost.  If this
         * is null, the activity must be started for result, otherwise an [IllegalStateException] is thrown.
         * @param onPermissionTemplates See [PermissionViewTemplate] class docs for details.
         */
        @JvmStatic
        fun <SC : GdprOnboardingActivity> createIntent(
                context: Context,
                launchActivity: Class<SC>,
                onFinishIntent: Intent?,
                onResetIntent: Intent?,
                vararg onPermissionTemplates: PermissionViewTemplate): Intent {
            val intent = Intent(context, launchActivity)
            intent.putExtra("onFinishIntent", onFinishIntent)
            intent.putExtra("onResetIntent", onResetIntent)

            // Actions are registered in this process when the Intent is built. Only their lookup
            // keys are written into the extras.
            onPermissionTemplates.forEach {
                val behavior = it.behavior
                behavior.onSettings?.let { registerSettingsAction(it) }
                behavior.onAbout?.let { registerAboutAction(it) }
                behavior.onNext?.let { registerNextAction(it) }
                behavior.onStatusCheck?.let { registerStatusCheck(it) }
                behavior.onViewed?.let { registerOnViewedAction(it) }
            }

            // This is process-wide, not tied to this Intent. After one call, every later onCreate
            // in the same process passes the check.
            safelyInitialized = true
            // An empty vararg writes an empty list, which makes onCreate skip straight to the
            // finish target.
            intent.putParcelableArrayListExtra(
                    "customViewSteps",
                    ArrayList(onPermissionTemplates.asList().map { it.toBundle() }))

            return intent
        }

        /**
         * Set by [createIntent].  When it is not set in onCreate(), the activity returns to its caller
         * or restarts with the reset Intent instead of showing the steps.
         */
        private var safelyInitialized: Boolean = false

        /**
         * Stores the registered actions, keyed by their lookup strings.
         */
        val onSettingsAction = HashMap<String, OnSettingsAction>()
        val onAboutAction = HashMap<String, OnAboutAction>()
        val onNextAction = HashMap<String, OnNextAction>()
        val onStatusCheckAction = HashMap<String, OnStatusCheck>()
        val onViewedAction = HashMap<String, OnViewedAction>()

        /**
         * Property initializers and init blocks run in textual order, so the maps above must be
         * declared before this block. The built-in actions are registered first, so a custom
         * action reusing one of their lookup strings is ignored.
         */
        init {
            safePut(onSettingsAction, OnSettingsAction.Location)
            safePut(onSettingsAction, OnSettingsAction.Advertising)
            safePut(onNextAction, OnNextAction.Next)
            safePut(onNextAction, OnNextAction.Finish)
            safePut(onStatusCheckAction, OnStatusCheck.LocationAndGps)
            safePut(onStatusCheckAction, OnStatusCheck.Advertising)
            safePut(onViewedAction, OnViewedAction.DoNothing)
        }

        /**
         * The first registration for a lookup string wins. Later duplicates are dropped without
         * any error.
         */
        private fun <T : UiAction>safePut(map: HashMap<String, T>, putItem: T) {
            if (!map.containsKey(putItem.lookupString)) {
                map[putItem.lookupString] = putItem
            }
        }
    }

    /**
     * Specifies the core details required for building an onboarding step.
     *
     * The styling details are specified in [GdprOnboardingStepView.Layout], and the callbacks used by
     * the step are looked up through the keys held in [Behavior].  Registered actions are found by their
     * lookup strings, so a step can use a custom key such as "custom_location_key" once an action with
     * that lookup string has been registered using code like:
     * ```
     * GdprOnboardingActivity.registerSettingsAction(myCustomSettingsAction)
     * ```
     *
     * @param purposeName A unique name to give this purpose.
     * @param styling Holds layout and drawable IDs associated with the purpose onboarding page.
     * @param behavior An object containing the keys of the callbacks that are associated with this
     * onboarding step.
     */
    data class PermissionViewTemplate(
        private val purposeName: String,
        val styling: GdprOnboardingStepView.Layout,
        val behavior: Behavior) {

        /**
         * The key names here must match those read in fromBundle.
         */
        fun toBundle(): Bundle {
            val rval = Bundle()
            rval.putString("name", purposeName)
            rval.putBundle("styling", styling.toBundle())
            rval.putBundle("behavior", behavior.toBundle())
            return rval
        }

        companion object {
            fun fromBundle(bundle: Bundle): PermissionViewTemplate {
                // Assigning to a non-null String makes a missing "name" key throw here rather than
                // later.
                val purposeName: String = bundle.getString("name")
                val styling = GdprOnboardingStepView.Layout.fromBundle(bundle.getBundle("styling"))
                val behavior = Behavior.fromBundle(bundle.getBundle("behavior"))

                return PermissionViewTemplate(purposeName, styling, behavior)
            }
        }
    }

    /**
     * The primary constructor holds only keys, so its action fields stay null and createIntent
     * registers nothing for it. Those keys must already be registered, either built in or through
     * the register functions.
     */
    class Behavior(
        val onSettingsKey: String,
        val onAboutKey: String,
        val onNextKey: String,
        val onStatusCheckKey: String,
        val onViewedKey: String) {

        /**
         * These are set only by the secondary constructor. They are not written to the Bundle, so
         * a Behavior rebuilt by fromBundle never has them.
         */
        internal var onSettings: OnSettingsAction? = null; private set
        internal var onAbout: OnAboutAction? = null; private set
        internal var onNext: OnNextAction? = null; private set
        internal var onStatusCheck: OnStatusCheck? = null; private set
        internal var onViewed: OnViewedAction? = null; private set

        /**
         * Each key is taken from the action's lookupString. Java callers also get an overload that
         * omits onViewed and defaults it to doNothing.
         */
        @JvmOverloads
        constructor(
            onSettings: OnSettingsAction,
            onAbout: OnAboutAction,
            onNext: OnNextAction,
            onStatusCheck: OnStatusCheck,
            onViewed: OnViewedAction = OnViewedAction.DoNothing) : this(
                onSettings.lookupString,
                onAbout.lookupString,
                onNext.lookupString,
                onStatusCheck.lookupString,
                onViewed.lookupString) {

            this.onSettings = onSettings
            this.onAbout = onAbout
            this.onNext = onNext
            this.onStatusCheck = onStatusCheck
            this.onViewed = onViewed
        }

        fun toBundle(): Bundle {
            val rval = Bundle()
            rval.putString("onSettingsKey", onSettingsKey)
            rval.putString("onAboutKey", onAboutKey)
            rval.putString("onNextKey", onNextKey)
            rval.putString("onStatusCheckKey", onStatusCheckKey)
            rval.putString("onViewedKey", onViewedKey)
            return rval
        }

        companion object {
            fun fromBundle(bundle: Bundle): Behavior {
                // A missing key throws at this assignment, because getString returns null for
                // absent keys.
                val onSettingsKey: String = bundle.getString("onSettingsKey")
                val onAboutKey: String = bundle.getString("onAboutKey")
                val onNextKey: String = bundle.getString("onNextKey")
                val onStatusCheckKey: String = bundle.getString("onStatusCheckKey")
                val onViewedKey: String = bundle.getString("onViewedKey")

                return Behavior(onSettingsKey, onAboutKey, onNextKey, onStatusCheckKey, onViewedKey)
            }
        }
    }
}
