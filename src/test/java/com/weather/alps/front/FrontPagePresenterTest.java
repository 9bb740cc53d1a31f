/*
 * Drives FrontPagePresenter with RecordingView, which logs each view call as a string in calls, so
 * the tests can assert on the exact order of UI calls. The presenter gets a real
 * WeatherDataManager backed by the local turbo server, and gets Runnable::run as its last
 * argument. TurboSunSets posts on the bus are kept in posted, so a test can repost the latest data
 * changed. The three tests cover the Today tab's tooltips, the refresh flow with its old-data
 * snackbar, and when the smart ratings dialog is asked.
 */
package com.weather.alps.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.gradient.BackgroundInfo;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.alps.smartratings.SmartRatingsStatus;
import com.weather.alps.tooltip.TooltipTracker;
import com.weather.dal2.DalTesting;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.DataUnits;
import com.weather.util.TestTwcApplication;
import com.weather.util.UnitType;
import com.weather.util.prefs.TwcPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class FrontPagePresenterTest {

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
    /**
     * Has only a name and coordinates; the local server has no weather for it.
     */
    private static final SavedLocation NOWHERE = new SavedLocation(1.5, 2.5, "Nowhere", null, null, null, null, null, null);

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the presenter asked of the view, in order. */
    private final List<String> calls = new ArrayList<>();
    private final List<TurboSunSets> posted = new ArrayList<>();
    private HttpServer server;
    private FrontPagePresenter presenter;

    @Before
    public void setUp() throws Exception {
        server = DalTesting.startTurboServer();
        // Units and the data cache are set here before each test.
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        DataAccessLayer.clearCache();
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        final WeatherDataManager weatherDataManager = new WeatherDataManager(context, LocationManager.getInstance(), new WeatherDataStore(context),
                DataAccessLayer.BUS, WeatherRequestManager.getInstance(), MapFetcher.getInstance());
        // Runnable::run runs whatever the presenter hands to that argument at once on the calling
        // thread, so view calls land in calls in the order the presenter makes them.
        presenter = new FrontPagePresenter(new RecordingView(), LocationManager.getInstance(), weatherDataManager, Runnable::run);
        DataAccessLayer.BUS.register(this);
    }

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(this);
        server.stop(0);
    }

    @Subscribe
    public void onWeatherData(final TurboSunSets data) {
        posted.add(data);
    }

    /**
     * Polls up to 1000 times, 10 ms apart, which is about 10 s. idle() runs only main-looper tasks
     * already due and does not move the clock. The final assert fails the test if the condition
     * never held.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The tip is seen long enough to count, and closed. */
    private void seen(final FrontPageTooltip tooltip) {
        final TooltipTracker tracker = presenter.getTooltipTracker(tooltip);
        tracker.onTooltipShown();
        // The fake clock is moved by exactly the tip's minimum visible time, so the time the tip
        // was shown reaches the minimum before it is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tooltip.getMinVisibleMs()));
        tracker.onTooltipClose();
    }

    @Test
    public void tabTipsShowOnTodayOneAtATimeUntilSeenTheirCount() {
        // Tips are used up in the enum's declaration order. Each Today selection shows exactly one
        // tip, the hourly tip until it reaches its max show count and then the daily tip, and it
        // is then marked seen.
        for (final FrontPageTooltip tip : FrontPageTooltip.values()) {
            for (int i = 0; i < tip.getMaxShowTimes(); i++) {
                calls.clear();
                presenter.onTabSelected(FrontPageTab.TODAY, TabNavMethod.DEFAULT);
                assertEquals(List.of(tip == FrontPageTooltip.TODAY_TAB_HOURLY ? "showHourlyTabTooltip" : "showDailyTabTooltip"), calls);
                seen(tip);
            }
        }
        calls.clear();
        // Once every tip has reached its count, selecting Today by click makes no view call at
        // all.
        presenter.onTabSelected(FrontPageTab.TODAY, TabNavMethod.CLICK);
        assertTrue(calls.isEmpty());
        presenter.onTabSelected(FrontPageTab.HOURLY, TabNavMethod.SWIPE);
        // Leaving Today, here by swipe to Hourly, hides both tips, the hourly one first.
        assertEquals(List.of("hideHourlyTabTooltip", "hideDailyTabTooltip"), calls);
    }

    @Test
    public void refreshShowsTheDataTimeAndTheOldDataSnackbarForExpiredData() throws Exception {
        LocationManager.getInstance().setCurrentLocation(ATLANTA, "test");
        // viewIsStarting is paired with viewIsStopping at the end of the test. The check that
        // follows expects the name as city and state, and the follow-me indicator off.
        presenter.viewIsStarting();
        presenter.checkLocationStatus();
        assertEquals(List.of("setLocationName Atlanta, GA", "toggleFollowMeIndicator false"), calls);

        calls.clear();
        presenter.forceRefreshWeatherData(new NetworkStatus(context));
        await(() -> calls.contains("hideOldDataSnackbar"));
        // A successful refresh gives this exact order: spinner shown; spinner hidden after
        // REFRESH_DONE_DELAY_MS; update time shown; old-data snackbar hidden.
        assertEquals(List.of("showRefresh", "hideRefresh " + FrontPagePresenter.REFRESH_DONE_DELAY_MS, "showLastUpdatedTime", "hideOldDataSnackbar"), calls);

        // the data shown has expired (cache only, over 18 hours old)
        calls.clear();
        // The newest posted data is marked expired and posted again. Otto delivers a post on the
        // posting thread, so the presenter has reacted by the next line without any wait.
        final TurboSunSets data = posted.get(posted.size() - 1);
        data.setExpired(true);
        DataAccessLayer.BUS.post(data);
        assertTrue(calls.contains("showOldDataSnackbar"));

        // a place the server has no data for: the refresh fails without older data to show
        LocationManager.getInstance().setCurrentLocation(NOWHERE, "test");
        calls.clear();
        presenter.forceRefreshWeatherData(new NetworkStatus(context));
        // A failed refresh hides the spinner with a delay of 0, not the done delay. Waiting for
        // that exact string makes sure the failure path has finished before the stale-data check.
        await(() -> calls.contains("hideRefresh 0"));
        assertFalse(calls.contains("showStaleDataMessage"));
        // Pairs with viewIsStarting at the top of this test.
        presenter.viewIsStopping();
    }

    @Test
    public void ratingsAreAskedDaysAfterTheFirstLaunchAndOnceMoreInALaterVersion() {
        // A first launch at the current time is too recent, so no dialog is asked for.
        TwcPrefs.getInstance().edit().putLong(TwcPrefs.Keys.FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
        presenter.showSmartRatingsDialog();
        assertTrue(calls.isEmpty());

        // Moving the first launch back by exactly RATINGS_FIRST_ASK_AFTER_MS makes the presenter
        // ask, with the status still NOT_ASKED.
        TwcPrefs.getInstance().edit().putLong(TwcPrefs.Keys.FIRST_LAUNCH_TIME, System.currentTimeMillis() - FrontPagePresenter.RATINGS_FIRST_ASK_AFTER_MS).apply();
        presenter.showSmartRatingsDialog();
        assertEquals(List.of("showSmartRatingsDialog NOT_ASKED"), calls);

        // "later" in this version (the manifest's versionName): asked again only in another one
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.SMART_RATINGS_STATUS, SmartRatingsStatus.ASK_LATER + " 1.18").apply();
        calls.clear();
        presenter.showSmartRatingsDialog();
        assertTrue(calls.isEmpty());
        // A stored version of 0.9 differs from the running one, so the presenter asks again and
        // passes the ASK_LATER status on.
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.SMART_RATINGS_STATUS, SmartRatingsStatus.ASK_LATER + " 0.9").apply();
        presenter.showSmartRatingsDialog();
        assertEquals(List.of("showSmartRatingsDialog ASK_LATER"), calls);
    }

    /**
     * Each method appends its own name to calls. Only the refresh delay, the location name, the
     * follow-me flag and the ratings status are added to the string; the other arguments are
     * dropped, so assertions stay independent of timestamps and backgrounds.
     */
    private final class RecordingView implements FrontPageContract.View {
        @Override public void showOldDataSnackbar() { calls.add("showOldDataSnackbar"); }
        @Override public void hideOldDataSnackbar() { calls.add("hideOldDataSnackbar"); }
        @Override public void showRefresh() { calls.add("showRefresh"); }
        @Override public void hideRefresh(final int delayMs) { calls.add("hideRefresh " + delayMs); }
        @Override public void navigateToNoLocationView() { calls.add("navigateToNoLocationView"); }
        @Override public void showStaleDataMessage() { calls.add("showStaleDataMessage"); }
        @Override public void showLastUpdatedTime(final long lastUpdatedMs, final long nowMs) { calls.add("showLastUpdatedTime"); }
        @Override public void setLocationName(final String locationName) { calls.add("setLocationName " + locationName); }
        @Override public void toggleFollowMeIndicator(final boolean followMe) { calls.add("toggleFollowMeIndicator " + followMe); }
        @Override public void showSmartRatingsDialog(final SmartRatingsStatus status, final String appVersion) { calls.add("showSmartRatingsDialog " + status); }
        @Override public void showHourlyTabTooltip() { calls.add("showHourlyTabTooltip"); }
        @Override public void hideHourlyTabTooltip() { calls.add("hideHourlyTabTooltip"); }
        @Override public void showDailyTabTooltip() { calls.add("showDailyTabTooltip"); }
        @Override public void hideDailyTabTooltip() { calls.add("hideDailyTabTooltip"); }
        @Override public void setBackground(final BackgroundInfo backgroundInfo) { calls.add("setBackground"); }
    }
}
