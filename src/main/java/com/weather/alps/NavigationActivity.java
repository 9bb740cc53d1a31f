/*
 * Abstract base for screens that share a navigation drawer, a toolbar showing the location name,
 * and a location search overlay. onCreate inflates the subclass's layout, finds the shared views,
 * installs the search providers, and wires up the drawer menu and the temperature-unit radio
 * group, so the protected views are null until it has run. Finding the user's location starts at
 * findLocationWithLbsWithCheck. That method hands the fine-location permission to
 * NavigationActivityPermissionsDispatcher, which ends in findLocationWithLbs. Subclasses learn the
 * outcome through the showFollowMeLoading hook. A unit change is stored in DataUnits and posted on
 * the data-access bus.
 */
package com.weather.alps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.Weather.app.FlagshipApplication;
import com.weather.Weather.locations.FindMeUtil;
import com.weather.alps.search.LocationSearchView;
import com.weather.alps.search.providers.PermissionProvider;
import com.weather.alps.search.providers.impl.LocationFavoritesProvider;
import com.weather.alps.search.providers.impl.LocationFollowMeProvider;
import com.weather.alps.search.providers.impl.LocationSearchProvider;
import com.weather.alps.search.providers.impl.LocationWeatherInfoProvider;
import com.weather.alps.settings.SettingsActivity;
import com.weather.alps.settings.SettingsSubsection;
import com.weather.alps.ui.HelpAndFeedbackHelper;
import com.weather.alps.ui.UrlLocaleHelper;
import com.weather.alps.util.ViewUtils;
import com.weather.alps.util.permissions.PermissionsUtil;
import com.weather.commons.app.TWCBaseActivity;
import com.weather.commons.app.ToolBarManager;
import com.weather.commons.config.ConfigManagerManager;
import com.weather.commons.locations.LocationManager;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FollowMe;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.config.ConfigException;
import com.weather.util.device.LocaleUtil;
import com.weather.util.intent.IntentUtils;
import com.weather.util.lbs.LbsUtil;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.ui.UIUtil;

public abstract class NavigationActivity extends TWCBaseActivity {

    /**
     * Built from the runtime class, so log lines carry the concrete subclass's name rather than
     * this base class's.
     */
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * These protected views are assigned in onCreate and are null before it runs; subclasses may
     * use them only after calling super.onCreate.
     */
    protected DrawerLayout drawerLayout;
    protected Toolbar toolbar;
    protected TextView locationNameText;
    protected ImageView followMeIndicator;
    protected LocationSearchView searchView;

    private RadioGroup temperatureUnitSelector;
    /**
     * Used only by rationalizePermission, for the case where the location permission was denied
     * with no rationale to show.
     */
    private PermissionsUtil permissionsUtil;

    /**
     * Always passes a null state on to the base class.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // savedInstanceState is not read anywhere else here, so nothing from a previous instance
        // is restored by this method.
        super.onCreate((Bundle) null);

        // The subclass layout must contain drawerLayout, mainToolbar (holding locationNameText and
        // followMeIndicator), searchView, and navigationView, whose first header holds
        // temperatureRadioGroup; otherwise the lookups below return null and the calls on them
        // throw.
        setContentView(getLayoutId());

        this.permissionsUtil = new PermissionsUtil(NavigationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        toolbar = (Toolbar) findViewById(R.id.mainToolbar);

        locationNameText = (TextView) toolbar.findViewById(R.id.locationNameText);
        followMeIndicator = (ImageView) toolbar.findViewById(R.id.followMeIndicator);

        locationNameText.setText(R.string.default_location_message);

        searchView = (LocationSearchView) findViewById(R.id.searchView);

        // Must come after searchView is assigned, because setupSearchView installs providers on
        // it.
        setupSearchView();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationListener());

        ToolBarManager.initialize(this, toolbar, true, true);

        // Tapping the location name opens the search overlay with no reveal centre set here,
        // unlike the toolbar search action.
        locationNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                searchView.show();
            }
        });

        // Only the first header view of the navigation drawer is searched for the unit selector.
        temperatureUnitSelector = (RadioGroup) navigationView.getHeaderView(0).findViewById(R.id.temperatureRadioGroup);
        temperatureUnitSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // METRIC is the fallback when checkedId matches neither button, for example -1
                // when the group's check is cleared.
                UnitType newType = UnitType.METRIC;
                switch (checkedId) {
                    case R.id.metricUnits:
                        newType = UnitType.METRIC;
                        break;
                    case R.id.imperialUnits:
                        newType = UnitType.ENGLISH;
                        break;
                }

                // onResume calls check() to sync the buttons, which can fire this listener. The
                // comparison keeps that sync from storing or posting an unchanged unit; the drawer
                // is still told to close.
                if (newType != DataUnits.getCurrentUnitType()) {
                    DataUnits.setCurrentUnitType(newType);
                    // The UnitType value itself is the bus event, so subscribers that take a
                    // UnitType are told about the change.
                    DataAccessLayer.BUS.post(newType);
                }

                drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }

    /**
     * Supplies the layout inflated in onCreate; see the view IDs it must contain.
     */
    protected abstract int getLayoutId();

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu is prepared, so every icon, including ones added later, is
        // tinted white.
        ViewUtils.tintAllMenuIcons(ContextCompat.getColor(this, R.color.white), menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.action_search:
                // Looks up the toolbar view that has the same ID as the menu item, and uses the
                // first two values of its centre as the reveal origin of the search overlay.
                final int[] location = ViewUtils.getViewCenter(findViewById(item.getItemId()));
                searchView.setRevealCenter(location[0], location[1]);
                searchView.show();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Results are forwarded to the dispatcher, which acts only on its own request code and
        // ignores every other code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //run PermissionsDispatcher in onRequestPermissionsResult callback
        NavigationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open start drawer first; only when the drawer is closed does it leave the
        // screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any unit type other than METRIC selects the imperial button.
        temperatureUnitSelector.check(DataUnits.getCurrentUnitType() == UnitType.METRIC ? R.id.metricUnits : R.id.imperialUnits);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden and the drawer is closed without animation, so the screen is not
        // left with either open when it returns.
        UIUtil.hideKeyboard(searchView);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, false);
        }

        super.onPause();
    }

    /**
     * Assumes the fine-location permission is held or was bypassed. It has three outcomes: prompt
     * to enable location services, start follow-me, or report failure with a toast. Each outcome
     * except the dialog also updates showFollowMeLoading.
     */
    protected void findLocationWithLbs() {
        if (LbsUtil.getInstance().isLbsDisabledAndCanBeEnabled()) {
            LogUtil.d(TAG, LoggingMetaTags.TWC_GENERAL, "findLocationWithLbs, lbs off and can be enabled");
            FindMeUtil.showLbsDisabledDialog(NavigationActivity.this);
        } else if (LbsUtil.getInstance().isLbsEnabledForAppAndDevice()) {
            LogUtil.d(TAG, LoggingMetaTags.TWC_GENERAL, "findLocationWithLbs, follow me is on");
            // The same -1 argument is passed in onActivityResult when location services turn out
            // to be available.
            FollowMe.getInstance().activateLbs(-1);
            LocationManager.getInstance().setFollowMeAsCurrent("NavigationActivity");
            showFollowMeLoading(true);
        } else {
            LogUtil.d(TAG, LoggingMetaTags.TWC_GENERAL, "findLocationWithLbs, follow me is off");
            showFollowMeLoading(false);
            Toast.makeText(NavigationActivity.this, R.string.location_not_found_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Package-private so the dispatcher in this package can call it after a denial that shows no
     * rationale.
     */
    void rationalizePermission() {
        permissionsUtil.onNeverAskAgain(this, R.string.first_launch_first_screen_permission);
    }

    /**
     * Closes the search overlay before the permission request. If the request throws
     * ActivityNotFoundException, location lookup runs without a permission check.
     */
    protected void findLocationWithLbsWithCheck() {
        searchView.hide();
        try {
            NavigationActivityPermissionsDispatcher.findLocationWithLbsWithPermissionCheck(this);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_GENERAL, e, "Failed to request permission");
            findLocationWithLbsNoPermission();
        }
    }


    /**
     * Suppresses the lint warning for calling the permission-guarded method directly on this
     * fallback path.
     */
    @SuppressLint("CallNeedsPermission")
    private void findLocationWithLbsNoPermission() {
        findLocationWithLbs();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1 is handled. resultCode is not read; availability of location
        // services is checked again instead.
        if (requestCode == 1) {
            if (LbsUtil.getInstance().isLbsAvailable()) {
                LocationManager.getInstance().setFollowMeAsCurrent("NavigationActivity");
                FollowMe.getInstance().activateLbs(-1);
                showFollowMeLoading(true);
            } else {
                showFollowMeLoading(false);
            }
        }

    }

    /**
     * Does nothing by default. It receives true when a follow-me lookup has started and false when
     * it cannot go ahead.
     */
    protected void showFollowMeLoading(final boolean pending) {
        //sub classes may implement
    }

    private void setupSearchView() {
        // The anonymous PermissionProvider sends the search view's permission request through the
        // same checked path as the toolbar and the buttons.
        searchView.setProviders(
                new LocationSearchProvider(getApplicationContext(), FlagshipApplication.getInstance().getDaliteWrapper()),
                new LocationFavoritesProvider(),
                new LocationWeatherInfoProvider(this, FlagshipApplication.getInstance().getWeatherDataManager()),
                new LocationFollowMeProvider(LocationManager.getInstance()),
                new PermissionProvider() {
                    @Override
                    public void startPermissionCheck() {
                        findLocationWithLbsWithCheck();
                    }
                });
    }


    /**
     * Turns a drawer item into an intent, either a settings subsection or a locale-aware URL from
     * the app config, then closes the drawers and starts the intent if something can handle it.
     */
    private final class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(final MenuItem item) {
            // Stays null for an unmatched item or when reading the config throws ConfigException;
            // then nothing is launched, but the drawers still close.
            Intent intent = null;

            switch (item.getItemId()) {
                case R.id.menu_item_ab_settings:
                    intent = SettingsActivity.createSettingsActivity(NavigationActivity.this, SettingsSubsection.ABOUT);
                    break;
                case R.id.menu_item_settings:
                    intent = SettingsActivity.createSettingsActivity(NavigationActivity.this, SettingsSubsection.SETTINGS);
                    break;
                case R.id.menu_item_alerts:
                    intent = SettingsActivity.createSettingsActivity(NavigationActivity.this, SettingsSubsection.MY_ALERTS);
                    break;
                case R.id.menu_item_feedback:
                    final HelpAndFeedbackHelper helper = new HelpAndFeedbackHelper(NavigationActivity.this);
                    intent = helper.getFeedbackUrl();
                    break;
                case R.id.menu_item_terms:
                    try {
                        final String urlString = ConfigManagerManager.getInstance().getAppConfig().termsUrl;
                        intent = UrlLocaleHelper.createUrlIntent(LocaleUtil.getLocale(), urlString);
                        LogUtil.d(TAG, LoggingMetaTags.TWC_UI, "terms urlString=%s, intent=%s", urlString, intent);
                    } catch (ConfigException e) {
                        LogUtil.e(TAG, LoggingMetaTags.TWC_UI, e, "exception getting terms intent");
                    }
                    break;
                case R.id.menu_item_privacy:
                    try {
                        final String urlString = ConfigManagerManager.getInstance().getAppConfig().privacyUrl;
                        intent = UrlLocaleHelper.createUrlIntent(LocaleUtil.getLocale(), urlString);
                        LogUtil.d(TAG, LoggingMetaTags.TWC_UI, "privacy urlString=%s, intent=%s", urlString, intent);
                    } catch (ConfigException e) {
                        LogUtil.e(TAG, LoggingMetaTags.TWC_UI, e, "exception getting privacy policy intent");
                    }
                    break;
                case R.id.menu_item_support:
                    try {
                        final String urlString = ConfigManagerManager.getInstance().getAppConfig().faqUrl;
                        intent = UrlLocaleHelper.createUrlIntent(LocaleUtil.getLocale(), urlString);
                        LogUtil.d(TAG, LoggingMetaTags.TWC_UI, "support urlString=%s, intent=%s", urlString, intent);
                    } catch (ConfigException e) {
                        LogUtil.e(TAG, LoggingMetaTags.TWC_UI, e, "exception getting support intent");
                    }
                    break;
            }


            // The drawers close before any launch and whether or not an intent was built.
            drawerLayout.closeDrawers();

            if (intent != null) {
                // Checking for a handler first avoids starting an intent that no activity
                // resolves. A SecurityException from the launch is logged rather than thrown.
                if (IntentUtils.canBeHandled(intent)) {
                    try {
                        startActivity(intent);
                    } catch (final SecurityException e) {
                        LogUtil.e(TAG, LoggingMetaTags.TWC_UI, e, "exception starting navigation intent %s", intent);
                    }
                } else {
                    LogUtil.d(TAG, LoggingMetaTags.TWC_UI, "No activity available to handle intent %s", intent);
                }
            }

            // Always true, so the tapped item is shown as selected even when nothing was launched.
            return true;
        }
    }
}
