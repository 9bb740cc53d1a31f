/*
 * Tests HourlyFragment and its ad rule against the local turbo server's Atlanta data. setUp loads
 * the default config in metric units, makes Atlanta current and registers a WeatherDataManager,
 * which tearDown unregisters before stopping the server. The first test fetches while the fragment
 * is shown and checks the list rows, the ad slots, the sunrise line, the sticky date header, the
 * graph's points, labels and sun markers, the snap after a drag, and the tooltip. The second test
 * feeds sublists of one day to an HourlyRecyclerAdapter and reads the positions from HourlyAdRule
 * directly. The scroll, layout, draw and drag helpers run the main looper around each step so that
 * views exist before they are read.
 */
package com.weather.alps.front.hourly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.ads.PublisherAdRecyclerViewAdapter;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.dal2.DalTesting;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.SavedLocation;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import it.sephiroth.android.library.tooltip.Tooltip;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class HourlyFragmentTest {

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    private HttpServer server;
    private WeatherDataManager manager;

    @Before
    public void setUp() throws Exception {
        server = DalTesting.startTurboServer();
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        DataAccessLayer.clearCache();
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        LocationManager.getInstance().setCurrentLocation(ATLANTA, "test");
        manager = new WeatherDataManager(RuntimeEnvironment.getApplication(), LocationManager.getInstance(),
                new WeatherDataStore(RuntimeEnvironment.getApplication()), DataAccessLayer.BUS, WeatherRequestManager.getInstance(), MapFetcher.getInstance());
        manager.register();
    }

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(manager);
        server.stop(0);
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    private static void await(final java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void tabListsTheComingHoursUnderTheirGraphWithAdsAndItsTipOnce() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final HourlyFragment fragment = HourlyFragment.createInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
        manager.doRefresh(new NetworkStatus(activity));
        // forecastData on the fragment is set once the fetched hours have reached it.
        await(() -> fragment.forecastData != null);
        final List<HourlyWeather> hours = manager.getHourlyWeatherFacade(ATLANTA).getFilteredHourlyList();
        final View root = fragment.getView();
        final RecyclerView list = root.findViewById(R.id.tab_list);
        final PublisherAdRecyclerViewAdapter rows = (PublisherAdRecyclerViewAdapter) list.getAdapter();

        // each coming hour in order, its first row under the column titles and its date; an ad slot
        // before the first midnight from the 8th hour on, and one after the last hour
        final Map<Integer, String> ads = rows.getAdPositions();
        // Ad slots take list positions of their own, so the item count is the hours plus the ads.
        assertEquals(hours.size() + ads.size(), rows.getItemCount());
        // Looks for the first hour that starts a day, from index 7 (the 8th hour) on. For example,
        // with 24 hours from 11:00, midnight is index 13; the ads then go at 13 and at 25, since
        // the earlier ad pushes the last hour to position 24. With no midnight found, the only ad
        // goes at hours.size().
        int midnight = 7;
        while (midnight < hours.size() && !hours.get(midnight).isFirstHourOfDay()) {
            midnight++;
        }
        assertEquals(midnight < hours.size() ? ImmutableMap.of(midnight, "alps", hours.size() + 1, "alps") : ImmutableMap.of(hours.size(), "alps"), ads);
        final View first = scrollTo(list, 0);
        final HourlyWeather hour = hours.get(0);
        assertEquals(hour.getFormattedHour(), text(first, R.id.hourly_time));
        assertEquals(hour.getTemperature().formatShort(), text(first, R.id.text_temp_long));
        assertEquals(hour.getPrecipitation().format(), text(first, R.id.hourly_precipitation));
        // Wind is compass letters, a number and km/h, because the units are metric.
        assertTrue(text(first, R.id.hourly_wind).matches("[NESW]+ \\d+ km/h"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.hourly_column_header).getVisibility());
        assertEquals(hour.getFormattedDate(), text(first, R.id.hourly_date));
        // With the first row at the top, its own date is shown and the sticky date row stays
        // hidden.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.hourly_date_row).getVisibility());
        // The last item in the list is always the closing ad slot.
        assertEquals(R.id.ad_container, scrollTo(list, hours.size() + ads.size() - 1).getId());

        // the sunrise's hour has its line (sunset may have passed); scrolled to the last hour, the
        // sticky header shows its date (the next day)
        int sunrise = 0;
        while (hours.get(sunrise).getSunrise() == null) {
            sunrise++;
        }
        // The hour's position is offset by ads.size() - 1, the ads taken to come before it.
        final View sunriseLine = scrollTo(list, sunrise + ads.size() - 1).findViewById(R.id.sunrise);
        assertEquals(View.VISIBLE, sunriseLine.getVisibility());
        assertEquals(hours.get(sunrise).getSunrise(), text(sunriseLine, R.id.hourly_datail_time));
        final int last = hours.size() - 1;
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(last + ads.size() - 1, 0);
        layOut(list);
        assertEquals(hours.get(last).getFormattedDate(), text(root, R.id.hourlyDateNameText));
        assertEquals(View.VISIBLE, root.findViewById(R.id.hourly_date_row).getVisibility());

        // the graph: the same temperatures, an x label for each hour and a marker for each sun
        // event; dragged left it settles on a later hour, which the summary above shows
        final XYPlot plot = root.findViewById(R.id.plot);
        final XYSeries temperatures = plot.getRegistry().getSeriesList().get(1);
        assertEquals(hours.size(), temperatures.size());
        for (int i = 0; i < hours.size(); i++) {
            // The graph's series 1 has one point per hour, equal to that hour's temperature.
            assertEquals(hours.get(i).getTemperature().value.intValue(), temperatures.getY(i).intValue());
        }
        draw(plot);
        final ViewGroup overlay = root.findViewById(R.id.plot_overlay_layout);
        int sunHours = 0;
        for (final HourlyWeather each : hours) {
            // Counts the hours that hold a sunrise, a sunset or both; each such hour gets one sun
            // marker.
            sunHours += each.getSunriseMs() != null || each.getSunsetMs() != null ? 1 : 0;
        }
        int labels = 0;
        int sunEvents = 0;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            // Children with the graphOverlaySun id are sun markers, and all other children are
            // hour labels.
            if (overlay.getChildAt(i).getId() == R.id.graphOverlaySun) {
                sunEvents++;
            } else {
                labels++;
            }
        }
        assertEquals(hours.size(), labels);
        assertEquals(sunHours, sunEvents);
        // A drag from x = 250, 100 px to the left, settles with the plot's min x at 2, which is
        // the third hour. The summary time then shows that hour.
        drag(plot, 250, 100);
        final float shown = plot.getBounds().getMinX().floatValue();
        assertEquals(2, shown, 0.01);
        assertEquals(hours.get(2).getFormattedHour(), text(root, R.id.conditions_summary_time));

        // the graph's tip: shown on selection; once seen and closed, not again
        fragment.selected();
        final Tooltip.TooltipView tip = findTip(activity);
        assertNotNull(tip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tip.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findTip(activity));
        fragment.deSelected();
        fragment.selected();
        assertNull(findTip(activity));
    }

    private static View scrollTo(final RecyclerView list, final int position) {
        // scrollToPosition only asks for the scroll; layOut then lays the list out so the row at
        // that position has a view.
        list.scrollToPosition(position);
        layOut(list);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static void layOut(final View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Lays the view out again with its current bounds. Idling before and after runs the posted
        // work that the scroll and the layout queue.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void draw(final View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drags the view left by distance in slow moves, then lets go; drawn every 5 ms as on a screen.
     */
    private static void drag(final View view, final float fromX, final float distance) {
        // Each move is drawn at once, as a screen would draw it. From 250 by 100 this moves to
        // 240, 230, ... 150, ten moves, and lets go at 150.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        final float y = view.getHeight() / 2f;
        final long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
        float x = fromX;
        for (; x > fromX - distance; x -= 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - 10, y, 0));
            view.draw(canvas);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // 200 frames of 5 ms, one second of fake time, each drawn, let any fling or snap animation
        // run to its end.
        for (int frame = 0; frame < 200; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            view.draw(canvas);
        }
    }

    /**
     * Returns the first Tooltip.TooltipView among the decor view's direct children, or null if
     * there is none.
     */
    private static Tooltip.TooltipView findTip(final FragmentActivity activity) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof Tooltip.TooltipView) {
                return (Tooltip.TooltipView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The rules on a whole day of hours from 11:00 (midnight is the 14th hour): an ad before the
     * first midnight from the 8th hour on and one after the last hour, the second counting the
     * first; no midnight from there, only the last; no ads in a list of 6 hours; the positions are
     * kept while the list keeps its size and first hour.
     */
    @Test
    public void adSlotsGoBeforeTheNewDayAndAfterTheLastHour() throws Exception {
        manager.doRefresh(new NetworkStatus(RuntimeEnvironment.getApplication()));
        await(() -> manager.getHourlyWeatherFacade(ATLANTA) != null);
        final List<HourlyWeather> day = manager.getHourlyWeatherFacade(ATLANTA).hourlyWeatherList;
        final HourlyFragment fragment = HourlyFragment.createInstance();
        // The adapter is set before the inner HourlyAdRule is made. The rule reads the fragment's
        // adapter on each call, which is why each setData below changes its result.
        fragment.adapter = new HourlyRecyclerAdapter();
        final HourlyFragment.HourlyAdRule rule = fragment.new HourlyAdRule();

        fragment.adapter.setData(day, ATLANTA);
        final Map<Integer, String> positions = rule.getAdPositions();
        // 24 hours from 11:00: midnight at index 13 gets an ad, and the last hour, moved to
        // position 24 by that ad, is followed by one at 25.
        assertEquals(ImmutableMap.of(13, "alps", 25, "alps"), positions);
        // With the data unchanged, the rule returns the same map object rather than building a new
        // one.
        assertSame(positions, rule.getAdPositions());
        fragment.adapter.setData(day.subList(0, 13), ATLANTA);
        // The first 13 hours stop before midnight, so only the slot after the last hour is left,
        // at 13.
        assertEquals(ImmutableMap.of(13, "alps"), rule.getAdPositions());
        fragment.adapter.setData(day.subList(8, 24), ATLANTA);
        // 16 hours from 19:00 have midnight at index 5, before the 8th hour, so only the ad after
        // the last hour is left, at 16.
        assertEquals(ImmutableMap.of(16, "alps"), rule.getAdPositions());
        fragment.adapter.setData(day.subList(0, 6), ATLANTA);
        // A list of 6 hours gets no ad slots.
        assertEquals(ImmutableMap.of(), rule.getAdPositions());
    }
}
