/*
 * Checks the ongoing temperature notification end to end under Robolectric. A local turbo server
 * feeds weather for two fixed locations, and the weather data manager fetches it.
 * postOnGoingTempNotifications schedules a job, and the test runs that job's service by hand to
 * see which notification appears. setUp and tearDown must stay paired: the fixed locations, unit
 * type, cache and bus registration are process-wide and outlive one test. A second test registers
 * itself on the bus and counts location changes, to check when clearing the temperature alert
 * posts one.
 */
package com.weather.alps.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.dal2.DalTesting;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.LocationChange;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.DataUnits;
import com.weather.util.TestTwcApplication;
import com.weather.util.UnitType;
import com.weather.util.enums.AlertType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class OngoingTempNotificationTest {

    /**
     * Fixed saved locations that setUp adds to the shared FixedLocations and tearDown removes
     * again; the first test expects Atlanta's notification title as "21° Atlanta, GA".
     */
    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
    private static final SavedLocation LONDON = new SavedLocation(51.51, -0.13, "London", null, "United Kingdom", "GB", null, null, "Europe/London");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each notification posted through the system manager, so tests can read
     * them back by id or count them.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    private HttpServer server;
    private WeatherDataManager manager;
    /**
     * Counted by onLocationChange only while this instance is registered on the bus; JUnit builds
     * a new instance per test, so it starts at zero each time.
     */
    private int locationChanges;

    @Before
    public void setUp() throws Exception {
        // Started before the manager exists so the refresh can reach it; tearDown stops it with no
        // delay.
        server = DalTesting.startTurboServer();
        // Metric units fix the Celsius temperature text the first test expects.
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        // Clears cached responses so each test fetches afresh instead of reading data left by
        // another test.
        DataAccessLayer.clearCache();
        FixedLocations.getInstance().addLocation(ATLANTA);
        FixedLocations.getInstance().addLocation(LONDON);
        manager = new WeatherDataManager(context, LocationManager.getInstance(), new WeatherDataStore(context), DataAccessLayer.BUS,
                WeatherRequestManager.getInstance(), MapFetcher.getInstance());
        // The manager listens on the shared bus until tearDown unregisters it; without that it
        // would keep reacting in later tests.
        manager.register();
    }

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(manager);
        // Clearing the alert before removing the locations leaves the shared FixedLocations as it
        // was before setUp.
        FixedLocations.getInstance().disableAlertForAllLocations(AlertType.TEMPERATURE);
        FixedLocations.getInstance().removeLocation(ATLANTA);
        FixedLocations.getInstance().removeLocation(LONDON);
        server.stop(0);
    }

    /**
     * Otto calls this for each LocationChange posted while the test instance is registered on the
     * bus.
     */
    @Subscribe
    public void onLocationChange(final LocationChange change) {
        locationChanges++;
    }

    /** Runs the job that postOnGoingTempNotifications scheduled, as the system would. */
    private void runPostedJob() {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job must be pending, which proves postOnGoingTempNotifications scheduled it.
        assertNotNull(jobScheduler.getPendingJob(2773801));
        // Cancelling leaves the scheduler empty, so the pending check means something again after
        // a later post in the same test.
        jobScheduler.cancelAll();
        // Calls onHandleWork directly on a created service with an empty intent, in place of the
        // scheduler running the job.
        Robolectric.buildService(OngoingTempNotificationJobIntentService.class).create().get().onHandleWork(new Intent());
    }

    @Test
    public void settingShowsTheChosenLocationsTemperatureUntilTurnedOff() throws Exception {
        manager.doRefresh(new NetworkStatus(context));
        // Polls at most 1000 times, 10 ms apart (about 10 s), until both locations have current
        // weather; idling the main looper lets responses be delivered. A timeout does not fail
        // here, only the asserts below do.
        for (int i = 0; i < 1000 && (manager.getCurrentWeatherFacade(ATLANTA).isEmpty() || manager.getCurrentWeatherFacade(LONDON).isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // as the settings screen turns it on for a location
        OngoingTempNotificationHelper.setOngoingTempEnabled(true);
        // Both the global setting and one location's alert are set before posting, as the settings
        // screen does.
        FixedLocations.getInstance().enableAlert(ATLANTA, AlertType.TEMPERATURE);
        manager.postOnGoingTempNotifications();
        runPostedJob();

        // The title pairs the temperature with city and state; the ongoing flag keeps it from
        // being swiped away, and it posts on its own channel.
        final Notification notification = notifications.getNotification(NotificationId.ONGOING_TEMP.getNotificationId());
        assertEquals("21° Atlanta, GA", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Partly Cloudy", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("ongoing-temp", notification.getChannelId());

        // and off again
        OngoingTempNotificationHelper.setOngoingTempEnabled(false);
        FixedLocations.getInstance().disableAlertForAllLocations(AlertType.TEMPERATURE);
        // Cancelling removes the notification at once, with no job run.
        OngoingTempNotificationJobIntentService.cancelNotification(context);
        assertNull(notifications.getNotification(NotificationId.ONGOING_TEMP.getNotificationId()));

        // a location with the alert but the setting off posts nothing
        FixedLocations.getInstance().enableAlert(LONDON, AlertType.TEMPERATURE);
        manager.postOnGoingTempNotifications();
        runPostedJob();
        // The setting is off, so the job runs but posts nothing, even though London has the alert.
        assertEquals(0, notifications.size());
    }

    @Test
    public void clearingTheAlertPostsAChangeOnlyWhenALocationHadIt() {
        // the settings screen clears the alert on each change while no location has it: a change here would loop
        DataAccessLayer.BUS.register(this);
        FixedLocations.getInstance().disableAlertForAllLocations(AlertType.TEMPERATURE);
        // No location had the alert, so clearing posts no change.
        assertEquals(0, locationChanges);

        FixedLocations.getInstance().enableAlert(ATLANTA, AlertType.TEMPERATURE);
        FixedLocations.getInstance().disableAlertForAllLocations(AlertType.TEMPERATURE);
        // Enabling posts one change and clearing posts another, hence 2.
        assertEquals(2, locationChanges);
        DataAccessLayer.BUS.unregister(this);
    }
}
