/*
 * Opens the settings activity at each subsection and drives its preferences directly, then checks
 * the side effects each change has on shared state. Those effects are the unit type and its bus
 * event, the background refresh job's interval and network type, the screens that the
 * ongoing-temperature and mesh rows open, the per-location alert services in the user profile, and
 * the links on the about page. open() builds the activity from the same intent the drawer uses and
 * returns the preference fragment in the content container. The profile and about tests first load
 * config, from a local stub server or from the default test-mode source.
 */
package com.weather.alps.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.common.util.concurrent.MoreExecutors;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.notifications.OngoingTempNotificationHelper;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.alps.ups.UpsAccountManager;
import com.weather.alps.push.ProductType;
import com.weather.alps.ups.UpsSyncUpJobIntentService;
import com.weather.alps.ups.dsx.UpsProfile;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.DataUnits;
import com.weather.util.TestTwcApplication;
import com.weather.util.UnitType;
import com.weather.util.enums.AlertType;
import com.weather.util.prefs.TwcPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class SettingsActivityTest {

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        FixedLocations.getInstance().removeLocation(ATLANTA);
        // Only the profile test starts a server, so the others leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the section as the drawer does and answers the fragment it shows. */
    private PreferenceFragmentCompat open(final SettingsSubsection section) {
        // A null section sends the plain activity intent, which is expected to fall back to the
        // main settings fragment.
        final Intent intent = section == null ? new Intent(context, SettingsActivity.class)
                : SettingsActivity.createSettingsActivity(context, section);
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The cast assumes that every section shows a PreferenceFragmentCompat in
        // sectionContentView.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.sectionContentView);
    }

    @Test
    public void eachSectionOpensItsScreen() {
        assertEquals(SettingsFragment.class, open(SettingsSubsection.SETTINGS).getClass());
        assertEquals(AlertSettingsFragment.class, open(SettingsSubsection.MY_ALERTS).getClass());
        assertEquals(AboutFragment.class, open(SettingsSubsection.ABOUT).getClass());
        // no section asked: the settings
        assertEquals(SettingsFragment.class, open(null).getClass());
    }

    @Test
    public void unitChangeIsPostedForTheRefetch() {
        // Starting from ENGLISH makes the later switch to METRIC differ from the current unit.
        DataUnits.setCurrentUnitType(UnitType.ENGLISH);
        final List<UnitType> posted = new ArrayList<>();
        // Anonymous bus subscriber that collects each UnitType the bus delivers.
        final Object subscriber = new Object() {
            @Subscribe
            public void onUnitType(final UnitType unitType) {
                posted.add(unitType);
            }
        };
        DataAccessLayer.BUS.register(subscriber);
        // The finally block unregisters even when an assertion inside fails, so the subscriber
        // does not stay on the shared bus.
        try {
            final ListPreference units = (ListPreference) open(SettingsSubsection.SETTINGS).findPreference("units");
            assertEquals("Fahrenheit (°F)", units.getEntry().toString());
            // callChangeListener runs the preference's listener with the new value, as a user's
            // choice would, without opening the list dialog.
            units.callChangeListener("METRIC");
        } finally {
            DataAccessLayer.BUS.unregister(subscriber);
        }
        assertEquals(UnitType.METRIC, DataUnits.getCurrentUnitType());
        // Exactly one event is expected for the single change.
        assertEquals(1, posted.size());
        assertEquals(UnitType.METRIC, posted.get(0));
    }

    @Test
    public void refreshRateAndNetworkModeRescheduleTheBackgroundJob() {
        final JobManager jobManager = JobManager.create(context);
        final PreferenceFragmentCompat settings = open(SettingsSubsection.SETTINGS);
        final ListPreference refreshRate = (ListPreference) settings.findPreference("refresh_rate");
        // outside test mode the fast rates are not offered
        assertEquals(6, refreshRate.getEntryValues().length);

        // Choosing a rate is expected to schedule the background job under its tag, with that
        // interval and no network requirement.
        refreshRate.callChangeListener("Every 3 Hours");
        // Takes the one scheduled request; next() throws if no job was scheduled.
        JobRequest request = jobManager.getAllJobRequestsForTag("background_refresh_job_tag").iterator().next();
        assertEquals(TimeUnit.HOURS.toMillis(3), request.getIntervalMs());
        assertEquals(JobRequest.NetworkType.ANY, request.requiredNetworkType());

        final ListPreference networkMode = (ListPreference) settings.findPreference("network_mode");
        // The Wi-Fi-only mode is expected to reschedule the job with an unmetered network
        // requirement.
        networkMode.callChangeListener("Only update when connected to Wi-Fi");
        request = jobManager.getAllJobRequestsForTag("background_refresh_job_tag").iterator().next();
        assertEquals(JobRequest.NetworkType.UNMETERED, request.requiredNetworkType());
        // manual updates only: no background job
        networkMode.callChangeListener("Manually update only");
        assertTrue(jobManager.getAllJobRequestsForTag("background_refresh_job_tag").isEmpty());
    }

    @Test
    public void ongoingTempAndMeshRowsShowTheirStateAndOpenTheirScreens() {
        // Both states are stored before the screen opens, so the rows are built from them: ongoing
        // temperature on, mesh off.
        OngoingTempNotificationHelper.setOngoingTempEnabled(true);
        TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.MESH_ENABLED, false).apply();
        final PreferenceFragmentCompat settings = open(SettingsSubsection.SETTINGS);
        final OnOffPreference ongoingTemp = (OnOffPreference) settings.findPreference("ongoing_temp");
        assertTrue(ongoingTemp.isChecked());
        assertFalse(((OnOffPreference) settings.findPreference("mesh")).isChecked());

        // Clicking a row starts that row's own settings activity; getNextStartedActivity reads the
        // started activities in order.
        ongoingTemp.performClick();
        assertEquals(OngoingTempSettingsActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
        settings.findPreference("mesh").performClick();
        assertEquals(MeshSettingsActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alertTypeTurnedOffIsDisabledInTheProfile() throws Exception {
        // The stub server answers both the config and the profile requests below, all at base.
        server = LocalServer.start(0, new File("stubs/server/data"));
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.CONFIG_SERVER, base).apply();
        // A direct executor runs the config update on this thread, so the config is loaded before
        // the next line uses it.
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        DalConfigManager.INSTANCE.setDalConfigProvider(ConfigManagerManager.getInstance());
        UpsAccountManager.getInstance().setUpsHost(base);
        // Every significant-weather alert is turned on globally and then for Atlanta, so
        // HEAVY_RAIN starts out checked.
        TwcPrefs.enableAllSignificantWeatherForecastAlerts();
        FixedLocations.getInstance().addLocation(ATLANTA);
        FixedLocations.getInstance().enableAlertsForAllLocations(TwcPrefs.getEnabledAlerts());
        PrivacyKitManager.getInstance().buildPrivacyManagerSingle(context);

        final OnOffPreference heavyRain = (OnOffPreference) open(SettingsSubsection.MY_ALERTS).findPreference("HEAVY_RAIN");
        assertTrue(heavyRain.isChecked());
        // One click is expected to turn heavy rain off in the preference, in the global enabled
        // set and in Atlanta's alerts.
        heavyRain.performClick();

        assertFalse(heavyRain.isChecked());
        assertFalse(TwcPrefs.getEnabledAlerts().contains(AlertType.HEAVY_RAIN));
        assertFalse(FixedLocations.getInstance().viewLocations().get(0).hasAlert(AlertType.HEAVY_RAIN));
        // the sync it asks for turns the product's service off for the location
        Robolectric.buildService(Sync.class).create().get().onHandleWork(new Intent());
        // The profile holds one service per location and product: heavy rain, now off, becomes
        // disabled, while ice, still on, stays enabled.
        final UpsProfile profile = UpsAccountManager.getInstance().getUpsProfile();
        assertEquals("disabled", profile.getLocationService(ATLANTA, ProductType.HEAVY_RAIN).getDoc().toJSON().getString("status"));
        assertEquals("enabled", profile.getLocationService(ATLANTA, ProductType.ICE).getDoc().toJSON().getString("status"));
    }

    /** The profile sync, run here at once. */
    public static final class Sync extends UpsSyncUpJobIntentService {
        /**
         * Widened to public so the test can call it directly; it only delegates to the real sync.
         */
        @Override
        public void onHandleWork(final Intent intent) {
            super.onHandleWork(intent);
        }
    }

    @Test
    public void aboutLinksOpenTheConfigPages() {
        // Config is read from the default test-mode source and loaded at once by the direct
        // executor.
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, "default").apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        final PreferenceFragmentCompat about = open(SettingsSubsection.ABOUT);

        // The terms row opens a view intent for the address that the config gives, with the locale
        // appended as a query parameter.
        about.findPreference("about_terms").performClick();
        final Intent intent = shadowOf(about.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://weather.example/terms?locale=en-US", intent.getDataString());
        // With this config the FAQ row is expected to be visible.
        assertTrue(about.findPreference("about_faq").isVisible());
    }
}
