/*
 * Exercises WeatherRequestManager.refreshWxData against the local turbo server and observes its
 * results as events on the data layer's bus. Each request clears the collected events and polls
 * the main looper until an event of the wanted type arrives. The tests then read the data's source
 * (network, memory or disk cache), the errors and the expired flag. Cache age is simulated by
 * dropping the memory caches and backdating the disk entry's modification time. The network mode
 * is switched through a shared preference written before a NetworkStatus is built.
 */
package com.weather.dal2.weatherconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.weather.dal2.DalTesting;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.cache.LanguageDependentCaches;
import com.weather.dal2.data.RecordSetsSource;
import com.weather.dal2.exceptions.DalException;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.app.AbstractTwcApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = WeatherRequestManagerTest.App.class)
public class WeatherRequestManagerTest {

    public static final class App extends AbstractTwcApplication {
    }

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
    /**
     * A location the tests expect a request to fail for.
     */
    private static final SavedLocation NOWHERE = new SavedLocation(10, 10, "Nowhere", null, null, null, null, null, null);
    /**
     * One minute in milliseconds, used to express cache ages.
     */
    private static final long MINUTE = 60_000L;

    /**
     * Filled by the two bus subscribers below and cleared at the start of each refresh, so it
     * holds only events from the latest request.
     */
    private final List<Object> posted = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = DalTesting.startTurboServer();
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        // Cleared before each test so one test's cached data doesn't answer another's first
        // request.
        DataAccessLayer.clearCache();
        DataAccessLayer.BUS.register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps later tests' posts out of this instance's list.
        DataAccessLayer.BUS.unregister(this);
        server.stop(0);
    }

    /**
     * Otto routes posts by parameter type, so only TurboSunSets and WeatherDataError events are
     * collected.
     */
    @Subscribe
    public void onData(final TurboSunSets data) {
        posted.add(data);
    }

    @Subscribe
    public void onError(final WeatherDataError error) {
        posted.add(error);
    }

    @Test
    public void refreshPostsTheServedData() throws Exception {
        final TurboSunSets data = refresh(ATLANTA, new NetworkStatus(), false, TurboSunSets.class);

        assertEquals(RecordSetsSource.NETWORK, data.getRecordSetsSource());
        assertTrue(data.hasDataFor(ATLANTA));
        assertEquals(21, (int) data.getObservationSunRecord().getTemperature());
        assertEquals(24, data.getHourlyForecastSunRecord().count());
        assertEquals(5, data.getDailyForecastSunRecord().count());
        assertEquals(4, (int) data.getDailyForecastSunRecord().getDailyForecast(1).getDay().getIcon());
    }

    @Test
    public void secondRequestIsServedFromMemoryThenDiskWithoutNetwork() throws Exception {
        refresh(ATLANTA, new NetworkStatus(), false, TurboSunSets.class);
        server.stop(0);

        // The server is down, so the first answer must come from memory; after the memory caches
        // are invalidated, the same request falls through to the disk copy.
        assertEquals(RecordSetsSource.MEM_CACHE, refresh(ATLANTA, new NetworkStatus(), false, TurboSunSets.class).getRecordSetsSource());
        LanguageDependentCaches.getInstance().invalidateAll();
        assertEquals(RecordSetsSource.DISK_CACHE, refresh(ATLANTA, new NetworkStatus(), false, TurboSunSets.class).getRecordSetsSource());
    }

    @Test
    public void failuresPostErrorsAndManualRefreshFallsBackToStaleData() throws Exception {
        final WeatherDataError notFound = refresh(NOWHERE, new NetworkStatus(), false, WeatherDataError.class);
        assertEquals(NOWHERE, notFound.getLocation());
        // The DalException sits two causes deep in the posted error.
        assertTrue(notFound.getError().getCause().getCause() instanceof DalException);
        assertFalse(notFound.wasStaleDataPosted());

        refresh(ATLANTA, new NetworkStatus(), false, TurboSunSets.class);
        server.stop(0);
        // Backdated ten minutes, then requested manually with the server stopped: the error
        // reports that stale data was posted, and the disk copy is posted alongside it.
        ageDiskEntry(ATLANTA, 10 * MINUTE);
        final WeatherDataError offline = refresh(ATLANTA, new NetworkStatus(), true, WeatherDataError.class);
        assertTrue(offline.wasStaleDataPosted() && offline.wasManualRefresh());
        assertEquals(RecordSetsSource.DISK_CACHE, find(TurboSunSets.class).getRecordSetsSource());
    }

    @Test
    public void cacheAgeRules() throws Exception {
        // Written before the first refresh, which uses a default status and still goes to the
        // network.
        final NetworkStatus manualOnly = manualOnlyStatus();
        refresh(ATLANTA, new NetworkStatus(), false, TurboSunSets.class);

        // over 15 minutes: a plain request goes to the network, a cache-only one takes the cache
        ageDiskEntry(ATLANTA, 20 * MINUTE);
        assertEquals(RecordSetsSource.NETWORK, refresh(ATLANTA, new NetworkStatus(), false, TurboSunSets.class).getRecordSetsSource());
        // The network refresh just rewrote the entry, so it is aged again before the cache-only
        // request.
        ageDiskEntry(ATLANTA, 20 * MINUTE);
        final TurboSunSets cached = refresh(ATLANTA, manualOnly, false, TurboSunSets.class);
        assertEquals(RecordSetsSource.DISK_CACHE, cached.getRecordSetsSource());
        assertFalse(cached.isExpired());

        // over 18 hours: posted as expired; past the disk's day it is fetched even for cache-only
        ageDiskEntry(ATLANTA, 19 * 60 * MINUTE);
        assertTrue(refresh(ATLANTA, manualOnly, false, TurboSunSets.class).isExpired());
        ageDiskEntry(ATLANTA, 25 * 60 * MINUTE);
        assertEquals(RecordSetsSource.NETWORK, refresh(ATLANTA, manualOnly, false, TurboSunSets.class).getRecordSetsSource());
    }

    /**
     * Requests the location's data and waits (up to 10 s) for the first event of the given type.
     */
    private <T> T refresh(final SavedLocation location, final NetworkStatus status, final boolean manual, final Class<T> type) throws InterruptedException {
        // Cleared first so an event left from an earlier request can't satisfy the wait.
        posted.clear();
        WeatherRequestManager.getInstance().refreshWxData(location, status, manual);
        // Polls up to 1000 times, 10 ms apart, idling the main looper so events posted to it are
        // delivered.
        for (int i = 0; i < 1000 && find(type) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final T found = find(type);
        assertNotNull(found);
        return found;
    }

    /**
     * Returns the first collected event of the type in posting order, or null when none arrived.
     */
    private <T> T find(final Class<T> type) {
        for (final Object event : posted) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        return null;
    }

    /**
     * Leaves the location's data only on disk, written age ago.
     */
    private static void ageDiskEntry(final SavedLocation location, final long age) {
        // Dropping the memory caches makes the next read go to the disk entry.
        LanguageDependentCaches.getInstance().invalidateAll();
        final Context context = RuntimeEnvironment.getApplication();
        final File entry = new File(context.getCacheDir(), "STALE_WEATHER_DATA/" + new WeatherUrlCacheKey(location, false).getTurboKey());
        // setLastModified returns false when the file doesn't exist, so this also checks that an
        // earlier refresh wrote the entry under the turbo key's name.
        assertTrue(entry.setLastModified(System.currentTimeMillis() - age));
    }

    private static NetworkStatus manualOnlyStatus() {
        final Context context = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so the status built from the context on the
        // next line can see the manual-only mode.
        context.getSharedPreferences("network_preferences", Context.MODE_PRIVATE).edit()
                .putString("data_preferences", NetworkModePreference.MANUAL_ONLY.toPermanentString()).commit();
        return new NetworkStatus(context);
    }
}
