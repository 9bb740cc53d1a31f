/*
 * Tests the application's start as Robolectric makes it, and the receiver and activity tracking
 * the start sets up. LazyApplication defers creating the app until start() calls getApplication.
 * That lets store() first write shared-preferences XML into the app's data directory, which the
 * start then reads as if an earlier install had left it. Each test checks what the start did:
 * first-launch keys, notification channels, version migrations, the early return in the vulture
 * process, the locale-change handling and the launch beacon. After a test that started the app,
 * its bus subscribers are removed. The job scheduler shadow keeps scheduled work in WORK for the
 * tests to read.
 */
package com.weather.alps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.localytics.android.Localytics;
import com.weather.alps.analytics.LocalyticsEvent;
import com.weather.alps.mesh.MeshControlJobIntentService;
import com.weather.alps.notifications.channels.ChannelInfo;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.prefs.TwcPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * The app's start as Robolectric makes it from the manifest, on storage a test lays down first (the
 * application is made at the first getApplication), and the locale change receiver.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = WorkKeepingJobScheduler.class)
public class FlagshipApplicationTest {
    /**
     * Set by start(); it stays null in a test that never starts the app.
     */
    private FlagshipApplication app;

    @After
    public void endProcess() {
        // A start that returned early has no weather data manager and nothing registered on the
        // bus, so the cleanup is skipped.
        if (app != null && app.getWeatherDataManager() != null) {
            AppTesting.endProcess();
        }
    }

    /** Stores a preferences file of the app (its XML entries) before the start. */
    private static void store(final String file, final String entries) throws IOException {
        // shared_prefs under the app's data directory is where getSharedPreferences looks, so a
        // file written here before the start is loaded as that preferences file.
        final Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.weather.alps-dataDir").resolve("shared_prefs");
        Files.createDirectories(dir);
        // Example: store("TWC_PREFS", "<string .../>") writes TWC_PREFS.xml holding <map><string
        // .../></map>.
        Files.write(dir.resolve(file + ".xml"), ("<map>" + entries + "</map>").getBytes(StandardCharsets.UTF_8));
    }

    private FlagshipApplication start() {
        // With lazy loading, this first getApplication creates the app and runs its onCreate.
        app = (FlagshipApplication) RuntimeEnvironment.getApplication();
        return app;
    }

    private SharedPreferences prefs(final String file) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartSetsFirstLaunchKeysInstallsTheChannelsAndRunsNoMigration() throws IOException {
        // nothing stored but units a 1.x install could have left: the migrations would make them metric
        store("TWC_PREFS", "<string name=\"DATA_UNITS\">HYBRID</string>");
        start();

        assertTrue(app.isFirstTimeLaunch());
        // Written on a first start even though nothing was stored under this key.
        assertEquals(118000000L, TwcPrefs.getInstance().getLong(TwcPrefs.Keys.INSTALLED_VERSION_CODE, 0L));
        assertTrue(TwcPrefs.getInstance().getBoolean(TwcPrefs.Keys.WELCOME_SCREEN, false));
        assertTrue(TwcPrefs.getInstance().getLong(TwcPrefs.Keys.FIRST_LAUNCH_TIME, 0L) > 0L);
        assertFalse(TwcPrefs.getEnabledAlerts().isEmpty());
        assertTrue(prefs("DO_NOT_DISTURB_PREFS").getBoolean("ENABLED", false));
        // HYBRID is kept: a first start runs no migration, so the stored units stay as found.
        assertEquals(UnitType.HYBRID, DataUnits.getCurrentUnitType());
        // each channel as ChannelInfo gives it, none of which vibrates
        final List<NotificationChannel> channels = app.getSystemService(NotificationManager.class).getNotificationChannels();
        // One channel for each ChannelInfo value.
        assertEquals(ChannelInfo.values().length, channels.size());
        for (final NotificationChannel channel : channels) {
            assertFalse(channel.getId(), channel.shouldVibrate());
        }
    }

    @Test
    public void startAfterUpgradeRunsThatStepsMigrations() throws IOException {
        // 1.10 installed: the 1.18 step (hybrid units to metric) applies, the 1.4 one (alerts, do not disturb) not
        store("TWC_PREFS", "<boolean name=\"WELCOME_SCREEN\" value=\"true\" /><long name=\"INSTALLED_VERSION_CODE\" value=\"110000000\" />"
                + "<string name=\"DATA_UNITS\">HYBRID</string>");
        start();

        assertFalse(app.isFirstTimeLaunch());
        // The code stored before the start is reported as the last version, while the stored key
        // moves to the current code.
        assertEquals(110000000L, app.getLastVersionCode());
        assertEquals(118000000L, TwcPrefs.getInstance().getLong(TwcPrefs.Keys.INSTALLED_VERSION_CODE, 0L));
        assertEquals(UnitType.METRIC, DataUnits.getCurrentUnitType());
        assertTrue(TwcPrefs.getEnabledAlerts().isEmpty());
        assertFalse(prefs("DO_NOT_DISTURB_PREFS").getBoolean("ENABLED", false));
    }

    @Test
    public void startInVultureProcessReturnsEarly() throws Exception {
        // this process is the vulture's (its process name in the manifest); the list is the shadow's, shared
        new ShadowActivityManager().setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.weather.alps:vulture", Process.myPid(), null)));
        // Cleared so the null check below shows this start never set the instance; a value left by
        // an earlier start would hide that.
        FlagshipApplication.instance = null;
        start();

        assertNull(FlagshipApplication.getInstance());
        // A normal first start sets WELCOME_SCREEN, so false here shows the first-launch work was
        // skipped as well.
        assertFalse(TwcPrefs.getInstance().getBoolean(TwcPrefs.Keys.WELCOME_SCREEN, false));
    }

    @Test
    public void localeChangeMarksProfileDirtyForcesConfigUpdateAndShutsMeshDown() {
        start();
        // commit writes at once, so UPS_PROFILE_DIRTY starts unset and the check below shows the
        // receiver set it.
        prefs("TWC_UPS_SYNC_PREFS").edit().clear().commit();
        // A recent update time is stored, so the 0 read after the broadcast shows the receiver
        // reset it.
        TwcPrefs.getInstance().edit().putLong(TwcPrefs.Keys.CONFIG_LAST_UPDATED, System.currentTimeMillis()).apply();

        // Drops the work the start scheduled, so WORK.get(0) below is what the locale change
        // scheduled.
        WorkKeepingJobScheduler.WORK.clear();

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The receiver runs on the main looper, which is idled so its effects are in place before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs("TWC_UPS_SYNC_PREFS").getBoolean("UPS_PROFILE_DIRTY", false));
        assertEquals(0L, TwcPrefs.getInstance().getLong(TwcPrefs.Keys.CONFIG_LAST_UPDATED, 0L));
        final Intent work = WorkKeepingJobScheduler.WORK.get(0);
        assertEquals(MeshControlJobIntentService.class.getName(), work.getComponent().getClassName());
        assertTrue(work.getBooleanExtra("shutdown", false));
    }

    @Test
    public void launchBeaconOnComingToTheForegroundUnlessSuppressed() {
        start();
        // Counted relative to this value, so any beacon tagged before the activities start is left
        // out.
        final int before = launchBeacons();
        final ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        final ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        // Two activities were started, but only the app's move to the foreground counts: one
        // beacon.
        assertEquals(before + 1, launchBeacons());

        second.stop();
        first.stop();
        // Only Quiet is shown, and it carries SuppressLaunchBeacon, so coming back to the
        // foreground tags nothing.
        final ActivityController<Quiet> quiet = Robolectric.buildActivity(Quiet.class).create().start();
        assertEquals(before + 1, launchBeacons());
        // first restarts while Quiet is still started, so the app never left the foreground and no
        // beacon is added.
        first.restart();
        assertEquals(before + 1, launchBeacons());
        // a rotation stops and starts the one shown activity again, with the app in the foreground throughout
        quiet.stop();
        first.stop();
        final ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        // Both were stopped, so the app left the foreground; the new activity brings the second
        // beacon.
        assertEquals(before + 2, launchBeacons());
        shown.recreate();
        assertEquals(before + 2, launchBeacons());
    }

    private static int launchBeacons() {
        int count = 0;
        for (final Localytics.TaggedEvent event : Localytics.getTaggedEvents()) {
            // Counts by event name over every tagged event, so beacons from earlier in the test
            // are included.
            count += LocalyticsEvent.LAUNCH_SOURCE.getName().equals(event.getName()) ? 1 : 0;
        }
        return count;
    }

    /**
     * Carries SuppressLaunchBeacon, so bringing the app to the foreground with only this activity
     * tags no beacon, as the test shows.
     */
    @SuppressLaunchBeacon
    public static class Quiet extends Activity {
    }
}
