/*
 * Drives the test mode preference screen inside a started SettingsActivity, against a local HTTP
 * server that serves the stub data under stubs/server/data. setUp points the config server at that
 * server, sets the test mode config source, loads config synchronously, connects the DAL to it,
 * and prepares the profile kit and JobManager. It then swaps a fresh TestModeFragment into the
 * activity's content container. Each test works the screen through choose, which clicks a row,
 * optionally picks an item from the dialog it opens, and then drains the main looper. tearDown
 * removes the location and alert notifications that tests may add to the shared instances, and
 * stops the server.
 */
package com.weather.alps.testmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.front.FrontPageTooltip;
import com.weather.alps.job.BackgroundRefreshJob;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.processvulture.ProcessVulture;
import com.weather.alps.push.notifications.AlertNotificationCreator;
import com.weather.alps.settings.SettingsActivity;
import com.weather.alps.settings.SettingsSubsection;
import com.weather.alps.tooltip.CountingTooltipStore;
import com.weather.alps.tooltip.StandardCountingTooltipStoreFactory;
import com.weather.alps.ups.ProfileKitManager;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.RecentLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TestTwcApplication;
import com.weather.util.config.ServerUrlProvider;
import com.weather.util.prefs.TwcPrefs;

import java.io.File;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test mode has no entry in the app: its screen is shown here in the settings screen's container.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class TestModeFragmentTest {

    /**
     * Saved location with the America/New_York zone, used as a favourite by several tests;
     * tearDown removes it after every test.
     */
    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    /** The restart ends the process: counted here instead. */
    @Implements(ProcessVulture.class)
    public static final class ShadowProcessVulture extends ShadowActivity {
        /**
         * Static, so it outlives a single test: the restart test sets it to 0 before its first
         * click and expects 1 after the restart and 2 after the wipe.
         */
        public static int kills;

        @Implementation
        protected static void killCurrentProcess() {
            kills++;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private SettingsActivity activity;
    private TestModeFragment testMode;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // config server URL.
        server = LocalServer.start(0, new File("stubs/server/data"));
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.CONFIG_SERVER, "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        // Set before config loads, so each test starts from the same source whatever an earlier
        // test chose in the config list.
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, "default").apply();
        // A direct executor runs the update on the calling thread, so the config is loaded before
        // setUp goes on.
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        DalConfigManager.INSTANCE.setDalConfigProvider(ConfigManagerManager.getInstance());
        ProfileKitManager.getProfileKitUps(context);
        // The job tests call JobManager.instance(), which needs the manager created first.
        JobManager.create(context);

        // Starts SettingsActivity from its own launch intent for the ABOUT subsection; setup()
        // takes it through create, start, resume and visible.
        activity = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.createSettingsActivity(context, SettingsSubsection.ABOUT)).setup().get();
        testMode = new TestModeFragment();
        // commitNow attaches the fragment synchronously, so findPreference works as soon as a test
        // starts.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.sectionContentView, testMode).commitNow();
    }

    @After
    public void tearDown() {
        FixedLocations.getInstance().removeLocation(ATLANTA);
        // Both notification ids the alert test posts under are cleared, the grouped one and the
        // mesh one.
        AlertNotificationCreator.clearAlerts(NotificationId.SIGNIFICANT_WEATHER.getNotificationId());
        AlertNotificationCreator.clearAlerts(NotificationId.SIGNIFICANT_WEATHER.getMeshNotificationId());
        server.stop(0);
    }

    /** Taps the row and, when it opens a list, the item at index. */
    private void choose(final String key, final int index) {
        testMode.findPreference(key).performClick();
        // A negative index means the row acts directly without a list; for example,
        // choose("debug_jobs", -1) only clicks the row.
        if (index >= 0) {
            // Picks from the most recently shown dialog; choose("test_alerts", 8) taps the ninth
            // item of that list.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        }
        // Runs the work posted to the main looper, so toasts, notifications and fragment changes
        // exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configSourceAndServerChoicesApplyAtTheNextStart() {
        // Before any choice, the loaded config reports "bundled" as its source.
        assertEquals("bundled", configSource());
        // The choices are only stored at first: item 1 of each list stores "qa" and "stageapi",
        // and the config in use changes only when it is loaded again.
        choose("test_config", 1);
        assertEquals("qa", TwcPrefs.getInstance().getString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, null));
        choose("test_dsx_turbo", 1);
        assertEquals("stageapi", TwcPrefs.getInstance().getString(TwcPrefs.Keys.TURBO_SERVER, null));

        // the next start reads the QA config, here from the local server
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        // After the reload the source is "local", and the dsx URL is the stage host.
        assertEquals("local", configSource());
        assertEquals("https://dsx-stage.dataservice.example", ServerUrlProvider.getServerUrl("dsx"));
    }

    /**
     * Turns any exception from getAppConfig into an AssertionError, so a failed read fails the
     * test with its cause.
     */
    private static String configSource() {
        try {
            return ConfigManagerManager.getInstance().getAppConfig().configSource;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void testAlertsPostNotifications() {
        // Gives the test alerts a favourite location; tearDown removes it and clears both alert
        // notifications.
        FixedLocations.getInstance().addLocation(ATLANTA);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        choose("test_alerts", 8);
        final Notification all = shadowOf(manager).getNotification(NotificationId.SIGNIFICANT_WEATHER.getNotificationId());
        // Item 8 leads to one grouped notification whose title counts 8 alerts.
        assertEquals("8 weather alerts", all.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Mesh alerts post under their own notification id; item 7 gives the text "Ice".
        choose("test_mesh_alerts", 7);
        final Notification mesh = shadowOf(manager).getNotification(NotificationId.SIGNIFICANT_WEATHER.getMeshNotificationId());
        assertEquals("Ice", mesh.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void jobDebugListsTheJobsAndCancelAllCancelsThem() {
        // Clears jobs left by earlier tests, so the toast counts only the one request scheduled
        // next.
        JobManager.instance().cancelAll();
        BackgroundRefreshJob.updateJob(context);
        choose("debug_jobs", -1);
        // The trailing comma keeps a count such as 10 from matching "requests:1".
        assertTrue(ShadowToast.getTextOfLatestToast().contains("requests:1,"));

        // Checks that the cancel row removes every scheduled request, including the refresh job
        // just added.
        choose("cancel_jobs", -1);
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
    }

    @Test
    public void subScreensShowTheirData() {
        // Each open first pops the sub-screen opened before it, so every row is clicked from the
        // test mode screen.
        assertEquals("Model: " + Build.MODEL, text(open("device_info"), R.id.device_model));
        assertTrue(text(open("test_memory"), R.id.memory_info_text).startsWith("Heap usage [MB]:"));
        assertEquals(12, ((ViewGroup) open("test_fonts").getView().findViewById(R.id.fonts_list)).getChildCount());
        assertTrue(((ViewGroup) open("test_icons").getView().findViewById(R.id.icons_grid)).getChildCount() > 0);
        // The zone must appear as a whole line, between two newlines.
        assertTrue(text(open("test_zones"), R.id.time_zones_text).contains("\nAmerica/New_York\n"));
    }

    /** Opens a sub-screen in place of the test mode screen and answers it; Back returns. */
    private Fragment open(final String key) {
        final FragmentManager fragments = activity.getSupportFragmentManager();
        // A sub-screen opened earlier sits on the back stack; popping it shows the test mode
        // screen again before its next row is clicked.
        if (fragments.getBackStackEntryCount() > 0) {
            fragments.popBackStackImmediate();
        }
        choose(key, -1);
        // Runs the replace that the click committed, so findFragmentById returns the sub-screen
        // and not the test mode fragment.
        fragments.executePendingTransactions();
        return fragments.findFragmentById(R.id.sectionContentView);
    }

    private static String text(final Fragment fragment, final int id) {
        // Throws if the id is missing or is not a TextView in the fragment's view, which fails the
        // test.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void resetActionsClearWhatTheyName() {
        // Seeds the values the reset rows must remove: an onboarding version and a ratings status.
        TwcPrefs.getInstance().edit().putInt(TwcPrefs.Keys.ONBOARDING_VERSION_SEEN, 3).putString(TwcPrefs.Keys.SMART_RATINGS_STATUS, "DONE").apply();
        // The hourly tab tip's store is marked completed, so clear_tips has something to undo.
        final CountingTooltipStore tip = new StandardCountingTooltipStoreFactory().create(FrontPageTooltip.TODAY_TAB_HOURLY.getName());
        tip.setCompleted(true);
        FixedLocations.getInstance().addLocation(ATLANTA);

        choose("clear_onboarding", -1);
        choose("clear_smart_ratings", -1);
        choose("clear_tips", -1);
        choose("convert_favorites_to_recents", -1);

        // Getting the -1 default back means the key was removed.
        assertEquals(-1, TwcPrefs.getInstance().getInt(TwcPrefs.Keys.ONBOARDING_VERSION_SEEN, -1));
        assertNull(TwcPrefs.getInstance().getString(TwcPrefs.Keys.SMART_RATINGS_STATUS, null));
        assertFalse(tip.isCompleted());
        assertTrue(FixedLocations.getInstance().viewLocations().isEmpty());
        // Converting moves the favourite into recents: Atlanta is gone from the fixed locations
        // and is first among the recents.
        assertEquals(ATLANTA, RecentLocations.getInstance().getRecentLocations().get(0));
    }

    /**
     * The shadow applies only to this test; instrumentedPackages has Robolectric instrument that
     * package so the static method can be replaced.
     */
    @Test
    @Config(shadows = ShadowProcessVulture.class, instrumentedPackages = "com.weather.alps.processvulture")
    public void restartAndWipeGoThroughProcessVulture() {
        // the launcher the restart goes back to
        final ComponentName launcher = new ComponentName(context.getPackageName(), "com.weather.alps.app.SplashScreenActivity");
        // Gives the launcher a MAIN action and DEFAULT category filter, so a lookup of the app's
        // main activity can resolve it.
        final IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        ShadowProcessVulture.kills = 0;

        choose("restart_app", -1);
        // The restart starts the ProcessVulture activity, carrying the intents to relaunch in a
        // list extra and no wipe flag.
        final Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessVulture.class.getName(), restart.getComponent().getClassName());
        assertFalse(restart.hasExtra("vulture_nuke"));
        assertEquals(launcher, ((Intent) restart.getParcelableArrayListExtra("vulture_restart_intents").get(0)).getComponent());
        // One kill per restart, counted by the shadow instead of ending the test process.
        assertEquals(1, ShadowProcessVulture.kills);

        // the wipe also stops the jobs first
        BackgroundRefreshJob.updateJob(context);
        choose("nuke_app", -1);
        // The wipe uses the same route with the vulture_nuke flag set, and it cancels every job
        // request before the second kill.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("vulture_nuke", false));
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
        assertEquals(2, ShadowProcessVulture.kills);
    }
}
