/*
 * Turns switch and location choices from the settings view into alert and notification calls on
 * that view. It also reacts to LocationChange events from the data access bus. Events arrive only
 * between register and unregister, and their work goes through viewExecutor before touching the
 * view.
 */
package com.weather.alps.settings;

import com.squareup.otto.Subscribe;
import com.weather.alps.locations.LocationManager;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.LocationChange;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.concurrent.Executor;

/**
 * Presenter that listens to location changes and updates the view.
 */
final class OngoingTempSettingsPresenter implements OngoingTempSettingsContract.Presenter {

    final OngoingTempSettingsContract.View view;
    /**
     * Runs the work of every bus callback; the activity supplies a main-looper executor.
     */
    private final Executor viewExecutor;

    OngoingTempSettingsPresenter(OngoingTempSettingsContract.View view, Executor viewExecutor) {
        this.view = view;
        this.viewExecutor = viewExecutor;
    }

    @Override
    public void register() {
        DataAccessLayer.BUS.register(this);
    }

    @Override
    public void unregister() {
        DataAccessLayer.BUS.unregister(this);
    }

    @Override
    public void changeSettingEnabled(boolean isChecked, SavedLocation location) {
        // Turning off clears all temperature alerts; turning on with a null location only updates
        // the layout.
        view.toggleSettingVisibility(isChecked);
        if (!isChecked) {
            view.clearTemperatureNotification();
        } else if (location != null) {
            view.showLocationTemperatureNotification(location);
        }
    }

    @Override
    public void changeOngoingTemperatureLocation(SavedLocation oldLocation, SavedLocation newLocation) {
        // Clearing first leaves newLocation as the only location with the temperature alert;
        // oldLocation is not used.
        view.clearTemperatureNotification();
        LogUtils.d("OngoingTemperatureSP", LoggingMetaTags.TWC_ONGOING_TEMP,
                "changeOngoingLocation: location=%s, enabled=%s", newLocation.getActiveAndFollowMeName(), true);
        view.showLocationTemperatureNotification(newLocation);
    }

    /**
     * Clears the notification when LocationManager reports no usable location, e.g. after the last
     * favorite is removed with Follow Me off.
     */
    public void cancelUnavailableLocation() {
        if (LocationManager.getInstance().getOngoingTempLocations().isEmpty()) {
            view.clearTemperatureNotification();
            LogUtils.d("OngoingTemperatureSP", LoggingMetaTags.TWC_ONGOING_TEMP, "cancelUnavailableLocation: found no match, cancelling notification");
        }
    }

    @Subscribe
    public void onChange(final LocationChange locationChange) {
        viewExecutor.execute(() -> {
            cancelUnavailableLocation();
            // A newly activated Follow Me takes over the notification from any previously chosen
            // location.
            if (locationChange.getFlags().contains(LocationChange.Flags.FOLLOW_ME_ACTIVATED)) {
                view.clearTemperatureNotification();
                view.showLocationTemperatureNotification(locationChange.getSnapshot().getFollowMeLocation());
            }
            // Refreshed last so the adapter selection reflects the alert changes made above.
            view.updateLocationList();
        });
    }
}
