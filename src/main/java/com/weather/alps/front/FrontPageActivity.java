/*
 * Runs the front weather screen: a three-page ViewPager (today, hourly, daily) under a tab strip,
 * wrapped in a pull-to-refresh layout, with two tooltips anchored to the hourly and daily tabs. It
 * implements the presenter's View contract, so a FrontPagePresenter decides when to show refresh
 * spinners, snackbars, the location name, the follow-me icon and the tooltips, while the activity
 * forwards lifecycle events, refresh gestures and search picks back to it. onCreate must build the
 * presenter before the pager and tooltips, because tooltip creation asks it for trackers. A nested
 * page-change listener blends the background gradient between neighbouring pages while scrolling,
 * and reports the chosen tab once the pager comes to rest, marked as a swipe or a click. Launch
 * and new intents can carry a widget location key, a page index or view URI, and analytics flags.
 */
package com.weather.alps.front;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.WeatherDataRefresher;
import com.weather.alps.ads.ManualAdRefresher;
import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.LocalyticsOTNTapEvent;
import com.weather.alps.analytics.mesh.LocalyticsEnterFromMeshEvent;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.app.NavigationActivity;
import com.weather.alps.app.NoLocationActivity;
import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.front.daily.DailyFragment;
import com.weather.alps.front.hourly.HourlyFragment;
import com.weather.alps.front.today.TodayFragment;
import com.weather.alps.gradient.BackgroundInfo;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.gradient.WeatherBackground;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.locations.LocationUtils;
import com.weather.alps.push.AlertResponseField;
import com.weather.alps.search.SearchView;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.smartratings.SmartRatingsDialog;
import com.weather.alps.smartratings.SmartRatingsStatus;
import com.weather.alps.tooltip.TooltipCallback;
import com.weather.alps.tooltip.TooltipUtils;
import com.weather.alps.ui.AlphaSubviewPageTransformer;
import com.weather.alps.ui.OnLastUpdatedListener;
import com.weather.alps.ui.ScrollChildSwipeRefreshLayout;
import com.weather.alps.ui.Selectable;
import com.weather.alps.ui.SwipeSensitive;
import com.weather.alps.ups.UpsSyncUpJobIntentService;
import com.weather.alps.util.LastUpdatedUtils;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.util.StringUtils;
import com.weather.util.TwcPreconditions;
import com.weather.util.android.HandlerExecutor;
import com.weather.util.lbs.LbsUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.PermissionUtils;

/**
 * Serves as the presenter's view, as a WeatherDataRefresher whose refresh is always forced, and as
 * the search view's item listener, which moves the presenter to the picked location.
 */
public class FrontPageActivity extends NavigationActivity implements FrontPageContract.View, WeatherDataRefresher, SearchView.OnSearchItemSelectedListener<LocationSearchItem> {

    /**
     * Built once in createTooltips and reused; onSaveInstanceState checks it for null and for
     * attachment to record whether it was on screen.
     */
    @VisibleForTesting
    @Nullable
    private Tooltip.TooltipView hourlyTabTooltip;

    @VisibleForTesting
    @Nullable
    private Tooltip.TooltipView dailyTabTooltip;

    /**
     * Bundle key for launchIntentConsumed, so a recreated activity knows the from-mesh analytics
     * event was already posted for its launch intent.
     */
    private static final String INTENT_CONSUMED = "com.weather.alps.intent_consumed";
    private static final String HOURLY_TOOLTIP_VISIBLE = "com.weather.alps.hourly_tooltip";
    private static final String DAILY_TOOLTIP_VISIBLE = "com.weather.alps.daily_tooltip";

    /**
     * Watches the system location-providers setting and redraws the follow-me icon on each change.
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, which toggleFollowMeIndicator checks for. It is registered in onResume and
     * unregistered in onPause.
     */
    private final ContentObserver locationSettingObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            toggleFollowMeIndicator(LocationManager.getInstance().isFollowMeAsCurrent());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reacts to changes reported as self-originated, so every setting change
            // refreshes the icon.
            return true;
        }
    };

    @VisibleForTesting
    ScrollChildSwipeRefreshLayout swipeRefreshLayout;

    @VisibleForTesting
    Snackbar oldDataSnackbar;

    @VisibleForTesting
    FrontPageContract.Presenter presenter;

    @VisibleForTesting
    View topColorView;

    @VisibleForTesting
    ViewPager tabViewPager;

    /**
     * Created in onCreate; the presenter's executor, the delayed favorite prompt and the tooltip
     * offsets all post to it.
     */
    private Handler handler;
    /**
     * Non-null once a favorite prompt has been scheduled; onActivityResult schedules only while it
     * is null, so each activity instance prompts at most once. onStop removes it if still pending.
     */
    private Runnable favoritePrompter;
    /**
     * Set only when onCreate gets no saved state; the first onResume clears it, reports the
     * default Today tab and asks for the ratings dialog instead of restoring tooltips.
     */
    private boolean coldLaunch;


    /**
     * Holds the three page fragments; the page listener and onStart/onStop reach the same
     * instances through it by index.
     */
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Becomes true at the end of onCreate whenever an intent exists, so the mesh event check sees
     * a consumed intent from then on.
     */
    private boolean launchIntentConsumed;

    /**
     * If true, will mean that the hourly tooltip was showing when the activity was recreated (probably due to orientation)
     */
    private boolean showHourlyTip;

    /**
     * If true, will mean that the daily tooltip was showing when the activity was recreated (probably due to orientation)
     */
    private boolean showDailyTip;

    /**
     * Records the background now on screen in the inherited backgroundInfo field; called for each
     * applied gradient, including every blended step while a page scrolls.
     */
    @VisibleForTesting
    void setBackgroundInfo(BackgroundInfo backgroundInfo) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_GRADIENT, "setBackgroundInfo: previous=%s, lastBackground=%s", this.backgroundInfo, backgroundInfo);
        this.backgroundInfo = backgroundInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onCreate: savedInstanceState=%s", savedInstanceState);
        this.handler = new Handler();
        // The presenter comes first: createTooltips calls presenter.getTooltipTracker, and the
        // HandlerExecutor makes the presenter's work run on the main-thread handler.
        this.setPresenter(new FrontPagePresenter(this,
                LocationManager.getInstance(),
                FlagshipApplication.getInstance().getWeatherDataManager(),
                new HandlerExecutor(handler)));

        tabViewPager = findViewById(R.id.front_page_view_pager);
        setupTabViewPager();

        searchView.setOnSearchItemSelectedListener(this);
        TabLayout tabLayout = findViewById(R.id.front_page_tabs);
        // Runs after setupTabViewPager so the tabs are built from the adapter, taking their titles
        // from getPageTitle.
        tabLayout.setupWithViewPager(tabViewPager);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The pager is given as the scroll-up child of the refresh layout.
        setupSwipeRefreshLayout(swipeRefreshLayout, tabViewPager);
        // Needs the tab views that setupWithViewPager just created, to anchor each tooltip under
        // its tab.
        createTooltips(tabLayout);

        final Intent intent = getIntent();

        // A fresh launch applies the deep link here; a recreated activity skips it and instead
        // reads which tooltip was showing, for onResume to restore.
        if (savedInstanceState == null) {
            // Uses tabViewPager for the page index, so it must follow setupTabViewPager.
            this.handleDeepLinkIntent(intent);
            coldLaunch = true;
        }
        else {
            showHourlyTip = savedInstanceState.getBoolean(HOURLY_TOOLTIP_VISIBLE);
            showDailyTip = savedInstanceState.getBoolean(DAILY_TOOLTIP_VISIBLE);
        }
        topColorView = Preconditions.checkNotNull(findViewById(R.id.background_color));
        // Sets a starting gradient before any page has reported its own background.
        setBackground(GradientUtils.getBackgroundInfo(this, 32, true));
        if (intent != null) {
            this.handleLocationIntent(intent);
            // The mesh event posts only when FROM_MESH is true and neither this instance nor the
            // saved state marks the intent consumed. After a rotation the saved flag is true, so
            // the event is not posted a second time.
            if (!(launchIntentConsumed || (savedInstanceState != null && savedInstanceState.getBoolean(INTENT_CONSUMED))) &&
                    intent.getBooleanExtra(AlertResponseField.FROM_MESH.getName(), false)) {
                new LocalyticsEnterFromMeshEvent().postTo(LocalyticsHandler.getInstance());
            }
            launchIntentConsumed = true;
        }
    }

    /**
     * Create the hourly and daily tab tooltips and anchor them to their tabs
     *
     * @param tabLayout so we can find the tabs of interest and create the anchors that the tooltips will be attached to
     */
    private void createTooltips(final TabLayout tabLayout) {
        // Tab views are looked up as children of the TabLayout's first child, at the index given
        // by each tab's value; any Throwable leaves them null.
        View hourlyTabView = null;
        View dailyTabView = null;
        try {
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            hourlyTabView = tabStrip.getChildAt(FrontPageTab.HOURLY.toValue());
            LogUtils.v(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createTooltips: hourlyTabView=%s", hourlyTabView);
            dailyTabView = tabStrip.getChildAt(FrontPageTab.DAILY.toValue());
            LogUtils.v(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createTooltips: dailyTabView=%s", dailyTabView);
        }
        catch (Throwable t) {
            // if they change the view hierarchy and break this then we don't want it to crash the app
        }

        // if something breaks due to a view hierarchy change, then both tips will attach to the tab layout, and that is better than crashing
        View dailyTabAnchor = dailyTabView != null ? dailyTabView : tabLayout;
        View hourlyAnchor = hourlyTabView != null ? hourlyTabView : tabLayout;

        // Each tooltip's callback wraps the presenter's tracker for that tip, so show and close
        // events reach the presenter.
        hourlyTabTooltip = getTipView(hourlyAnchor, new TooltipCallback(presenter.getTooltipTracker(FrontPageTooltip.TODAY_TAB_HOURLY)), R.string
                .hourly_tooltip_text);
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createTooltips: hourlyTabTooltip=%s", hourlyTabTooltip);

        dailyTabTooltip = getTipView(dailyTabAnchor, new TooltipCallback(presenter.getTooltipTracker(FrontPageTooltip.TODAY_TAB_DAILY)), R.string
                .daily_tooltip_text);
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createTooltips: dailyTabTooltip=%s", dailyTabTooltip);

    }

    /**
     * Standardized method for building a tab tip view
     *
     * @param anchorView attach specific tab view
     * @param callback   receives the callbacks for the tooltip
     * @param textId     the key for the text of the tip
     * @return the new tip view.
     */
    private Tooltip.TooltipView getTipView(View anchorView, Tooltip.Callback callback, int textId) {
        // Every tab tip shares one style, bottom gravity, overlay, arrow and slow float; touches
        // anywhere close it without being consumed. The text goes through
        // preventLineWrapOnLastWord and the width is capped by a dimension resource.
        return Tooltip.make(this,
                new Tooltip.Builder()
                        .anchor(anchorView, Tooltip.Gravity.BOTTOM)
                        .withStyleId(R.style.ToolTipLayoutStyleForTabs)
                        .withCallback(callback)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, Integer.MAX_VALUE)
                        .text(StringUtils.preventLineWrapOnLastWord(getString(textId)))
                        .maxWidth(getResources(), R.dimen.tab_tooltip_tip_max_width)
                        .withOverlay(true)
                        .withArrow(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.SLOW).build());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        //prevent bundle passed into the super from being null, so that the tooltips will be saved
        Bundle bundle = outState;
        // Writes go to a new bundle if none was given, and that bundle is what the superclass
        // receives.
        if (outState == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean(INTENT_CONSUMED, launchIntentConsumed);
        // A tooltip counts as visible only if it exists and is attached; onCreate reads both flags
        // back into showHourlyTip and showDailyTip.
        boolean hourlyTabTooltipAttached = hourlyTabTooltip != null && hourlyTabTooltip.isAttached();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onSaveInstanceState: hourlyTabTooltip=%s, hourlyTabTooltipAttached=%s",
                hourlyTabTooltip, hourlyTabTooltipAttached);
        bundle.putBoolean(HOURLY_TOOLTIP_VISIBLE, hourlyTabTooltipAttached);

        boolean dailyTabTooltipAttached = dailyTabTooltip != null && dailyTabTooltip.isAttached();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onSaveInstanceState: dailyTabTooltip=%s, dailyTabTooltipAttached=%s",
                dailyTabTooltip, dailyTabTooltipAttached);
        bundle.putBoolean(DAILY_TOOLTIP_VISIBLE, dailyTabTooltipAttached);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // Location first, then the deep link, then setIntent so later getIntent calls return this
        // intent rather than the launch one.
        super.onNewIntent(intent);
        this.handleLocationIntent(intent);
        this.handleDeepLinkIntent(intent);
        this.setIntent(intent);
    }

    /**
     * Acts only when the extras hold a string under the location key: it hides the search view,
     * moves LocationManager to that widget location and forces a refresh. An intent without extras
     * or without the key changes nothing.
     */
    private void handleLocationIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String locationKey = extras.getString("com.weather.alps.ui.LOCATION_KEY");
            if (locationKey != null) {
                searchView.setVisibility(View.GONE);
                LocationManager.getInstance().setToWidgetLocation(locationKey);
                presenter.forceRefreshWeatherData(new NetworkStatus(this));
            }
        }
    }

    /**
     * A pull gesture forces a refresh and marks the refresh on the inherited navigation tracking
     * event; the three colors are the spinner's color scheme.
     */
    private void setupSwipeRefreshLayout(ScrollChildSwipeRefreshLayout swipeRefreshLayout, View scrollUpChild) {
        swipeRefreshLayout.setScrollUpChild(scrollUpChild);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.blue500),
                ContextCompat.getColor(this, R.color.blue500_dark),
                ContextCompat.getColor(this, R.color.blue500_light));
        swipeRefreshLayout.setOnRefreshListener(() -> {
            presenter.forceRefreshWeatherData(new NetworkStatus(getApplicationContext()));
            navigationTrackingEvent.setRefreshRequested();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onStart");

        // Asks the sync service for a sync, passing the reason "onStart".
        UpsSyncUpJobIntentService.requestSyncIfNeeded("onStart", this, false, false);
        if (viewPagerAdapter != null && tabViewPager != null) {
            // The adapter's getItem returns the stored fragment, not a new one, so this is the
            // page currently in view.
            Fragment currentFragment = ((FragmentPagerAdapter) Preconditions.checkNotNull(tabViewPager.getAdapter()))
                    .getItem(tabViewPager.getCurrentItem());
            navigationSummaryEvent.setScreenDefault(currentFragment);

            int currentPosition = tabViewPager.getCurrentItem();
            // Only the current page gets a true hint; every other page gets false, matching what
            // onStop undoes.
            for (int i = 0; i < viewPagerAdapter.fragmentList.size(); i++) {
                Fragment fragment = viewPagerAdapter.getItem(i);
                boolean visible = i == currentPosition;
                LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onStart: calling setUserVisibleHint(%s) for fragment=%s", visible, fragment);
                fragment.setUserVisibleHint(visible);
            }
        }
        // The presenter is told last, after every page's visibility has been set.
        presenter.viewIsStarting();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onResume: coldLaunch=%s", coldLaunch);

        // Skipped once finish() has been called, as onActivityResult does on RESULT_CANCELED,
        // which Android delivers before onResume.
        if (!isFinishing()) {
            presenter.checkLocationStatus();
        }

        // A normal refresh runs on every resume, unlike the forced refresh used elsewhere.
        presenter.refreshWeatherData(new NetworkStatus(getApplicationContext()));
        try {
            // A NullPointerException while registering is swallowed and leaves the observer
            // unregistered.
            Uri uri = Settings.System.getUriFor("location_providers_allowed");
            getContentResolver().registerContentObserver(uri, false, locationSettingObserver);
        }
        catch (NullPointerException npe) {
            // the observer is simply not registered
        }

        LogUtils.d(TAG, LoggingMetaTags.TWC_GENERAL, "onResume: device locale=%s", Locale.getDefault());

        // On a cold launch no tooltip restore happens; on recreation at most one tip is shown
        // again, the hourly one winning if both flags were set.
        if (coldLaunch) {
            coldLaunch = false;
            presenter.onTabSelected(FrontPageTab.TODAY, TabNavMethod.DEFAULT);
            presenter.showSmartRatingsDialog();
        }
        else {
            /*
             * Only one tooltip can show at a time, so if the hourly tooltip was showing when the activity was recreated only show the hourly tooltip
             * otherwise show the daily tooltip if it was showing before recreating.
             */
            if (showHourlyTip) {
                showHourlyTip = false;
                showHourlyTabTooltip();
            }
            else if (showDailyTip) {
                showDailyTip = false;
                showDailyTabTooltip();
            }
        }
    }

    @Override
    public void onPause() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onPause");

        // make sure there isn't a leftover intent that could be reapplied
        setIntent(new Intent());
        // Clears any spinner left running and removes the settings observer, pairing the
        // registration in onResume.
        swipeRefreshLayout.setRefreshing(false);
        getContentResolver().unregisterContentObserver(locationSettingObserver);
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onStop");

        // The presenter is told first, then every page is marked not visible, mirroring onStart.
        presenter.viewIsStopping();
        if (viewPagerAdapter != null) {
            for (int i = 0; i < viewPagerAdapter.fragmentList.size(); i++) {
                Fragment fragment = viewPagerAdapter.getItem(i);
                LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onStop: calling setUserVisibleHint(false) for fragment=%s", fragment);
                fragment.setUserVisibleHint(false);
            }
        }

        // Drops a favorite prompt that has not run yet, so it cannot fire while the activity is
        // stopped.
        handler.removeCallbacks(favoritePrompter);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles only request code 661, the code navigateToNoLocationView starts with; other
        // request and result codes are ignored.
        if (requestCode == 661) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    presenter.forceRefreshWeatherData(new NetworkStatus(getApplicationContext()));
                    // On OK a chosen location item, if returned, is prompted as a favorite 750 ms
                    // later, provided no prompt was scheduled before.
                    if (intent != null && favoritePrompter == null) {
                        LocationSearchItem item = intent.getParcelableExtra("com.weather.alps.app.NavigationActivity.INTENT_LOCATION_ITEM");
                        if (item != null) {
                            favoritePrompter = () -> searchView.showFavoritePrompt(item);
                            handler.postDelayed(favoritePrompter, 750);
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // Cancelling the no-location screen closes this activity too.
                    finish();
                    break;
            }
        }
    }

    /**
     * Three independent steps: a view URI adds a location, a page index extra selects a page, and
     * the temperature notification flag posts a tap event.
     */
    private void handleDeepLinkIntent(Intent intent) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "handleDeepLinkIntent: intent=%s, extras=%s", intent, LogUtils.bundleToString(intent.getExtras()));

        Uri uri = LocationUtils.getViewIntentUri(intent);
        if (uri != null) {
            LocationUtils.addLocationFromUri(uri);
        }
        // -1 means the extra is absent; any other value, for example 2, selects the page at that
        // adapter position.
        int tabPosition = intent.getIntExtra("com.weather.alps.feed.FrontPageIndex", -1);
        if (tabPosition != -1) {
            tabViewPager.setCurrentItem(tabPosition);
        }
        if (intent.getBooleanExtra("com.weather.alps.otn.ON_GOING_TEMPERATURE_NOTIFICATION", false)) {
            // The CTA string is mapped to an enum value; checkNotNull throws if the mapping yields
            // null.
            LocalyticsOTNTapEvent.CTAValue ctaValue = LocalyticsOTNTapEvent.CTAValue.STATIC.fromPermanentString(
                    intent.getStringExtra("com.weather.alps.otn.CTA"));
            LocalyticsOTNTapEvent tapEvent = new LocalyticsOTNTapEvent();
            tapEvent.setCtaValue(Preconditions.checkNotNull(ctaValue));
            tapEvent.postTo(LocalyticsHandler.getInstance());
        }
    }

    /**
     * Pages must be added in ascending position order, since addFragment inserts the fragment at
     * its position but appends its title; out of order, titles and pages would not line up.
     */
    private void setupTabViewPager() {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        TodayFragment todayFragment = TodayFragment.createInstance();
        viewPagerAdapter.addFragment(FrontPageTab.TODAY.toValue(), todayFragment, getString(R.string.today_tab));

        HourlyFragment hourlyFragment = HourlyFragment.createInstance();
        viewPagerAdapter.addFragment(FrontPageTab.HOURLY.toValue(), hourlyFragment, getString(R.string.hourly_tab));

        DailyFragment dailyFragment = DailyFragment.createInstance(getResources().getInteger(R.integer.daily_fragment_forecast_count));
        viewPagerAdapter.addFragment(FrontPageTab.DAILY.toValue(), dailyFragment, getString(R.string.daily_tab));

        // Keeps one page on each side of the current one alive, so from Today the hourly page
        // stays built.
        tabViewPager.setOffscreenPageLimit(1);
        tabViewPager.setAdapter(viewPagerAdapter);
        tabViewPager.addOnPageChangeListener(new FrontPageChangeListener(viewPagerAdapter));
        tabViewPager.setPageTransformer(true, new AlphaSubviewPageTransformer(R.id.tab_content));
    }

    /**
     * Always records the info, even null, but applies only a non-null one; the drawer state is
     * passed as 1 when open and 0 when closed.
     */
    public void setBackground(final BackgroundInfo backgroundInfo) {
        setBackgroundInfo(backgroundInfo);
        if (backgroundInfo != null) {
            GradientUtils.applyBackgroundInfo(drawerLayout, topColorView, backgroundInfo, isDrawerOpen() ? 1.0f : 0.0f, defaultSystemBarColor);
        }
    }

    @Override
    public void forceRefreshWeatherData() {
        presenter.forceRefreshWeatherData(new NetworkStatus(getApplicationContext()));
    }

    @Override
    public void showOldDataSnackbar() {
        // At most one snackbar at a time: a second call while one is shown or queued does nothing.
        if (oldDataSnackbar != null && oldDataSnackbar.isShownOrQueued()) {
            return;  // already showing the snackbar, don't want to spam the user
        }

        oldDataSnackbar = Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.old_data_snackbar_text),
                getResources().getInteger(R.integer.snackbar_timeout_long));
        // The snackbar's refresh action forces a refresh; its duration comes from an integer
        // resource.
        oldDataSnackbar.setAction(R.string.old_data_snackbar_refresh, v -> presenter.forceRefreshWeatherData(new NetworkStatus(getApplicationContext())));
        oldDataSnackbar.show();
    }

    @Override
    public void hideOldDataSnackbar() {
        if (oldDataSnackbar != null && oldDataSnackbar.isShownOrQueued()) {
            oldDataSnackbar.dismiss();
        }
    }

    /**
     * Must run on the main thread; onCreate calls it before anything that uses the presenter.
     */
    public void setPresenter(FrontPageContract.Presenter presenter) {
        TwcPreconditions.checkOnMainThread();
        this.presenter = presenter;
    }

    @Override
    public void showRefresh() {
        TwcPreconditions.checkOnMainThread();
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideRefresh(int delay) {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "hideRefresh: delay=%s", delay);
        // The spinner stops after the given delay in milliseconds, posted on the refresh layout
        // itself.
        swipeRefreshLayout.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), delay);
    }

    @Override
    public void navigateToNoLocationView() {
        TwcPreconditions.checkOnMainThread();
        Intent intent = new Intent(FrontPageActivity.this, NoLocationActivity.class);
        // The result comes back to onActivityResult under request code 661.
        startActivityForResult(intent, 661);
    }

    @Override
    public void showStaleDataMessage() {
        TwcPreconditions.checkOnMainThread();
        Toast.makeText(this, R.string.old_data_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLastUpdatedTime(long timeLastUpdated, final long currentTimeMs) {
        TwcPreconditions.checkOnMainThread();
        LogUtils.v(TAG, LoggingMetaTags.TWC_UI, "updateLastUpdatedTime");

        Resources resources = getResources();
        final String newText = StringUtils.replaceSpacesWithNonBreakingSpaces(resources.getString(R.string.last_update_label));
        final String lastUpdatedString = LastUpdatedUtils.calculateLastUpdatedString(resources, timeLastUpdated, currentTimeMs);
        String updatedTimeString = lastUpdatedString + "  " + newText;

        // set last updated for all the onscreen fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Each fragment the support manager holds that implements OnLastUpdatedListener gets the
        // same text; a null list skips the update.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof OnLastUpdatedListener) {
                    ((OnLastUpdatedListener) fragment).onLastUpdated(updatedTimeString);
                }
            }
        }
    }

    @Override
    public void setLocationName(String locationName) {
        TwcPreconditions.checkOnMainThread();
        locationNameText.setText(locationName);
    }

    @Override
    public void toggleFollowMeIndicator(boolean followMe) {
        TwcPreconditions.checkOnMainThread();
        // In follow-me mode the icon is colored only when fine location permission is granted and
        // location services are available, and gray otherwise; outside follow-me it is hidden.
        if (followMe) {
            boolean fineLocPermission = PermissionUtils.hasSelfPermissions(this, "android.permission.ACCESS_FINE_LOCATION");
            boolean fineLocEnabled = LbsUtils.getInstance().isLbsAvailable();
            followMeIndicator.setImageResource(fineLocPermission && fineLocEnabled ? R.drawable.ic_follow_me : R.drawable.ic_follow_me_gray);
            followMeIndicator.setVisibility(View.VISIBLE);
        }
        else {
            followMeIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSmartRatingsDialog(SmartRatingsStatus smartRatingsStatus, String appVersionStr) {
        TwcPreconditions.checkOnMainThread();
        SmartRatingsDialog.showInitialDialog(this, smartRatingsStatus, appVersionStr);
    }

    @Override
    public void showHourlyTabTooltip() {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "showHourlyTabTooltip");
        hourlyTabTooltip.show();
        safeOffset(hourlyTabTooltip);
    }

    @Override
    public void hideHourlyTabTooltip() {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "hideHourlyTabTooltip");
        hourlyTabTooltip.hide();
    }

    @Override
    public void showDailyTabTooltip() {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "showDailyTabTooltip");
        dailyTabTooltip.show();
        safeOffset(dailyTabTooltip);
    }

    @Override
    public void hideDailyTabTooltip() {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "hideDailyTabTooltip");
        dailyTabTooltip.hide();
    }

    /**
     * The x and y pixel offsets come from dimension resources read when the posted task runs.
     */
    private void safeOffset(Tooltip.TooltipView tooltipView) {
        // post the offset so that we get it after the view is finished being processed
        handler.post(() -> {
            Resources resources = getResources();
            TooltipUtils.safeOffsetBy(tooltipView,
                    resources.getDimensionPixelSize(R.dimen.weather_tip_x),
                    resources.getDimensionPixelSize(R.dimen.weather_tip_y));
        });
    }

    @Override
    public void onSearchItemSelected(final LocationSearchItem item, final int numChars, final boolean isKeyboard) {
        presenter.setCurrentLocation(item.getLocation(), item.isFollowMe(), new NetworkStatus(getApplicationContext()), isKeyboard);
        locationEvent.setSearchByAttributes(numChars);
    }

    @Override
    @LayoutRes
    public int getLayoutId() {
        return R.layout.activity_front_page;
    }


    /**
     * Serves pages from a fixed in-memory list, so getItem hands back the same fragment instances
     * the activity iterates over.
     */
    private static final class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Package-visible so the activity can loop over every page by index.
         */
        final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * Inserts the fragment at the given position but appends the title, then tells the pager
         * the data changed.
         */
        void addFragment(int position, Fragment fragment, String title) {
            fragmentList.add(position, fragment);
            fragmentTitleList.add(title);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }
    }

    /**
     * Tracks three pieces of state across scroll callbacks: the previous scroll state, whether the
     * move is a manual swipe, and whether a selected page still awaits its idle-time report.
     */
    private final class FrontPageChangeListener implements ViewPager.OnPageChangeListener {
        private final ViewPagerAdapter viewPagerAdapter;
        /**
         * Previous scroll state, used to tell a drag-then-settle from a tab click.
         */
        private int lastSwipeState;
        private boolean manualSwipe;
        /**
         * Set in onPageSelected and cleared at the next idle state, so each selection is reported
         * once.
         */
        private boolean pageAnimating;

        FrontPageChangeListener(ViewPagerAdapter viewPagerAdapter) {
            this.viewPagerAdapter = viewPagerAdapter;
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_GRADIENT, "onPageScrolled: position=%s, tab=%s, positionOffset=%s, positionOffsetPixels=%s",
                    position, FrontPageTab.STATIC.fromValue(position), positionOffset, positionOffsetPixels);

            TwcPreconditions.checkOnMainThread();

            Fragment positionFragment = viewPagerAdapter.getItem(position);
            if (positionFragment instanceof WeatherBackground) {
                BackgroundInfo startBackgroundInfo = ((WeatherBackground) positionFragment).getWeatherBackground();
                if (startBackgroundInfo != null) {
                    if (positionOffset == 0.0f) {
                        // we've arrived
                        LogUtils.d(TAG, LoggingMetaTags.TWC_GRADIENT, "onPageScrolled: arrived. startBackgroundInfo=%s", startBackgroundInfo);

                        GradientUtils.applyBackgroundInfo(drawerLayout, topColorView, startBackgroundInfo, isDrawerOpen() ? 1.0f : 0.0f,
                                defaultSystemBarColor);
                        setBackgroundInfo(startBackgroundInfo);
                    }
                    else {
                        // we're moving from page position -> page position + 1
                        Fragment positionPlusOneFragment = viewPagerAdapter.getItem(position + 1);
                        if (positionPlusOneFragment instanceof WeatherBackground) {
                            BackgroundInfo endBackgroundInfo = ((WeatherBackground) positionPlusOneFragment).getWeatherBackground();
                            LogUtils.d(TAG, LoggingMetaTags.TWC_GRADIENT, "onPageScrolled: transitioning. startBackgroundInfo=%s, endBackgroundInfo=%s",
                                    startBackgroundInfo, endBackgroundInfo);

                            if (endBackgroundInfo != null) {
                                // For example, a quarter of the way from Today to Hourly gives
                                // offset 0.25, so the blend lies 25% of the way from Today's
                                // background to Hourly's.
                                BackgroundInfo lastBackgroundInfo = startBackgroundInfo.lerp(endBackgroundInfo, positionOffset);

                                GradientUtils.applyBackgroundInfo(drawerLayout, topColorView, lastBackgroundInfo, isDrawerOpen() ? 1.0f : 0.0f,
                                        defaultSystemBarColor);
                                setBackgroundInfo(lastBackgroundInfo);
                            }
                        }
                        else {
                            LogUtils.d(TAG, LoggingMetaTags.TWC_GRADIENT, "onPageScrolled: transitioning but positionPlusOneFragment not a WeatherBackground");
                        }
                    }
                }
                else {
                    LogUtils.d(TAG, LoggingMetaTags.TWC_GRADIENT, "onPageScrolled: startBackgroundInfo=null");
                }
            }
            else {
                LogUtils.d(TAG, LoggingMetaTags.TWC_GRADIENT, "onPageScrolled: positionFragment not a WeatherBackground");
            }
        }

        @Override
        public void onPageSelected(final int position) {
            pageAnimating = true;
            Fragment fragment = viewPagerAdapter.getItem(position);
            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onPageSelected: position=%s, manualSwipe=%s, fragment=%s", position, manualSwipe, fragment);

            if (fragment instanceof ManualAdRefresher) {
                final ManualAdRefresher fragmentWithAds = (ManualAdRefresher) fragment;
                // Pages that refresh ads by hand do so each time they are selected.
                fragmentWithAds.refreshAds();
            }

            // onSwipedTo runs only for a drag-and-settle onto a SwipeSensitive page, never for a
            // tab click.
            final boolean isManualSwipe = manualSwipe && fragment instanceof SwipeSensitive;
            if (isManualSwipe) {
                ((SwipeSensitive) fragment).onSwipedTo();
            }

            navigationSummaryEvent.setScreenNavigation(fragment, isManualSwipe);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // A drag followed by settling marks a manual swipe. A tab click goes from idle
            // straight to settling, so it never counts as one. The flag is recomputed on every
            // change to a non-idle state and kept through idle, where the selection is reported.
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                // For example, DRAGGING then SETTLING gives true, while IDLE then SETTLING, as
                // from a tab click, gives false.
                manualSwipe = lastSwipeState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING;
            }
            lastSwipeState = state;
            // Pull-to-refresh is turned off while the pager drags or settles and back on at idle;
            // the setting is left alone while a refresh is showing.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }

            // A drag that springs back to the same page never calls onPageSelected, so it reports
            // nothing here.
            if (state == ViewPager.SCROLL_STATE_IDLE && pageAnimating) {
                pageAnimating = false;
                final int position = tabViewPager.getCurrentItem();
                FrontPageTab tab = FrontPageTab.STATIC.fromValue(position);
                if (tab == null) {
                    // should never happen
                    LogUtils.w(TAG, LoggingMetaTags.TWC_UI, "onPageScrollStateChanged: Illegal Tab position=%s", position);
                    return;
                }
                // The tab is reported as a swipe or a click according to the flag kept through
                // idle.
                presenter.onTabSelected(tab, manualSwipe ? TabNavMethod.SWIPE : TabNavMethod.CLICK);
                Fragment fragment = viewPagerAdapter.getItem(position);
                if (fragment instanceof Selectable) {
                    ((Selectable) fragment).selected();
                }

                // Every other Selectable page is deselected and hidden from the user; pages that
                // are not Selectable keep their visibility hints.
                for (int i = 0; i < viewPagerAdapter.fragmentList.size(); i++) {
                    if (i != position) {
                        Fragment otherFragment = viewPagerAdapter.getItem(i);
                        if (otherFragment instanceof Selectable) {
                            ((Selectable) otherFragment).deSelected();
                            otherFragment.setUserVisibleHint(false);
                        }
                    }
                }
            }

            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onPageScrollStateChanged: state=%s, manualSwipe=%s", state, manualSwipe);
        }
    }
}
