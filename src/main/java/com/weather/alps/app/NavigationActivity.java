/*
 * Base activity for screens with a navigation drawer, a toolbar and a location search overlay.
 * onCreate inflates the subclass layout from getLayoutId, builds the toolbar and drawer toggle,
 * wires the search providers and the drawer's temperature unit switch, and then attaches a drawer
 * listener that shares the toggle. Drawer slide offset and search visibility are combined into one
 * value that drives the system bar colors over backgroundInfo, which subclasses set. Finding the
 * user's location goes through NavigationActivityPermissionsDispatcher, which calls back into
 * findLocationWithLbs or rationalizePermission, and subclasses show progress by overriding
 * showFollowMeLoading. Three analytics events are recreated in onStart and posted in onStop.
 */
package com.weather.alps.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.LocalyticsLocationEvent;
import com.weather.alps.analytics.LocalyticsNavigationSummaryEvent;
import com.weather.alps.analytics.LocalyticsNavigationTrackingEvent;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.gradient.BackgroundInfo;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.locations.FindMeUtils;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.search.LocationSearchView;
import com.weather.alps.search.providers.impl.LocationFavoritesProvider;
import com.weather.alps.search.providers.impl.LocationFollowMeProvider;
import com.weather.alps.search.providers.impl.LocationSearchProvider;
import com.weather.alps.search.providers.impl.LocationWeatherInfoProvider;
import com.weather.alps.settings.SettingsActivity;
import com.weather.alps.settings.SettingsSubsection;
import com.weather.alps.ui.HelpAndFeedbackHelper;
import com.weather.alps.ui.ToolBarUtils;
import com.weather.alps.ui.UrlLocaleHelper;
import com.weather.alps.util.ViewUtils;
import com.weather.alps.util.permissions.PermissionsUtils;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FollowMe;
import com.weather.privacy.R;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.config.ConfigException;
import com.weather.util.intent.IntentUtils;
import com.weather.util.lbs.LbsUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.ui.UIUtils;

import java.util.Locale;

/**
 * Base activity that houses the {@link android.support.v4.widget.DrawerLayout} with a
 * {@link android.support.design.widget.NavigationView} and the location search view.
 */
public abstract class NavigationActivity extends TWCBaseActivity {

    /**
     * Request code checked in onActivityResult; a result with any other code is ignored there.
     */
    private static final int GO_TO_SYSTEM_SETTINGS = 1;

    /**
     * Per-class log tag taken from the runtime subclass, so each subclass logs under its own name.
     */
    protected final String TAG = LogUtils.getTag(getClass());

    protected DrawerLayout drawerLayout;
    protected LocationSearchView searchView;
    protected ActionBarDrawerToggle toggle;
    /**
     * Set by subclasses and read every time the system bar colors are computed, so it should be
     * assigned before the drawer or search view can change.
     */
    protected BackgroundInfo backgroundInfo;
    protected Toolbar toolbar;
    protected ImageView followMeIndicator;
    protected TextView locationNameText;
    /**
     * Bar color passed to the gradient helper alongside backgroundInfo; loaded in onCreate.
     */
    protected int defaultSystemBarColor;
    private RadioGroup temperatureUnitSelector;
    private PermissionsUtils permissionsUtils;
    /**
     * These three events are created here and again in each onStart, so they are never null and
     * each start/stop cycle collects into fresh instances that onStop posts.
     */
    protected LocalyticsNavigationTrackingEvent navigationTrackingEvent = new LocalyticsNavigationTrackingEvent();
    protected LocalyticsNavigationSummaryEvent navigationSummaryEvent = new LocalyticsNavigationSummaryEvent();
    protected LocalyticsLocationEvent locationEvent = new LocalyticsLocationEvent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the superclass restores no saved state.
        super.onCreate(null);

        // The subclass chooses the layout; it must contain every view id looked up below, and
        // checkNotNull throws if the drawer is absent.
        setContentView(getLayoutId());
        permissionsUtils = new PermissionsUtils(this, "android.permission.ACCESS_FINE_LOCATION");

        defaultSystemBarColor = getResources().getColor(R.color.black_transparent_bg);

        drawerLayout = Preconditions.checkNotNull(findViewById(R.id.drawer_layout));


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        locationNameText = (TextView) toolbar.findViewById(R.id.location);
        followMeIndicator = (ImageView) toolbar.findViewById(R.id.followMeIndicator);
        // Placeholder text until a subclass shows a real location name.
        locationNameText.setText(R.string.search_for_a_location);

        searchView = (LocationSearchView) findViewById(R.id.location_search_view);
        // Needs searchView assigned on the previous line; it also registers a layout listener that
        // recolors the system bars.
        setupSearchView();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationListener());
        // Creates toggle, which the drawer listener added at the end of onCreate wraps; that
        // listener must be built after this call or it would hold null.
        setupToolbar();

        temperatureUnitSelector = (RadioGroup) navigationView.getHeaderView(0)
                .findViewById(R.id.no_location_temperature_unit_selector);
        temperatureUnitSelector.setOnCheckedChangeListener((group, checkedId) -> {
            // Starts as METRIC, so a checked id matching neither case, such as -1 when the group
            // is cleared, selects metric.
            UnitType unitType = UnitType.METRIC;
            switch (checkedId) {
                case R.id.no_location_header_metric:
                    unitType = UnitType.METRIC;
                    break;
                case R.id.no_location_header_english:
                    unitType = UnitType.ENGLISH;
                    break;
            }
            // Only a real change is saved and broadcast, so re-checking the current button from
            // onResume posts nothing on the bus.
            if (unitType != DataUnits.getCurrentUnitType()) {
                DataUnits.setCurrentUnitType(unitType);
                // Tell everyone there's been a change
                DataAccessLayer.BUS.post(unitType);
            }

            // Every selection closes the drawer, even when the unit did not change.
            drawerLayout.closeDrawer(Gravity.START);
        });

        drawerLayout.addDrawerListener(new GradientAwareDrawerListener(toggle));
    }

    private void setupToolbar() {
        ToolBarUtils.initialize(this, toolbar, true, true);
        // Tapping the toolbar location name opens search and records that in the tracking event.
        locationNameText.setOnClickListener(v -> {
            searchView.show();
            navigationTrackingEvent.setLocationOpened();
        });
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // Matches the hamburger icon to the drawer's current open state.
        toggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_navigation_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ViewUtils.tintAllMenuIcons(ContextCompat.getColor(this, R.color.white), menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_search) {
            // Centers the search reveal animation on the tapped menu icon; the first and second
            // array entries are used as the reveal x and y.
            int[] c = ViewUtils.getViewCenter(findViewById(itemId));

            searchView.setRevealCenter(c[0], c[1]);
            searchView.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher acts only on its own request code and ignores the rest.
        NavigationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does back reach the
        // default handling.
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fresh events for this visible period; the instances posted in the last onStop are
        // dropped.
        navigationTrackingEvent = new LocalyticsNavigationTrackingEvent();
        navigationSummaryEvent = new LocalyticsNavigationSummaryEvent();
        locationEvent = new LocalyticsLocationEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matches the drawer unit selector to the stored unit, which may have changed elsewhere;
        // any type other than METRIC checks the english button.
        temperatureUnitSelector.check(DataUnits.getCurrentUnitType() == UnitType.METRIC ? R.id.no_location_header_metric : R.id.no_location_header_english);
    }

    @Override
    public void onPause() {
        // Hides the keyboard and closes the drawer without animation, so neither is still showing
        // when the activity comes back.
        UIUtils.hideKeyboard(searchView);
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(Gravity.START, false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        LocalyticsHandler localyticsHandler = LocalyticsHandler.getInstance();
        // All three events are posted and an upload is requested before the superclass stops.
        navigationTrackingEvent.postTo(localyticsHandler);
        navigationSummaryEvent.postTo(localyticsHandler);
        locationEvent.postTo(localyticsHandler);
        localyticsHandler.requestUpload();
        super.onStop();

    }

    /**
     * Drawer listener that forwards every callback to the toggle so the hamburger icon keeps
     * animating, and adds bar recoloring and tracking of how the drawer was opened.
     */
    final class GradientAwareDrawerListener implements DrawerLayout.DrawerListener{

        private final ActionBarDrawerToggle toggle;
        /**
         * True while the current gesture started with a drag; cleared on idle, open and close so
         * it never carries over to a later open.
         */
        private boolean dragging;

        GradientAwareDrawerListener(ActionBarDrawerToggle toggle) {
            this.toggle = toggle;
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            toggle.onDrawerSlide(drawerView, slideOffset);
            // Recolors the system bars on every slide step, blended with search visibility.
            setSystemBarColors(slideOffset);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            toggle.onDrawerOpened(drawerView);
            // An open that followed a drag is recorded as dragged open; any other open is recorded
            // as a hamburger tap.
            if (dragging) {
                navigationTrackingEvent.setDrawerDraggedOpen();
            } else {
                navigationTrackingEvent.setHamburgerTapped();
            }
            dragging = false;
            // The search overlay is hidden whenever the drawer finishes opening.
            searchView.hide();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            toggle.onDrawerClosed(drawerView);
            dragging = false;
        }

        // DrawerListener signals that you're dragging by moving to this state
        @Override
        public void onDrawerStateChanged(int newState) {
            toggle.onDrawerStateChanged(newState);
            if (newState == DrawerLayout.STATE_DRAGGING) {
                dragging = true;
            } else if (newState == DrawerLayout.STATE_IDLE) {
                dragging = false;
            }
        }
    }

    protected void findLocationWithLbsWithCheck() {
        // Hides search before the permission flow, which may show a system dialog or go straight
        // to the location lookup.
        searchView.hide();
        try {
            // Runs findLocationWithLbs at once if fine location is granted; otherwise requests it,
            // and the answer arrives through onRequestPermissionsResult.
            NavigationActivityPermissionsDispatcher.findLocationWithLbsWithPermissionCheck(this);
        } catch (ActivityNotFoundException e) {
            //we wanted to go to the dialog with rationale and it couldn't be found
            LogUtils.e(TAG, LoggingMetaTags.TWC_GENERAL, e, "Failed to request permission");
            // If the request cannot be shown, the lookup still runs without the permission.
            findLocationWithLbsNoPermission();
        }
    }

    // Calls findLocationWithLbs directly, bypassing the permission check lint
    @SuppressLint("CallNeedsPermission")
    private void findLocationWithLbsNoPermission() {
        findLocationWithLbs();
    }

    protected void findLocationWithLbs() {
        // Three outcomes: location services that are off but can be enabled show a dialog;
        // available services start follow-me and loading; otherwise loading stops and a toast
        // explains.
        if (LbsUtils.getInstance().isLbsDisabledAndCanBeEnabled()) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_GENERAL, "findLocationWithLbs, lbs off and can be enabled");
            FindMeUtils.showLbsDisabledDialog(this);
        } else if (LbsUtils.getInstance().isLbsAvailable()) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_GENERAL, "findLocationWithLbs, follow me is on");
            // Follow-me is activated and made the current location before loading is shown, so a
            // subclass can wait for the resulting location change.
            FollowMe.getInstance().activateLbs(-1);
            LocationManager.getInstance().setFollowMeAsCurrent("NavigationActivity");
            showFollowMeLoading(true);
        } else {
            LogUtils.d(TAG, LoggingMetaTags.TWC_GENERAL, "findLocationWithLbs, follow me is off");
            showFollowMeLoading(false);
            Toast.makeText(this, R.string.lbs_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    void rationalizePermission() {
        // Reached only from the dispatcher when the permission was denied and no rationale may be
        // shown; shows the settings message.
        permissionsUtils.onNeverAskAgain(this, R.string.location_permission_required_settings);
    }


    /**
     * Hook with no default behavior; subclasses override it to show or hide progress.
     */
    protected void showFollowMeLoading(boolean wannaBeLoading) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the system settings request is handled; if location became available there,
        // follow-me is started as in findLocationWithLbs, otherwise loading is turned off.
        if (requestCode == GO_TO_SYSTEM_SETTINGS) {
            if (LbsUtils.getInstance().isLbsAvailable()) {
                LocationManager.getInstance().setFollowMeAsCurrent("NavigationActivity");
                FollowMe.getInstance().activateLbs(-1);
                showFollowMeLoading(true);
            } else {
                showFollowMeLoading(false);
            }
        }
    }

    private void setupSearchView() {
        final FlagshipApplication applicationContext = FlagshipApplication.getInstance();
        // Search combines typed search, favorites, weather info and follow-me results; the last
        // argument passes findLocationWithLbsWithCheck as a callback.
        searchView.setProviders(
                new LocationSearchProvider(getApplicationContext(), applicationContext.getDaliteWrapper()),
                new LocationFavoritesProvider(),
                new LocationWeatherInfoProvider(this, applicationContext.getWeatherDataManager()),
                new LocationFollowMeProvider(LocationManager.getInstance()),
                this::findLocationWithLbsWithCheck);

        // Each layout pass recolors the bars from the search view's visibility, so showing or
        // hiding search updates them without an explicit call.
        searchView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> setSystemBarColors(searchView.getVisibility() == View.VISIBLE)
        );
    }

    void setSystemBarColors(float slideOffset) {
        // Used during drawer slides; folds in whether search is visible.
        GradientUtils.setSystemBarColors(getWindow(), backgroundInfo, defaultSystemBarColor,
                combineSearchAndDrawOffset(slideOffset, searchView.getVisibility()==View.VISIBLE));
    }

    void setSystemBarColors(boolean searchVisible) {
        // Used when only search visibility changed; the drawer counts as fully open (1) or closed
        // (0).
        GradientUtils.setSystemBarColors(getWindow(), backgroundInfo, defaultSystemBarColor,
                combineSearchAndDrawOffset(isDrawerOpen()?1f:0f, searchVisible));
    }

    private float combineSearchAndDrawOffset(float slideOffset, boolean searchShowing) {
        // With search showing, the offset is raised by 0.6 and capped at 1: 0 gives 0.6, 0.3 gives
        // 0.9, 0.5 gives 1. Without search the drawer offset is used as is.
        return searchShowing ? Math.min(1, 0.6f + slideOffset) : slideOffset;
    }

    /**
     * Layout inflated in onCreate; it must provide the drawer, toolbar, search view and navigation
     * view ids used there.
     */
    public abstract int getLayoutId();

    private final class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(final MenuItem item) {
            // Stays null for items not listed below or when the config lookup fails, in which case
            // the drawer just closes.
            Intent intent = null;
            switch (item.getItemId()) {
                case R.id.action_settings:
                    intent = SettingsActivity.createSettingsActivity(NavigationActivity.this, SettingsSubsection.SETTINGS);
                    break;

                case R.id.action_my_alerts:
                    intent = SettingsActivity.createSettingsActivity(NavigationActivity.this, SettingsSubsection.MY_ALERTS);
                    break;

                case R.id.action_feedback:
                    intent = new HelpAndFeedbackHelper(NavigationActivity.this).getFeedbackUrl();
                    break;

                case R.id.action_about:
                    intent = SettingsActivity.createSettingsActivity(NavigationActivity.this, SettingsSubsection.ABOUT);
                    break;

                case R.id.action_terms_of_use:
                    try {
                        // Terms and privacy URLs come from app config and are localized for the
                        // default locale; a ConfigException is logged and leaves intent null.
                        final String urlString = ConfigManagerManager.getInstance().getAppConfig().termsUrl;
                        intent = UrlLocaleHelper.createUrlIntent(Locale.getDefault(), urlString);
                        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "terms urlString=%s, intent=%s", urlString, intent);
                    } catch (ConfigException e) {
                        LogUtils.e(TAG, LoggingMetaTags.TWC_UI, e, "exception getting terms intent");
                    }
                    break;

                case R.id.action_privacy_policy:
                    try {
                        final String urlString = ConfigManagerManager.getInstance().getAppConfig().privacyUrl;
                        intent = UrlLocaleHelper.createUrlIntent(Locale.getDefault(), urlString);
                        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "privacy urlString=%s, intent=%s", urlString, intent);
                    } catch (ConfigException e) {
                        LogUtils.e(TAG, LoggingMetaTags.TWC_UI, e, "exception getting privacy policy intent");
                    }
                    break;
                default:
                    //fall down to drawer close/intent launch
            }

            // Drawers close for every selection, before any launch.
            drawerLayout.closeDrawers();
            if (intent != null) {
                // Launches only when some activity can handle the intent; a SecurityException on
                // start is logged instead of thrown.
                if (IntentUtils.canBeHandled(intent)) {
                    try {
                        startActivity(intent);
                    } catch (SecurityException e) {
                        LogUtils.e(TAG, LoggingMetaTags.TWC_UI, e, "exception starting navigation intent %s", intent);
                    }
                } else {
                    LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "No activity available to handle intent %s", intent);
                }
            }
            // Always reports the item as handled.
            return true;
        }
    }
}
