package com.weather.dal2.locations;

import android.support.annotation.Nullable;

import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.lbs.LbsJobIntentService;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.enums.AlertType;

import java.util.EnumSet;

/**
 * The follow-me location: where the device is, found by location-based services (LBS) once they
 * are activated. Its alerts carry over when the device moves.
 */
public final class FollowMe {

    private static final FollowMe INSTANCE = new FollowMe();

    @Nullable
    private SavedLocation location = LocationPrefs.read(LocationPrefs.Keys.FOLLOW_ME_LOCATION, SavedLocation.class);
    /** True from activateLbs until LBS answers, which is then posted as activated or failed. */
    private boolean activationPending;

    private FollowMe() {
    }

    public static FollowMe getInstance() {
        return INSTANCE;
    }

    @Nullable
    public synchronized SavedLocation getLocation() {
        return location;
    }

    public boolean isLbsActive() {
        return LocationPrefs.getInstance().getBoolean(LocationPrefs.Keys.LBS_ACTIVE, false);
    }

    /**
     * Turns LBS on and asks it for the device's location.
     *
     * @param widgetId a widget that is to follow the device, or -1
     */
    public void activateLbs(final int widgetId) {
        synchronized (this) {
            activationPending = true;
        }
        LocationPrefs.getInstance().edit().putBoolean(LocationPrefs.Keys.LBS_ACTIVE, true).apply();
        if (widgetId != -1) {
            WidgetLocations.getInstance().addFollowMeWidget(widgetId);
        }
        LbsJobIntentService.enqueueUpdate(AbstractTwcApplication.getAppContext());
    }

    public void enableAlert(final AlertType alertType) {
        setAlert(alertType, true);
    }

    public void disableAlert(final AlertType alertType) {
        setAlert(alertType, false);
    }

    /**
     * LBS found the device at newLocation.
     */
    public void setLocation(final SavedLocation newLocation) {
        final boolean wasPending;
        synchronized (this) {
            if (location != null) {
                newLocation.setAlerts(location.getAlerts());
            }
            location = newLocation;
            LocationPrefs.write(LocationPrefs.Keys.FOLLOW_ME_LOCATION, newLocation);
            wasPending = activationPending;
            activationPending = false;
        }
        DataAccessLayer.BUS.post(new LocationChange(wasPending ? EnumSet.of(LocationChange.Flags.FOLLOW_ME_ACTIVATED)
                : EnumSet.noneOf(LocationChange.Flags.class)));
    }

    /**
     * LBS could not find the device.
     */
    public void onLbsFailure() {
        final boolean wasPending;
        synchronized (this) {
            wasPending = activationPending;
            activationPending = false;
        }
        if (wasPending) {
            DataAccessLayer.BUS.post(new LocationChange(EnumSet.of(LocationChange.Flags.FOLLOW_ME_ACTIVATION_FAILURE)));
        }
    }

    private synchronized void setAlert(final AlertType alertType, final boolean enabled) {
        if (location != null) {
            location.setAlert(alertType, enabled);
            LocationPrefs.write(LocationPrefs.Keys.FOLLOW_ME_LOCATION, location);
        }
    }
}
