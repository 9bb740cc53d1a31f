/*
 * Extends the navigation base and acts as the search overlay's listener. The screen ends with
 * RESULT_OK in three cases: a location already exists at onStart, a searched location is picked,
 * or a follow-me activation arrives on the data-access bus. While follow-me is pending, a loading
 * view replaces the priming layout, and a follow-me failure brings the priming layout back with a
 * snackbar.
 */
package com.weather.alps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.weather.Weather.app.FlagshipApplication;
import com.weather.alps.search.SearchView;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.today.BackgroundGenerator;
import com.weather.alps.today.GradientColors;
import com.weather.commons.locations.LocationManager;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.LocationChange;
import com.weather.dal2.locations.SavedLocationsSnapshot;
import com.weather.util.enums.AlertType;
import com.weather.util.lbs.LbsUtil;

import permissions.dispatcher.PermissionUtils;

/**
 * Shown while no location is available. Lets the user search for a location or
 * turn on follow me, and returns to the caller once a location has been set.
 */
public final class NoLocationActivity extends NavigationActivity implements SearchView.OnSearchItemSelectedListener<LocationSearchItem> {

    private LocationManager locationManager;

    private View loadingView;
    private View primingLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_no_location;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationManager = FlagshipApplication.getInstance().getLocationManager();

        primingLayout = findViewById(R.id.primingLayout);
        loadingView = findViewById(R.id.findingFollowMeLayout);

        // The gradient background is applied only to the drawer layout.
        final View[] backgroundViews = new View[]{drawerLayout};
        final GradientColors gradientColors = BackgroundGenerator.getDrawables(this, backgroundViews, 0, 32, true);
        BackgroundGenerator.applyBackground(backgroundViews, gradientColors);

        // Syncs the toolbar's drawer indicator with the drawer's current state; the toggle object
        // itself is not kept.
        new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_title, R.string.navigation_drawer_title).syncState();

        searchView.setOnSearchItemSelectedListener(this);
        // Raises the search overlay above its siblings so it draws over the priming and loading
        // layouts.
        searchView.bringToFront();

        ((Button) findViewById(R.id.btAllowAccess)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                findLocationWithLbsWithCheck();
            }
        });

        // Must run after primingLayout and loadingView are found, since showFollowMeLoading uses
        // both.
        setupLoadingVisibility();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration here and unregistration in onStop are paired, so onLocationChange receives
        // bus events only between onStart and onStop.
        DataAccessLayer.BUS.register(this);

        // If a location was set while this screen was stopped, for example through follow-me, it
        // closes at once with RESULT_OK.
        if (locationManager.hasLocation()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onStop() {
        DataAccessLayer.BUS.unregister(this);
        super.onStop();
    }

    @Override
    public void onSearchItemSelected(final LocationSearchItem searchItem, final int searchBy) {
        // Choosing the follow-me entry goes through the permission path, and the result then
        // arrives through onLocationChange. Any other item is set as the current location and
        // returned to the caller in the result intent.
        if (searchItem.isFollowMe()) {
            findLocationWithLbsWithCheck();
        } else {
            locationManager.setCurrentLocation(searchItem.getLocation(), "NoLocationActivity.onSearchItemSelected");

            searchView.hide();

            final Intent intent = new Intent();
            intent.putExtra("com.weather.Weather.app.NavigationActivity.INTENT_LOCATION_ITEM", searchItem);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void showFollowMeLoading(final boolean pending) {
        // The two layouts are mutually exclusive: pending true shows only the loading view, false
        // shows only the priming layout.
        primingLayout.setVisibility(pending ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(pending ? View.VISIBLE : View.GONE);
    }

    private void setupLoadingVisibility() {
        final boolean fineLocationPermissionGranted = PermissionUtils.hasSelfPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
        final boolean lbsEnabledForAppAndDevice = LbsUtil.getInstance().isLbsAvailable();

        //decide on create whether the loading view or the priming layout is shown
        final boolean followMeLoadingUnderCircumstances = fineLocationPermissionGranted && lbsEnabledForAppAndDevice;

        showFollowMeLoading(followMeLoadingUnderCircumstances);
    }

    @Subscribe
    public void onLocationChange(final LocationChange locationChange) {
        final SavedLocationsSnapshot snapshot = locationChange.getSnapshot();

        // Finishing needs both the activation flag and a non-null follow-me location in the
        // snapshot; a flag without a location does nothing.
        if (locationChange.getFlags().contains(LocationChange.Flags.FOLLOW_ME_ACTIVATED) && snapshot.getFollowMeLocation() != null) {
            // The UI work is posted to the main thread because it changes views and finishes the
            // activity from a bus callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    locationManager.setFollowMeAsCurrent("NoLocationActivity.onLocationChange() - FOLLOW_ME_ACTIVATED");
                    FollowMe.getInstance().enableAlert(AlertType.TEMPERATURE);
                    searchView.hide();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        } else if (locationChange.getFlags().contains(LocationChange.Flags.FOLLOW_ME_ACTIVATION_FAILURE)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFollowMeLoading(false);
                    // The snackbar duration comes from an integer resource rather than a Snackbar
                    // length constant.
                    Snackbar.make(primingLayout, R.string.located_failure, getResources().getInteger(R.integer.snackbar_duration)).show();
                }
            });
        }
    }
}
