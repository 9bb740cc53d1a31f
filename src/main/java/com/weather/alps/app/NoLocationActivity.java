/*
 * Shown when the app has no location yet: the user picks one through search or turns on follow-me,
 * and the activity finishes with RESULT_OK once a location exists. A search selection returns the
 * chosen item in the result intent. Follow-me completes asynchronously through LocationChange
 * events from the data bus, which the activity receives only between onStart and onStop. While a
 * follow-me lookup is pending, showFollowMeLoading swaps the priming layout for a loading view.
 */
package com.weather.alps.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.search.SearchView;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.LocationChange;
import com.weather.dal2.locations.SavedLocationsSnapshot;
import com.weather.privacy.R;
import com.weather.util.enums.AlertType;
import com.weather.util.lbs.LbsUtils;

import permissions.dispatcher.PermissionUtils;

public final class NoLocationActivity extends NavigationActivity implements SearchView.OnSearchItemSelectedListener<LocationSearchItem> {

    private LocationManager locationManager;
    private View primingLayout;
    private View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationManager = LocationManager.getInstance();
        this.primingLayout = findViewById(R.id.nolinflate);
        this.loadingView = findViewById(R.id.no_location_loading);
        // Builds the gradient background for this screen and applies it to the drawer;
        // backgroundInfo is also what the base class uses for the system bar colors.
        backgroundInfo = GradientUtils.getBackgroundInfo(this, 32, true);
        GradientUtils.applyBackgroundInfo(drawerLayout, null, backgroundInfo, 0, defaultSystemBarColor);
        searchView.setOnSearchItemSelectedListener(this);
        // Keeps the search overlay drawn above the priming content.
        searchView.bringToFront();

        final Button findMe = (Button) findViewById(R.id.no_location_find_me_btn);
        findMe.setOnClickListener(v -> findLocationWithLbsWithCheck());
        // Starts in the loading state only when fine location is granted and location services are
        // available; otherwise the priming layout shows.
        setupLoadingVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so location changes are handled only while the
        // activity is started.
        DataAccessLayer.BUS.register(this);

        // If a location already exists, the activity finishes at once with RESULT_OK and no data.
        if (locationManager.hasLocation()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onStop() {
        DataAccessLayer.BUS.unregister(this);
        super.onStop();
    }

    @Override
    public void onSearchItemSelected(LocationSearchItem item, int position, boolean refreshingSameLocation) {
        // The follow-me row starts the permission-checked lookup instead of finishing; any other
        // item becomes the current location and is returned to the caller in the result extra
        // below.
        if (item.isFollowMe()) {
            findLocationWithLbsWithCheck();
        } else {
            locationManager.setCurrentLocation(item.getLocation(), "NoLocationActivity.onSearchItemSelected");
            searchView.hide();
            Intent bundleResult = new Intent();
            bundleResult.putExtra("com.weather.alps.app.NavigationActivity.INTENT_LOCATION_ITEM", item);

            setResult(RESULT_OK, bundleResult);
            finish();
        }
    }

    @Override
    protected void showFollowMeLoading(boolean wannaBeLoading) {
        // The two views are always opposite: loading hides the priming layout and the reverse.
        primingLayout.setVisibility(wannaBeLoading ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(wannaBeLoading ? View.VISIBLE : View.GONE);
    }

    private void setupLoadingVisibility() {
        boolean selfPermissions = PermissionUtils.hasSelfPermissions(this, "android.permission.ACCESS_FINE_LOCATION");
        boolean present = LbsUtils.getInstance().isLbsAvailable();
        showFollowMeLoading(selfPermissions && present);
    }

    @Subscribe
    public void onLocationChange(LocationChange change) {
        SavedLocationsSnapshot snapshot = change.getSnapshot();
        // Success needs both the activation flag and a follow-me location in the snapshot; the
        // view and finish work is posted to the UI thread.
        if (change.getFlags().contains(LocationChange.Flags.FOLLOW_ME_ACTIVATED) && snapshot.getFollowMeLocation() != null) {
            runOnUiThread(() -> {
                locationManager.setFollowMeAsCurrent("NoLocationActivity.onLocationChange() - FOLLOW_ME_ACTIVATED");
                // Temperature alerts are turned on for follow-me before the activity finishes.
                FollowMe.getInstance().enableAlert(AlertType.TEMPERATURE);
                searchView.hide();
                setResult(RESULT_OK);
                finish();
            });
        } else if (change.getFlags().contains(LocationChange.Flags.FOLLOW_ME_ACTIVATION_FAILURE)) {
            runOnUiThread(() -> {
                // On failure the priming layout returns and a snackbar shows for a duration read
                // from resources.
                showFollowMeLoading(false);
                Snackbar.make(primingLayout, R.string.follow_me_activation_failure, getResources().getInteger(R.integer.lbs_not_available_visible_duration))
                        .show();
            });
        }
    }

    @Override
    public int getLayoutId() {
        // Layout passed to the base class's setContentView; the ids looked up in onCreate here and
        // in the base class must exist in it.
        return R.layout.no_location_activity;
    }

}
