/*
 * Drives the Today tab end to end under Robolectric. Stub weather and config files are served from
 * a temporary folder by a local HTTP server, the app's config is pointed at that server, and a
 * WeatherDataManager is wired to the shared bus. Setting the current location makes the fragment
 * fill its modules, and the test runs the main looper until the map pin shows. It then checks
 * text, tiles, pin placement, map preferences and browser intents. Switching to a location whose
 * data has only current conditions checks the empty hourly state and the missing forecast.
 */
package com.weather.alps.front.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.DataUnits;
import com.weather.util.TestTwcApplication;
import com.weather.util.UnitType;
import com.weather.util.prefs.TwcPrefs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * The qualifiers give the fragment a 400 by 1600 dp window, so its views get real sizes, which the
 * pin position checks below measure against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class, qualifiers = "w400dp-h1600dp")
public class TodayFragmentTest {

    /**
     * Its latitude and longitude match the name of the stub file the server answers for. The same
     * pair appears, URL-encoded, in the expected browser links.
     */
    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
    /** Its data has current conditions only. */
    private static final SavedLocation ATHENS = new SavedLocation(33.96, -83.38, "Athens", "GA", "United States", "US", null, null, "America/New_York");

    /**
     * A fresh folder for each test serves as the server's document root and is deleted afterwards.
     */
    @Rule
    public final TemporaryFolder data = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test assigns this field and the two below it; tearDown uses all three.
     */
    private HttpServer server;
    private WeatherDataManager manager;
    private ActivityController<FragmentActivity> screen;

    @After
    public void tearDown() {
        // The activity is destroyed first, so the fragment is gone before the manager leaves the
        // bus and the server stops.
        screen.pause().stop().destroy();
        // The bus is a shared static, so a manager left registered would keep receiving events in
        // later tests.
        DataAccessLayer.BUS.unregister(manager);
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Runs the main looper (and its frames) until the condition holds (10 s at most).
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // The real sleep lets the server and any fetch threads make progress. idleFor advances the
        // paused main looper's clock by 10 ms and runs the messages that became due.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // If the loop ran out before the condition held, this fails the test with the condition's
        // last value.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Casts to TextView, so the id must name a text view inside root.
     */
    private static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tabShowsTheCurrentLocationsConditionsForecastMapAndTiles() throws Exception {
        // the local server, with Atlanta's data and, for Athens, Atlanta's current conditions only
        final File turbo = data.newFolder("turbo");
        // The path is relative to the test's working directory.
        final String atlanta = new String(Files.readAllBytes(Paths.get("stubs/server/data/turbo/33.75,-84.39.json")));
        Files.write(new File(turbo, "33.75,-84.39.json").toPath(), atlanta.getBytes());
        // (?s) lets the dot match newlines, so everything from the comma before the hourly key to
        // the end of the file is replaced by a closing brace. This works only because that key
        // comes after the current conditions in the stub, and it drops every key after it as well.
        Files.write(new File(turbo, "33.96,-83.38.json").toPath(), atlanta.replaceAll("(?s),\\s*\"vt1hourlyforecast\".*", "}").getBytes());
        // The config file sits in its own folder under the same root that the server serves.
        Files.copy(Paths.get("stubs/server/data/config/alps_config.json"), data.newFolder("config").toPath().resolve("alps_config.json"));
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = LocalServer.start(0, data.getRoot());
        // the app's config comes from it and points the weather data and the map at it
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.CONFIG_SERVER, "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        // The direct executor runs the config update on this thread, so the config is in place
        // before the next line hands it to the data layer.
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        DalConfigManager.INSTANCE.setDalConfigProvider(ConfigManagerManager.getInstance());
        // Metric units make the expected temperature strings below Celsius values.
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        MapFetcher.getInstance().init(context);
        // The manager is built from the same singletons the fragment and the location manager use,
        // so its results reach the screen.
        manager = new WeatherDataManager(context, LocationManager.getInstance(), new WeatherDataStore(context), DataAccessLayer.BUS,
                WeatherRequestManager.getInstance(), MapFetcher.getInstance());
        manager.register();

        // setup takes the activity through create, start and resume, so the fragment can be added
        // right away.
        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        final FragmentActivity activity = screen.get();
        final TodayFragment fragment = TodayFragment.createInstance();
        // commitNow adds the fragment synchronously, so getView is not null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final View root = fragment.getView();
        // no data yet
        assertEquals(View.VISIBLE, root.findViewById(R.id.tab_no_data).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tab_content).getVisibility());

        LocationManager.getInstance().setCurrentLocation(ATLANTA, "test");
        // The pin view is checked for null first because it may not exist until the map module is
        // inflated.
        await(() -> root.findViewById(R.id.now_map_pin) != null && root.findViewById(R.id.now_map_pin).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.tab_no_data).getVisibility());

        // right now
        assertEquals("21°", text(root, R.id.right_now_temperature));
        assertEquals("Partly Cloudy", text(root, R.id.right_now_phrase));
        assertEquals("Feels like 22°", text(root, R.id.right_now_feels_like));
        // getCreatedFromResId checks which drawable resource the icon was built from, not how it
        // looks.
        assertEquals(R.drawable.wx_partly_cloudy_day, shadowOf(((ImageView) root.findViewById(R.id.right_now_icon)).getDrawable()).getCreatedFromResId());
        // the next six hours
        final ListView hours = root.findViewById(R.id.hourly_conditions_list);
        assertEquals(6, hours.getAdapter().getCount());
        // The expected hour comes from the manager's own facade, so this check does not depend on
        // the time the test runs.
        final HourlyWeather nextHour = manager.getHourlyWeatherFacade(ATLANTA).getFilteredHourlyList().get(0);
        assertEquals(nextHour.getFormattedHour(), text(hours.getChildAt(0), R.id.hourly_time));
        assertEquals(nextHour.getTemperature().formatShort(), text(hours.getChildAt(0), R.id.text_temp_long));
        // today's forecast
        assertEquals("Today", text(root, R.id.one_day_title));
        assertEquals("Partly Cloudy", text(root, R.id.one_day_phrase));
        assertEquals("23° / 13°", text(root, R.id.one_day_temperatures));
        assertEquals("20%", text(root, R.id.one_day_precipitation));
        // the tiles: at least the feels-like one, which comes last when the others leave room
        assertEquals(View.VISIBLE, root.findViewById(R.id.tile1).getVisibility());
        // Only the first tile is checked, because which tiles appear depends on the time of day.
        assertTrue(text(root.findViewById(R.id.tile1), R.id.text_start).length() > 0);

        // the map: its pin on the location, in the middle of the map
        final View map = root.findViewById(R.id.now_map_thumbnail);
        final View pin = root.findViewById(R.id.now_map_pin);
        // Within 1 pixel, the pin is centred horizontally and its bottom edge sits at the map's
        // vertical centre.
        assertEquals(map.getWidth() / 2f, pin.getX() + pin.getWidth() / 2f, 1);
        assertEquals(map.getHeight() / 2f, pin.getY() + pin.getHeight(), 1);
        // the temperature map, a closer one, and the links
        root.findViewById(R.id.temperature_map_selector).performClick();
        map.performLongClick();
        assertEquals("tempFcst", TwcPrefs.getInstance().getString(TwcPrefs.Keys.MAP_TYPE, null));
        assertEquals(8, TwcPrefs.getInstance().getInt(TwcPrefs.Keys.MAP_LOD, 0));
        // The selected map type is shown at full alpha and the other at 0.25.
        assertEquals(1f, root.findViewById(R.id.temperature_map_selector).getAlpha(), 0);
        assertEquals(0.25f, root.findViewById(R.id.weather_map_selector).getAlpha(), 0);
        // The map may be hidden while the new image loads, so the test waits before using the
        // links.
        await(() -> map.getVisibility() == View.VISIBLE);
        root.findViewById(R.id.open_map_in_browser).performClick();
        // getNextStartedActivity returns and removes started intents in order, so each click is
        // checked against its own intent.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://weather.example/radar?geocode=33.75%2C-84.39&locale=en-US&par=app_maps&layers=temps&animation=true", link.getDataString());
        root.findViewById(R.id.open_in_browser).performClick();
        link = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://weather.example/today?geocode=33.75%2C-84.39&locale=en-US&par=app_today", link.getDataString());

        // current conditions only: the hourly module says it has no data, and there is no forecast
        LocationManager.getInstance().setCurrentLocation(ATHENS, "test");
        // The test waits on the hourly module's no-data canvas, since the new data arrives
        // asynchronously.
        await(() -> root.findViewById(R.id.no_user_location_canvas).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.hourly_weather_canvas).getVisibility());
        assertEquals(context.getString(R.string.hourly_no_data), text(root, R.id.no_user_location_text));
        // The forecast module is removed from the view hierarchy, not just hidden, so the lookup
        // returns null.
        assertNull(root.findViewById(R.id.one_day_title));
    }
}
