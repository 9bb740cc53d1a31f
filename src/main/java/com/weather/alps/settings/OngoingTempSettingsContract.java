package com.weather.alps.settings;

import com.weather.dal2.locations.SavedLocation;

/**
 * ongoing temperature settings MVP contract.
 */

final class OngoingTempSettingsContract {

    private OngoingTempSettingsContract() {}

    /**
     * View methods for ongoing temperature settings.
     */
    interface View {
        void updateLocationList();
        void toggleSettingVisibility(boolean enabled);
        void clearTemperatureNotification();
        void showLocationTemperatureNotification(SavedLocation location);
    }

    /**
     * Presenter methods for ongoing temperature settings.
     */
    interface Presenter {
        void register();
        void unregister();
        void changeSettingEnabled(boolean isChecked, SavedLocation location);
        void changeOngoingTemperatureLocation(SavedLocation oldLocation, SavedLocation newLocation);
    }
}
