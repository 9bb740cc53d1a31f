/*
 * Runs the real FrontPageActivity against the local turbo server that DalTesting starts, with the
 * default config loaded before each test. Arrival of data is detected through the TurboSunSets
 * events posted on the DataAccessLayer bus, which onData collects into posted. One test checks the
 * location title, the tab count and that a pull-to-refresh brings a new post. The other test moves
 * between a place with weather and one without, and checks the no-data view on each tab. tearDown
 * unregisters from the bus before ending the process and stopping the server.
 */
package com.weather.alps.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.app.AppTesting;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.dal2.DalTesting;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.util.prefs.TwcPrefs;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The front page as the app starts it, on the local server's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class FrontPageActivityTest {
    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
    /** A place the local server has no weather for. */
    private static final SavedLocation OSAKA = new SavedLocation(34.69, 135.50, "Osaka", "OS", "Japan", "JP", null, null, "Asia/Tokyo");
    private HttpServer server;
    /**
     * Holds every TurboSunSets posted. Tests compare its size before and after an action to tell
     * that a new fetch finished.
     */
    private final List<TurboSunSets> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = DalTesting.startTurboServer();
        // The config source preference is written before updateConfig so that the update reads the
        // default source. The direct executor runs any task it gets on this thread.
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        // Registration lets onData receive the bus posts made while the activity fetches.
        DataAccessLayer.BUS.register(this);
    }

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(this);
        AppTesting.endProcess();
        server.stop(0);
    }

    @Subscribe
    public void onData(final TurboSunSets turboSunSets) {
        posted.add(turboSunSets);
    }

    /**
     * Polls up to 500 times. Each round sleeps 10 ms of real time, which gives work on other
     * threads time to run, and advances the main looper's clock by 10 ms, which runs main-thread
     * tasks that come due; that is about 5 s at most. The final assert fails the test if the
     * condition never held.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void showsTheLocationAndTheThreeTabsAndPullToRefreshRefetches() throws Exception {
        // The location is set before the activity is built, so the activity's first fetch is for
        // Atlanta.
        LocationManager.getInstance().setCurrentLocation(ATLANTA, "test");
        final FrontPageActivity activity = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        await(() -> !posted.isEmpty());
        // contentEquals compares the TextView's CharSequence with the String name, so a styled or
        // non-String text still matches.
        await(() -> ATLANTA.getActiveAndFollowMeName().contentEquals(((TextView) activity.findViewById(R.id.location)).getText()));
        final TabLayout tabs = activity.findViewById(R.id.front_page_tabs);
        assertEquals(3, tabs.getTabCount());

        final int before = posted.size();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, which does what a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.swipeRefreshLayout, "mListener").onRefresh();
        await(() -> posted.size() > before);

        // a front page made after the data came shows it at once
        final FrontPageActivity again = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // The second activity is built after the data came, and its no-data view is already not
        // shown when setup returns.
        assertFalse(again.findViewById(R.id.tab_no_data).isShown());
    }

    @Test
    public void aPlaceWithoutWeatherShowsNoDataOnEachTab() throws Exception {
        LocationManager.getInstance().setCurrentLocation(ATLANTA, "test");
        final FrontPageActivity activity = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // the middle tab keeps all three pages made
        ((ViewPager) activity.findViewById(R.id.front_page_view_pager)).setCurrentItem(1);
        // Runs the page change so each of the three FrontPageFragments has a view before they are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        final List<View> tabs = new ArrayList<>();
        // Collects each tab's no-data view once. The same views are then watched across both
        // location changes below.
        for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FrontPageFragment) {
                tabs.add(fragment.getView().findViewById(R.id.tab_no_data));
            }
        }
        assertEquals(3, tabs.size());
        // With Atlanta's data present, each tab hides its no-data view.
        await(() -> tabs.stream().allMatch(noData -> noData.getVisibility() == View.GONE));

        activity.onSearchItemSelected(new LocationSearchItem(OSAKA), 3, false);
        // Picking Osaka through the search callback switches the current location; the title
        // becomes the city and state joined by a comma.
        await(() -> "Osaka, OS".contentEquals(((TextView) activity.findViewById(R.id.location)).getText()));
        // The server has no weather for Osaka, so every tab shows its no-data view.
        await(() -> tabs.stream().allMatch(noData -> noData.getVisibility() == View.VISIBLE));

        activity.onSearchItemSelected(new LocationSearchItem(ATLANTA), 3, false);
        // Going back to Atlanta hides the no-data views again, in the same fragments.
        await(() -> tabs.stream().allMatch(noData -> noData.getVisibility() == View.GONE));
    }
}
