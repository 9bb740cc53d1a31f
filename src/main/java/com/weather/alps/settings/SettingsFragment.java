/*
 * Fills the settings screen from prefs_settings and binds each list row to where its value is
 * stored: units to DataUnits and the data bus, the refresh rate to TwcPrefs, and the network mode
 * to the network_preferences shared preferences. A new rate or mode is stored first, and then
 * BackgroundRefreshJob.updateJob is called. The list entries are built in code from each enum's
 * permanent strings. The ongoing temperature and mesh rows only open their own activities, and
 * their checks are read again each time the screen resumes.
 */
package com.weather.alps.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.weather.alps.R;
import com.weather.alps.config.AppConfig;
import com.weather.alps.job.BackgroundRefreshJob;
import com.weather.alps.mesh.MeshSettings;
import com.weather.alps.notifications.OngoingTempNotificationHelper;
import com.weather.alps.testmode.TestModeUtils;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.weatherconnections.NetworkModePreference;
import com.weather.dal2.weatherconnections.RefreshRatePreference;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings section: units, how often and over which networks the data is refreshed in the
 * background, and the rows that open the ongoing temperature and mesh settings.
 */
public final class SettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingsFragment";

    private OnOffPreference ongoingTemp;
    private OnOffPreference mesh;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.prefs_settings);
        final Context context = getPreferenceManager().getContext();

        // A new unit type is posted on the bus, where the weather data manager refetches in it.
        final ListPreference units = (ListPreference) findPreference("units");
        // The list holds UnitType enum names, so the listener can turn the chosen value back into
        // a UnitType with valueOf.
        units.setValue(DataUnits.getCurrentUnitType().name());
        units.setOnPreferenceChangeListener((preference, newValue) -> {
            final UnitType unitType = UnitType.valueOf((String) newValue);
            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "units: %s", unitType);
            // DataUnits is set before the post, so the current unit already matches the posted one
            // when the bus delivers it.
            DataUnits.setCurrentUnitType(unitType);
            DataAccessLayer.BUS.post(unitType);
            return true;
        });

        // The fast rates are offered in test mode only.
        final List<String> rates = new ArrayList<>();
        // values() keeps declaration order, so the rows appear in the enum's order.
        for (final RefreshRatePreference rate : RefreshRatePreference.values()) {
            if (!rate.isFastModeOnly() || TestModeUtils.isTestMode()) {
                rates.add(rate.toPermanentString());
            }
        }
        final ListPreference refreshRate = (ListPreference) findPreference("refresh_rate");
        // A missing stored rate arrives as null, and AppConfig's default is handed to
        // RefreshRatePreference.from alongside it to pick the selected entry.
        setEntries(refreshRate, rates, RefreshRatePreference.from(TwcPrefs.getInstance().getString(
                TwcPrefs.Keys.ON_GOING_NOTIFICATION_REFRESH_RATE, null), AppConfig.getDefaultRefreshRate()).toPermanentString());
        refreshRate.setOnPreferenceChangeListener((preference, newValue) -> {
            // The chosen permanent string is stored as is, which is the form from() reads back on
            // the next open.
            TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.ON_GOING_NOTIFICATION_REFRESH_RATE, (String) newValue).apply();
            BackgroundRefreshJob.updateJob(context);
            return true;
        });

        // Stored where NetworkStatus and the background job read it.
        final List<String> modes = new ArrayList<>();
        for (final NetworkModePreference mode : NetworkModePreference.values()) {
            modes.add(mode.toPermanentString());
        }
        final ListPreference networkMode = (ListPreference) findPreference("network_mode");
        // Unlike the rate, a missing mode is read as an empty string, and no default is passed to
        // from().
        setEntries(networkMode, modes, NetworkModePreference.from(context.getSharedPreferences("network_preferences", Context.MODE_PRIVATE)
                .getString("data_preferences", "")).toPermanentString());
        networkMode.setOnPreferenceChangeListener((preference, newValue) -> {
            context.getSharedPreferences("network_preferences", Context.MODE_PRIVATE).edit()
                    .putString("data_preferences", (String) newValue).apply();
            BackgroundRefreshJob.updateJob(context);
            return true;
        });

        // These rows are kept in fields because onResume refreshes them. The framework runs
        // onCreatePreferences before onResume, so the fields are set by then.
        ongoingTemp = (OnOffPreference) findPreference("ongoing_temp");
        ongoingTemp.setIntent(new Intent(context, OngoingTempSettingsActivity.class));
        mesh = (OnOffPreference) findPreference("mesh");
        mesh.setIntent(MeshSettingsActivity.create(context));
    }

    /**
     * The rows show what their screens last stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        ongoingTemp.setChecked(OngoingTempNotificationHelper.isOngoingTempEnabled());
        mesh.setChecked(new MeshSettings(getPreferenceManager().getContext()).isEnabled());
    }

    /**
     * The same strings serve as labels and values, so each row shows its permanent string.
     * setValue comes after the arrays so it can select the matching entry.
     */
    private static void setEntries(final ListPreference preference, final List<String> values, final String value) {
        final String[] array = values.toArray(new String[0]);
        preference.setEntries(array);
        preference.setEntryValues(array);
        preference.setValue(value);
    }
}
