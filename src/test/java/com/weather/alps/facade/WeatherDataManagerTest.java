/*
 * Checks WeatherDataManager against DalTesting's local turbo stub server with two saved locations,
 * Atlanta and London. setUp starts the server, sets metric units, clears the data cache, adds both
 * locations and registers a new manager; tearDown unregisters it, removes the locations and stops
 * the server. refreshBoth starts a refresh and waits until both daily facades exist. The tests
 * then read the current, hourly and daily facades, switch units over the bus, rebuild a manager
 * from its store once the server is gone, and compare widget and background refreshes.
 */
package com.weather.alps.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.dal2.DalTesting;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.locations.WidgetLocations;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.DataUnits;
import com.weather.util.TestTwcApplication;
import com.weather.util.UnitType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class WeatherDataManagerTest {

    /**
     * The facade lookups and the London location check compare against these constants by equals.
     */
    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
    private static final SavedLocation LONDON = new SavedLocation(51.51, -0.13, "London", null, "United Kingdom", "GB", null, null, "Europe/London");

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private WeatherDataManager manager;

    @Before
    public void setUp() throws Exception {
        server = DalTesting.startTurboServer();
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        // Clearing the cache makes each test fetch from the stub instead of reusing results from
        // an earlier test.
        DataAccessLayer.clearCache();
        FixedLocations.getInstance().addLocation(ATLANTA);
        FixedLocations.getInstance().addLocation(LONDON);
        manager = newManager();
        // register subscribes the manager to the bus, which the unit-switch test relies on;
        // tearDown unregisters it.
        manager.register();
    }

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(manager);
        FixedLocations.getInstance().removeLocation(ATLANTA);
        FixedLocations.getInstance().removeLocation(LONDON);
        server.stop(0);
    }

    private WeatherDataManager newManager() {
        // Each call builds a manager over a new WeatherDataStore on the same context, which lets
        // lastDataSurvivesARestart read what the first manager stored.
        return new WeatherDataManager(context, LocationManager.getInstance(), new WeatherDataStore(context), DataAccessLayer.BUS,
                WeatherRequestManager.getInstance(), MapFetcher.getInstance());
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus a looper idle, about 10 s, before the assert
        // fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void refreshBoth() throws InterruptedException {
        // doRefresh completes asynchronously, so the await polls until both daily facades exist.
        manager.doRefresh(new NetworkStatus(context));
        await(() -> manager.getDailyWeatherFacade(ATLANTA) != null && manager.getDailyWeatherFacade(LONDON) != null);
    }

    @Test
    public void refreshFillsTheFacadesOfEachSavedLocation() throws Exception {
        refreshBoth();

        final CurrentWeatherFacade atlanta = manager.getCurrentWeatherFacade(ATLANTA);
        assertEquals("21°", atlanta.getCurrentTemp().formatShort());
        assertEquals(72, (int) atlanta.getFeelsLikeFahrenheit());
        assertEquals(30, atlanta.getSkyCode());
        assertEquals("Partly Cloudy", atlanta.getPhrase());
        final HourlyWeatherFacade hourly = manager.getHourlyWeatherFacade(ATLANTA);
        assertEquals(24, hourly.hourlyWeatherList.size());
        assertEquals(22, (int) hourly.hourlyWeatherList.get(0).getTemperature().value);
        assertEquals(4, (int) hourly.hourlyWeatherList.get(12).getSky());
        // Index 1 is tomorrow; index 0 is today, whose night title the restart test reads as
        // Tonight.
        final DailyWeather tomorrow = manager.getDailyWeatherFacade(ATLANTA).dailyWeatherList.get(1);
        assertEquals(24, (int) tomorrow.getHiTemp().value);
        assertEquals(2, (int) tomorrow.getDayThunderEnum());
        assertEquals("60%", tomorrow.getPrecipitation().format());

        assertEquals(LONDON, manager.getCurrentWeatherFacade(LONDON).getSavedLocation());
        // London's stub daily list has 5 entries.
        assertEquals(5, manager.getDailyWeatherFacade(LONDON).dailyWeatherList.size());
    }

    @Test
    public void switchingUnitsRefetches() throws Exception {
        refreshBoth();

        DataUnits.setCurrentUnitType(UnitType.ENGLISH);
        // Setting the unit type and posting it on the bus makes the registered manager fetch
        // again; the await waits for the English 70°, the counterpart of the metric 21°.
        DataAccessLayer.BUS.post(UnitType.ENGLISH);

        await(() -> "70°".equals(manager.getCurrentWeatherFacade(ATLANTA).getCurrentTemp().formatShort()));
        assertEquals(70, (int) manager.getCurrentWeatherFacade(ATLANTA).getCurrentTempFahrenheit());
        assertEquals(75, (int) manager.getDailyWeatherFacade(ATLANTA).dailyWeatherList.get(1).getHiTemp().value);
    }

    @Test
    public void lastDataSurvivesARestart() throws Exception {
        refreshBoth();
        // With the server stopped, the restarted manager can get its values only from the store.
        server.stop(0);

        // This manager is neither registered nor refreshed, yet its facades are read right away.
        final WeatherDataManager restarted = newManager();

        assertEquals(21, (int) restarted.getCurrentWeatherFacade(ATLANTA).getCurrentTemp().value);
        assertEquals(24, restarted.getHourlyWeatherFacade(ATLANTA).hourlyWeatherList.size());
        assertEquals("Tonight", restarted.getDailyWeatherFacade(ATLANTA).dailyWeatherList.get(0).getNightTitle());
    }

    @Test
    public void backgroundRefreshCoversTheSavedLocationsAndWidgetRefreshTheWidgetOnes() throws Exception {
        // Widget 7 holds London only; a forced widget refresh fetches widget locations, so
        // Atlanta, which is only saved, gets no data.
        WidgetLocations.getInstance().addLocation(LONDON, 7);
        manager.doForcedWidgetRefresh(new NetworkStatus(context));
        await(() -> manager.getDailyWeatherFacade(LONDON) != null);
        assertNull(manager.getDailyWeatherFacade(ATLANTA));
        // Removing the widget location before the background refresh shows that Atlanta's data
        // comes from the saved list.
        WidgetLocations.getInstance().removeLocation(7);

        manager.doBackgroundRefresh(new NetworkStatus(context));
        await(() -> manager.getDailyWeatherFacade(ATLANTA) != null);
        assertNotNull(manager.getHourlyWeatherFacade(ATLANTA));
    }
}
