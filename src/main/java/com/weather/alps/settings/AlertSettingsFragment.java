/*
 * Binds alert rows from prefs_alerts, keyed by AlertType names, to the stored set of enabled
 * alerts. Only types marked as significant weather forecasts get a row. A click flips the row,
 * stores the new state, and applies it to the follow-me location and to every fixed location. It
 * then asks UpsSyncUpJobIntentService for a sync. The do-not-disturb row is kept in step with a
 * SimpleDoNotDisturbModel in the same way, but without a sync.
 */
package com.weather.alps.settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.weather.alps.R;
import com.weather.alps.settings.alerts.donotdisturb.SimpleDoNotDisturbModel;
import com.weather.alps.ups.UpsSyncUpJobIntentService;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.util.enums.AlertType;
import com.weather.util.prefs.TwcPrefs;

import java.util.EnumSet;
import java.util.Set;

/**
 * The alerts section: one row per significant weather alert type, on or off for every saved
 * location, and do not disturb. The alert services of the profile follow at the next sync.
 */
public final class AlertSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.prefs_alerts);

        final Set<AlertType> enabled = TwcPrefs.getEnabledAlerts();
        for (final AlertType alertType : AlertType.values()) {
            if (!alertType.isSignificantWeatherForecast()) {
                continue;
            }
            // The XML must hold an OnOffPreference whose key is exactly this type's enum name.
            final OnOffPreference preference = (OnOffPreference) findPreference(alertType.name());
            preference.setChecked(enabled.contains(alertType));
            preference.setOnPreferenceClickListener(clicked -> {
                // The listener flips the row itself and returns true, so the new state is the
                // opposite of the row's current check: a checked row turns off.
                final boolean on = !preference.isChecked();
                preference.setChecked(on);
                TwcPrefs.setAlertEnabled(alertType, on);
                if (on) {
                    FollowMe.getInstance().enableAlert(alertType);
                    FixedLocations.getInstance().enableAlertsForAllLocations(EnumSet.of(alertType));
                } else {
                    FollowMe.getInstance().disableAlert(alertType);
                    FixedLocations.getInstance().disableAlertForAllLocations(alertType);
                }
                // The sync is requested only after both location stores have changed, so it works
                // from the new alert set.
                UpsSyncUpJobIntentService.requestSyncIfNeeded("alertSettings", getPreferenceManager().getContext(), false, true);
                return true;
            });
        }

        final SimpleDoNotDisturbModel doNotDisturbModel = new SimpleDoNotDisturbModel();
        final OnOffPreference doNotDisturb = (OnOffPreference) findPreference("do_not_disturb");
        doNotDisturb.setChecked(doNotDisturbModel.isEnabled());
        doNotDisturb.setOnPreferenceClickListener(clicked -> {
            // The row is flipped first, and the model is then given the row's new state, not the
            // old one.
            doNotDisturb.setChecked(!doNotDisturb.isChecked());
            doNotDisturbModel.setEnabled(doNotDisturb.isChecked());
            return true;
        });
    }
}
