package com.weather.alps.widget.config;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.weather.alps.R;
import com.weather.alps.job.WidgetRefreshWeatherJob;
import com.weather.alps.ui.LocationRadioAdapter;
import com.weather.alps.util.permissions.PermissionsUtils;
import com.weather.alps.widget.WeatherWidgetUtils;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.SavedLocationsSnapshot;
import com.weather.dal2.locations.WidgetLocations;
import com.weather.util.lbs.LbsUtils;

/**
 * The configuration screen of a new home-screen widget: its background transparency and the
 * location it shows, follow-me (which needs the location permission) or a saved one. Picking the
 * location ends the setup.
 */
public class WidgetConfigurationLocationActivity extends AppCompatActivity {

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private SeekBar transparencyBar;
    private PermissionsUtils permissionsUtils;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving the screen any other way leaves the widget unplaced.
        setResult(RESULT_CANCELED);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.activity_widget_configuration);
        permissionsUtils = new PermissionsUtils(this, Manifest.permission.ACCESS_FINE_LOCATION);
        transparencyBar = findViewById(R.id.widget_transparency);

        final SavedLocationsSnapshot snapshot = new SavedLocationsSnapshot();
        final LocationRadioAdapter adapter = new LocationRadioAdapter(this);
        adapter.setData(snapshot.getFixedLocations(), snapshot.getFollowMeLocation());
        adapter.setLocationClickListener((oldLocation, newLocation) -> {
            if (adapter.isSelectedLocationFollowMe()) {
                WidgetConfigurationLocationActivityPermissionsDispatcher.onUseFollowMeLocationSelectedWithPermissionCheck(this);
            } else {
                WidgetLocations.getInstance().addLocation(newLocation, appWidgetId);
                finishConfiguration();
            }
        });
        final RecyclerView locationList = findViewById(R.id.location_list);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        locationList.setAdapter(adapter);

        // Offered when there is no follow-me location yet to pick from the list.
        final View useCurrentLocation = findViewById(R.id.use_current_location_layout);
        useCurrentLocation.setVisibility(snapshot.getFollowMeLocation() == null ? View.VISIBLE : View.GONE);
        useCurrentLocation.setOnClickListener(v ->
                WidgetConfigurationLocationActivityPermissionsDispatcher.onUseFollowMeLocationSelectedWithPermissionCheck(this));
    }

    /**
     * Reached only with the location permission granted: the widget follows the device.
     */
    void onUseFollowMeLocationSelected() {
        if (LbsUtils.getInstance().isLbsAvailable()) {
            FollowMe.getInstance().activateLbs(appWidgetId);
            finishConfiguration();
        } else {
            Toast.makeText(this, R.string.toast_lbs_not_configured_for_app, Toast.LENGTH_SHORT).show();
        }
    }

    void rationalizePermission() {
        // Called after a denial for which no rationale may be shown.
        permissionsUtils.onNeverAskAgain(this, R.string.dialog_content_location_permission);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WidgetConfigurationLocationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Saves the transparency, fetches the widget's data and draws the widget, and tells the host
     * that the widget is set up.
     */
    private void finishConfiguration() {
        // The builder takes the opacity: 1 is opaque, 0 fully transparent.
        new WidgetSettings.Builder(appWidgetId).transparency(1f - transparencyBar.getProgress() / 100f).build().save(this);
        WidgetRefreshWeatherJob.scheduleJob();
        WeatherWidgetUtils.refreshWidgets(this, appWidgetId);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
