/*
 * Runs the ongoing temperature settings screen as the view half of an MVP pair with
 * OngoingTempSettingsPresenter. Taps on the on/off switch and the location radio list go to the
 * presenter, which calls back into the view methods here. Those methods change temperature alerts
 * on FollowMe and FixedLocations and post or cancel the notification, and each checks it runs on
 * the main thread. The selected radio row comes from whichever saved location carries a
 * temperature alert. Enable and disable events go to analytics on pause, by comparing the current
 * state with a stored baseline.
 */
package com.weather.alps.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.LocalyticsOngoingTempEvent;
import com.weather.alps.analytics.LocalyticsOngoingTempEvent.OngoingTempLocationType;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.locations.FindMeUtils;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.notifications.OngoingTempNotificationHelper;
import com.weather.alps.notifications.OngoingTempNotificationJobIntentService;
import com.weather.alps.ui.LocationRadioAdapter;
import com.weather.alps.ui.ToolBarUtils;
import com.weather.alps.util.permissions.PermissionsUtils;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.locations.SavedLocationsSnapshot;
import com.weather.privacy.R;
import com.weather.util.TwcPreconditions;
import com.weather.util.android.HandlerExecutor;
import com.weather.util.enums.AlertType;
import com.weather.util.lbs.LbsUtils;

import java.util.List;

public class OngoingTempSettingsActivity extends AppCompatActivity implements OngoingTempSettingsContract.View {

    /**
     * Its selection feeds getLocationType and supplies the location handed to the presenter when
     * the switch is turned on.
     */
    LocationOngoingTempAdapter locationRadioAdapter;
    private View settingDescription;
    private SwitchCompat settingSwitch;
    private View settingsScrollView;
    private View currentLocationDivider;
    private View addLocationHintText;
    private View addFavoritesLayout;
    private View useCurrentLocationLayout;
    OngoingTempSettingsContract.Presenter presenter;
    private PermissionsUtils permissionsUtils;
    /**
     * Baseline for handleLocalytics; set in onCreate and moved forward only when an event is
     * posted, so toggling back and forth between posts produces no event.
     */
    private LocalyticsOngoingTempEvent.OngoingTempLocationType startingLocationType;
    private boolean startingFeatureEnabled;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_ongoing_temp);
        // The presenter gets a main-looper executor, so work for bus events it receives runs on
        // the main thread, where the view methods check they are called.
        setPresenter(new OngoingTempSettingsPresenter(this, new HandlerExecutor(new Handler(Looper.getMainLooper()))));

        this.permissionsUtils = new PermissionsUtils(this, Manifest.permission.ACCESS_FINE_LOCATION);

        ToolBarUtils.initialize(this, (Toolbar) findViewById(R.id.toolbar), true, false);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        GradientUtils.setSystemBarColors(window, getResources().getColor(R.color.toolbar_background_color));

        final RecyclerView locationListView = (RecyclerView) findViewById(R.id.location_list);
        settingDescription = findViewById(R.id.ongoing_temp_info);
        settingsScrollView = findViewById(R.id.ongoing_temp_scrollview);
        addFavoritesLayout = findViewById(R.id.add_favorites_layout);
        addLocationHintText = findViewById(R.id.someSentenceHere);
        currentLocationDivider = findViewById(R.id.divider);
        useCurrentLocationLayout = findViewById(R.id.use_current_location_layout);
        // The tap goes through the permission dispatcher, which calls attemptSelectFollowMe once
        // fine location permission is held.
        useCurrentLocationLayout.setOnClickListener(v -> OngoingTempSettingsActivityPermissionsDispatcher.attemptSelectFollowMeWithPermissionCheck(this));
        settingSwitch = (SwitchCompat) findViewById(R.id.ongoing_temp_switch);

        settingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isPressed filters out programmatic setChecked calls, such as those in
            // toggleSettingVisibility, so they neither rewrite the stored flag nor loop back into
            // the presenter.
            if (buttonView.isPressed()) {
                // The stored flag is written before the presenter changes alerts; when enabling
                // with no row selected, the presenter only updates the layout.
                OngoingTempNotificationHelper.setOngoingTempEnabled(isChecked);
                presenter.changeSettingEnabled(isChecked, locationRadioAdapter.getSelectedLocation());
            }
        });

        locationRadioAdapter = new LocationOngoingTempAdapter(this);
        locationRadioAdapter.setLocationClickListener((oldLocation, newLocation) ->
                presenter.changeOngoingTemperatureLocation(oldLocation, newLocation));

        locationListView.setLayoutManager(new LinearLayoutManager(this));
        locationListView.setAdapter(locationRadioAdapter);

        if (LocationManager.getInstance().getOngoingTempLocations().isEmpty()) {
            // If user has no favorites or has disabled Follow Me, Ongoing Temperature settings
            // should be disabled, otherwise Ongoing Temperature will not be able to find a location to use
            OngoingTempNotificationHelper.setOngoingTempEnabled(false);
        }
        // Must run before getLocationType, because setData moves the adapter selection to the
        // location that carries a temperature alert.
        updateLocationList();
        // Read after the possible forced disable above, so an empty location list always starts
        // from disabled.
        startingFeatureEnabled = OngoingTempNotificationHelper.isOngoingTempEnabled();
        startingLocationType = getLocationType();

        toggleSettingVisibility(startingFeatureEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the activity and its presenter go on the event bus; the presenter's LocationChange
        // handler refreshes this screen.
        DataAccessLayer.BUS.register(this);
        presenter.register();
    }

    @Override
    public void onPause() {
        presenter.unregister();
        DataAccessLayer.BUS.unregister(this);
        // Compares the current state with the values captured in onCreate or at the last posted event.
        handleLocalytics();
        super.onPause();
    }

    /**
     * There are four cases for Ongoing Temperature:
     * 1) User activates - Only in this case do we want to submit localytics values
     * 2) User changes their location - Localytics values not needed here
     * 3) User deactivates - Only in this case do we want to submit localytics values
     * 4) User goes back and forth between activated/deactivated.  First and latest action before exiting the screen are used
     */
    private void handleLocalytics() {
        // Example: entered enabled with a favorite and left disabled, so case 3 posts disabled
        // with FAVORITE and the baseline becomes disabled. Example: entered disabled and switched
        // on with no row selected, so the type is UNSELECTED, nothing is posted and the baseline
        // stays disabled; a later pause after a row is picked still reports case 1.
        boolean endingFeatureEnabled = OngoingTempNotificationHelper.isOngoingTempEnabled();

        if (startingFeatureEnabled && !endingFeatureEnabled) { // case 3
            final LocalyticsOngoingTempEvent localyticsOngoingTempEvent = new LocalyticsOngoingTempEvent();
            localyticsOngoingTempEvent.setEnabled(false);
            localyticsOngoingTempEvent.setLocationType(startingLocationType);
            localyticsOngoingTempEvent.postTo(LocalyticsHandler.getInstance());
            startingFeatureEnabled = false;
        }

        if (!startingFeatureEnabled && endingFeatureEnabled) { // case 1
            final LocalyticsOngoingTempEvent.OngoingTempLocationType endingLocationType = getLocationType();
            // An enable with no chosen location is held back until a pause where a location is
            // selected.
            if (endingLocationType != OngoingTempLocationType.UNSELECTED) {
                final LocalyticsOngoingTempEvent localyticsOngoingTempEvent = new LocalyticsOngoingTempEvent();
                localyticsOngoingTempEvent.setEnabled(true);
                localyticsOngoingTempEvent.setLocationType(endingLocationType);
                localyticsOngoingTempEvent.postTo(LocalyticsHandler.getInstance());
                startingFeatureEnabled = true;
                startingLocationType = endingLocationType;
            }
        }

        // case 2 is not reported
        // case 4 reduces to case 1 or case 3, or to no event
    }

    /**
     * No selected row maps to UNSELECTED even when the feature is on; otherwise the adapter
     * decides between FOLLOW_ME and FAVORITE.
     */
    private OngoingTempLocationType getLocationType() {
        if (locationRadioAdapter.getSelectedLocation() == null) {
            return OngoingTempLocationType.UNSELECTED;
        } else if (locationRadioAdapter.isSelectedLocationFollowMe()) {
            return OngoingTempLocationType.FOLLOW_ME;
        } else {
            return OngoingTempLocationType.FAVORITE;
        }
    }

    @Override
    public void updateLocationList() {
        TwcPreconditions.checkOnMainThread();
        // A fresh snapshot is taken on each call, so the list reflects the saved locations at that
        // moment.
        final SavedLocationsSnapshot snapshot = new SavedLocationsSnapshot();
        final SavedLocation followMeLocation = snapshot.getFollowMeLocation();
        final List<SavedLocation> locations = snapshot.getFixedLocations();

        locationRadioAdapter.setData(locations, followMeLocation);
        // handle showing current location view
        final boolean hasFollowMe = followMeLocation != null;
        final boolean hasFavorites = !locations.isEmpty();
        // Example: with no Follow Me and no favorites, the current-location row, the add-favorites
        // row and the hint are shown and the divider is hidden; with Follow Me and one favorite,
        // only the divider is shown among these four.
        useCurrentLocationLayout.setVisibility(hasFollowMe ? View.GONE : View.VISIBLE);
        currentLocationDivider.setVisibility(hasFavorites ? View.VISIBLE : View.GONE);
        addFavoritesLayout.setVisibility(hasFavorites ? View.GONE : View.VISIBLE);
        addLocationHintText.setVisibility(hasFollowMe || hasFavorites ? View.GONE : View.VISIBLE);
    }

    /**
     * Changes only the UI; the stored enabled flag is written by the switch listener and by
     * onCreate. The description is shown while off and the location list while on.
     */
    @Override
    public void toggleSettingVisibility(boolean enabled) {
        TwcPreconditions.checkOnMainThread();
        settingSwitch.setChecked(enabled);
        settingSwitch.setText(enabled ? R.string.on : R.string.off);
        settingDescription.setVisibility(enabled ? View.GONE : View.VISIBLE);
        settingsScrollView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes the temperature alert from Follow Me and from every fixed location, then cancels the
     * posted notification.
     */
    @Override
    public void clearTemperatureNotification() {
        TwcPreconditions.checkOnMainThread();
        FollowMe.getInstance().disableAlert(AlertType.TEMPERATURE);
        FixedLocations.getInstance().disableAlertForAllLocations(AlertType.TEMPERATURE);
        OngoingTempNotificationJobIntentService.cancelNotification(OngoingTempSettingsActivity.this);
    }

    @Override
    public void showLocationTemperatureNotification(SavedLocation location) {
        TwcPreconditions.checkOnMainThread();
        // A null location, e.g. enabling with no selected row, is ignored.
        if (location == null) {
            return;
        }
        // Follow Me is recognised by equality with its current location; any other location is
        // treated as a fixed one.
        if (location.equals(FollowMe.getInstance().getLocation())) {
            FollowMe.getInstance().enableAlert(AlertType.TEMPERATURE);
        } else {
            FixedLocations.getInstance().enableAlert(location, AlertType.TEMPERATURE);
        }
        // post the ongoing temp notification right away
        FlagshipApplication.getInstance().getWeatherDataManager().postOnGoingTempNotifications();
    }

    public void setPresenter(OngoingTempSettingsContract.Presenter presenter) {
        TwcPreconditions.checkOnMainThread();
        this.presenter = presenter;
    }

    /**
     * Three outcomes: location services off but able to be enabled shows the enable dialog,
     * available services activate Follow Me, and anything else shows a toast.
     */
    void attemptSelectFollowMe() {
        if (LbsUtils.getInstance().isLbsDisabledAndCanBeEnabled()) {
            FindMeUtils.showLbsDisabledDialog(this);
        } else if (LbsUtils.getInstance().isLbsAvailable()) {
            FollowMe.getInstance().activateLbs(-1);
        } else {
            Toast.makeText(this, R.string.toast_lbs_not_configured_for_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the dispatcher after a denial where no rationale should be shown; passes the
     * location permission explanation string.
     */
    void rationalizePermission() {
        permissionsUtils.onNeverAskAgain(this, R.string.dialog_content_location_permission);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the dispatcher can run attemptSelectFollowMe when the permission is
        // granted.
        OngoingTempSettingsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: // location services settings request
                // Follow Me is activated only if location services became available while the
                // other screen was open.
                if (LbsUtils.getInstance().isLbsAvailable()) {
                    FollowMe.getInstance().activateLbs(-1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adapter whose selection follows the stored temperature alerts: every setData call selects
     * the row again.
     */
    private static final class LocationOngoingTempAdapter extends LocationRadioAdapter {

        LocationOngoingTempAdapter(Context context) {
            super(context);
        }

        @Override
        public void setData(Iterable<SavedLocation> locations, @Nullable SavedLocation followMe) {
            super.setData(locations, followMe);
            setPositionToTemperatureLocation();
        }

        private void setPositionToTemperatureLocation() {
            // Select the location that the ongoing temperature notification is set to
            for (int i = 0; i < this.locations.size(); i++) {
                if (locations.get(i).getLocation().hasAlert(AlertType.TEMPERATURE)) {
                    this.selectedPosition = i;
                    notifyDataSetChanged();
                    return;
                }
            }
            this.selectedPosition = -1;
            notifyDataSetChanged();
        }
    }
}
