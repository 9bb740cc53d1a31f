/*
 * Checks that DailyFragment shows Atlanta's forecast when the data was fetched before the fragment
 * existed. Setup happens inside the test: it starts the local server, loads the default config,
 * registers a WeatherDataManager and fetches, then adds createInstance(4) to a bare
 * FragmentActivity. It then checks the day rows with their one ad slot, the highs-and-lows graph
 * with its labels, and that the graph's tooltip shows on selection and not after it has been seen.
 * tearDown unregisters the manager and stops the server.
 */
package com.weather.alps.front.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.facade.WxIcons;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import it.sephiroth.android.library.tooltip.Tooltip;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class DailyFragmentTest {

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    private HttpServer server;
    private WeatherDataManager manager;

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(manager);
        server.stop(0);
    }

    /**
     * Served Atlanta (5 days), come before the tab, in a tab of 4: a row for each of the 4 days, the "daily" ad slot before
     * the 4th; the graph of their highs and lows; the graph's tip on selection, not again once seen.
     */
    @Test
    public void tabListsAndPlotsTheForecastDaysWithItsTipOnce() throws Exception {
        server = DalTesting.startTurboServer();
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        LocationManager.getInstance().setCurrentLocation(ATLANTA, "test");
        manager = new WeatherDataManager(RuntimeEnvironment.getApplication(), LocationManager.getInstance(),
                new WeatherDataStore(RuntimeEnvironment.getApplication()), DataAccessLayer.BUS, WeatherRequestManager.getInstance(), MapFetcher.getInstance());
        // The manager must be registered on the bus before doRefresh so that it receives the
        // fetched data.
        manager.register();

        // the data comes before the tab is made (as when the tab is two pages away): it is shown at once
        manager.doRefresh(new NetworkStatus(RuntimeEnvironment.getApplication()));
        // Polls up to 1000 times, 10 ms apart, running due main-looper tasks each round, until the
        // manager holds Atlanta's daily facade.
        for (int i = 0; i < 1000 && manager.getDailyWeatherFacade(ATLANTA) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final DailyFragment fragment = DailyFragment.createInstance(4);
        // commitNow adds the fragment at once, so its view exists when the next lines run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
        // Running the main looper lets the fragment bind the data that is already there to its
        // list and graph.
        shadowOf(Looper.getMainLooper()).idle();
        final View root = fragment.getView();
        final RecyclerView list = root.findViewById(R.id.tab_list);

        final PublisherAdRecyclerViewAdapter rows = (PublisherAdRecyclerViewAdapter) list.getAdapter();
        // The adapter puts the ad rule's single slot at position 3, before the 4th day.
        assertEquals(ImmutableMap.of(3, "alps"), rows.getAdPositions());
        // Four day rows plus one ad give 5 items. Days sit at positions 0, 1, 2 and 4, so position
        // 1 is Sunday and position 4 is Tuesday.
        assertEquals(5, rows.getItemCount());
        // The list is laid out at a fixed 400 by 2000 size so that all five positions have views
        // for findViewByPosition.
        list.layout(0, 0, 400, 2000);
        final View sunday = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Sunday", text(sunday, R.id.daily_title));
        // The values are in Celsius because units were set to metric above.
        assertEquals("24°", text(sunday, R.id.daily_high));
        assertEquals("14°", text(sunday, R.id.daily_low));
        assertEquals("60%", text(sunday, R.id.daily_precipitation));
        assertEquals(WxIcons.getDrawableId(4), icon(sunday, R.id.daily_day_icon));
        // The night icon is read from the fetched facade instead of being a fixed code, so the
        // check follows the server's data.
        assertEquals(WxIcons.getDrawableId(manager.getDailyWeatherFacade(ATLANTA).dailyWeatherList.get(1).getNightIcon()),
                icon(sunday, R.id.daily_night_icon));
        assertEquals(R.id.ad_container, list.getLayoutManager().findViewByPosition(3).getId());
        assertEquals("Tuesday", text(list.getLayoutManager().findViewByPosition(4), R.id.daily_title));

        // the graph: the highs and lows, drawn (with the daily curve), a label with its icon for each
        final XYPlot plot = root.findViewById(R.id.plot);
        // Series 1 holds the points. They alternate high then low for each of the 4 days, 23/13,
        // 24/14, 25/15, 23/13, so points 2 and 3 are Sunday's 24° and 14°, which match the row
        // above.
        final XYSeries highsAndLows = plot.getRegistry().getSeriesList().get(1);
        assertEquals(8, highsAndLows.size());
        final int[] temperatures = {23, 13, 24, 14, 25, 15, 23, 13};
        for (int i = 0; i < temperatures.length; i++) {
            assertEquals(temperatures[i], highsAndLows.getY(i).intValue());
        }
        // Drawing into a bitmap runs the plot's draw path, and idling afterwards lets the overlay
        // labels be added: one per point, 8 in all.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup labels = root.findViewById(R.id.plot_overlay_layout);
        assertEquals(8, labels.getChildCount());
        final SimpleDateFormat day = new SimpleDateFormat("EEE", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // Label child 2 is Sunday's high point. Its text is the three-letter weekday in New York
        // time, upper-cased.
        assertEquals(day.format(manager.getDailyWeatherFacade(ATLANTA).dailyWeatherList.get(1).getForecastDate()).toUpperCase(Locale.US),
                text(labels.getChildAt(2), R.id.text));
        assertEquals(WxIcons.getDrawableId(4), icon(labels.getChildAt(2), R.id.icon));

        fragment.selected();
        final Tooltip.TooltipView tip = findTip(activity);
        assertNotNull(tip);
        // Two seconds pass on the fake clock before the tap at (10, 10), which closes the tip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tip.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findTip(activity));
        fragment.deSelected();
        // Deselecting and selecting again shows no tip, because this tip has already been seen.
        fragment.selected();
        assertNull(findTip(activity));
    }

    private static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(final View view, final int id) {
        // The shadow reports the resource id the drawable was loaded from. That id is compared
        // with WxIcons.getDrawableId for the weather code.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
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
}
