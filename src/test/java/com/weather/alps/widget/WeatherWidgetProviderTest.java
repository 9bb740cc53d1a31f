/*
 * Builds widgets of several providers through the app's weather data manager, against a local
 * turbo server, with metric units and Atlanta as a favourite. atlantaWidget creates a widget from
 * an empty layout, maps it to Atlanta, forces a widget refresh, and polls with await until the
 * provider has drawn its location view. The PartialUpdates shadow applies partial updates to the
 * view already shown, which the refresh spinner checks rely on. runJob executes a pending
 * JobManager request on the platform's job path. tearDown removes the widget mappings and Atlanta,
 * then ends the app state and stops the server.
 */
package com.weather.alps.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.app.AppTesting;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.app.SplashScreenActivity;
import com.weather.alps.front.FrontPageActivity;
import com.weather.alps.widget.clock.ClockWidgetProvider;
import com.weather.alps.widget.currentconditions.CurrentConditionsWidgetProvider;
import com.weather.alps.widget.forecastgraph.WeatherForecastGraphWidgetProvider;
import com.weather.dal2.DalTesting;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.locations.WidgetLocations;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;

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
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The widgets as the app draws them (the manifest's application and its data manager), on the local
 * server's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetProviderTest.PartialUpdates.class)
public class WeatherWidgetProviderTest {

    /**
     * Robolectric's widget manager, with the partial update it lacks: the changes applied to the
     * widget shown.
     */
    @Implements(AppWidgetManager.class)
    public static final class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(final int appWidgetId, final RemoteViews views) {
            // reapply runs the RemoteViews' changes on the existing view for that id instead of
            // inflating a new one, so visibility changes appear in the view a test holds.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app widget manager, used to create widgets and get the views they show.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private HttpServer server;
    /**
     * Ids of the widgets created, so tearDown can remove each one's location mapping.
     */
    private final List<Integer> ids = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = DalTesting.startTurboServer();
        // Metric units, so the stub's temperature reads as 21°.
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        FixedLocations.getInstance().addLocation(ATLANTA);
    }

    @After
    public void tearDown() {
        for (final int id : ids) {
            WidgetLocations.getInstance().removeLocation(id);
        }
        FixedLocations.getInstance().removeLocation(ATLANTA);
        AppTesting.endProcess();
        server.stop(0);
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 s), draining the main looper each time so
        // posted updates run; the final assert fails on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A widget of the provider showing Atlanta, drawn once the data manager has fetched its data. */
    private int atlantaWidget(final Class<? extends WeatherWidgetProvider> provider, final int locationTextId) throws InterruptedException {
        // The empty layout has no location view, so that view appearing shows that the provider
        // has drawn the widget.
        final int id = widgets.createWidget(provider, R.layout.widget_layout_empty);
        ids.add(id);
        // The mapping must exist before the forced refresh, which draws each widget for its mapped
        // location.
        WidgetLocations.getInstance().addLocation(ATLANTA, id);
        FlagshipApplication.getInstance().getWeatherDataManager().doForcedWidgetRefresh(new NetworkStatus(context));
        await(() -> widgets.getViewFor(id).findViewById(locationTextId) != null);
        return id;
    }

    private static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the one pending job of the tag as the platform runs it. */
    private static void runJob(final String tag) {
        // Takes the first request for the tag; if none is scheduled, next() throws and the test
        // fails.
        final int id = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next().getJobId();
        final JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("test"), id);
        // Executes the pending request through JobProxy.Common with a PlatformJobService built by
        // Robolectric, without waiting for any scheduler.
        common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void currentConditionsWidgetShowsItsLocationsWeatherAndOpensTheFrontPageThere() throws Exception {
        final View widget = widgets.getViewFor(atlantaWidget(CurrentConditionsWidgetProvider.class, R.id.widget_location));

        assertEquals("Atlanta", text(widget, R.id.widget_location));
        assertEquals("21°", text(widget, R.id.widget_temperature_text));
        assertEquals("Partly Cloudy", text(widget, R.id.widget_condition_text));
        assertTrue(text(widget, R.id.widget_timestamp_text).startsWith("Updated "));
        final ImageView icon = widget.findViewById(R.id.weather_icon);
        // The icon must come from the partly cloudy day drawable, and the background must be a
        // bitmap.
        assertEquals(R.drawable.wx_partly_cloudy_day, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);

        widget.findViewById(R.id.weather_widget_root).performClick();
        final Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // The click starts the splash screen and marks the launch with the widget's type.
        assertEquals(WidgetType.FOUR_BY_ONE.getValue(), splash.getIntExtra("LAUNCHED_FROM_WIDGET", 0));
        final Intent frontPage = splash.getParcelableExtra("SplashScreenActivity.nextIntent");
        assertEquals(FrontPageActivity.class.getName(), frontPage.getComponent().getClassName());
        // The front page intent the splash screen passes on carries Atlanta's lat/long as its
        // location key.
        assertEquals(ATLANTA.getLatLong(), frontPage.getStringExtra("com.weather.alps.ui.LOCATION_KEY"));

        // the clock widget: the same conditions under the time
        final View clock = widgets.getViewFor(atlantaWidget(ClockWidgetProvider.class, R.id.widget_location));
        assertEquals("21°", text(clock, R.id.widget_temperature_text));
    }

    @Test
    public void forecastGraphWidgetDrawsTheDailyHighsAndLowsWithTheirDays() throws Exception {
        final View widget = widgets.getViewFor(atlantaWidget(WeatherForecastGraphWidgetProvider.class, R.id.graph_location_name));

        assertEquals("Atlanta", text(widget, R.id.graph_location_name));
        assertTrue(((ImageView) widget.findViewById(R.id.graph_image_view)).getDrawable() instanceof BitmapDrawable);
        // a column per day, today first: its name and chance of precipitation
        final LinearLayout labels = widget.findViewById(R.id.graph_labels);
        // One column per day, five in all; the day name is three characters long.
        assertEquals(5, labels.getChildCount());
        assertEquals("20%", text(labels.getChildAt(0), R.id.column_daily_precip));
        assertEquals("60%", text(labels.getChildAt(1), R.id.column_daily_precip));
        assertEquals(3, text(labels.getChildAt(0), R.id.column_precip_day).length());
    }

    @Test
    public void refreshShowsTheSpinnerUntilNewDataOrTheTimeout() throws Exception {
        final int id = atlantaWidget(CurrentConditionsWidgetProvider.class, R.id.widget_location);
        final View widget = widgets.getViewFor(id);

        // the spinner, until the refresh job's data is drawn
        widget.findViewById(R.id.widget_refresh_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the click, the button is hidden and the spinner is shown.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_refresh_button).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_refresh_in_progress).getVisibility());
        // Runs the refresh job; drawing its data brings the button back and hides the spinner.
        runJob("widget_refresh_weather_job_tag");
        await(() -> widget.findViewById(R.id.widget_refresh_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_refresh_in_progress).getVisibility());
        assertEquals("21°", text(widget, R.id.widget_temperature_text));

        // a widget whose location mapping was lost gets it back from the refresh intent; no data
        // within 5 s: the button comes back
        WidgetLocations.getInstance().removeLocation(id);
        widget.findViewById(R.id.widget_refresh_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ATLANTA, WidgetLocations.getInstance().getLocation(id));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_refresh_in_progress).getVisibility());
        final JobRequest timeout = JobManager.instance().getAllJobRequestsForTag("widget_refresh_weather_timeout_job_tag").iterator().next();
        assertTrue(timeout.isExact());
        // The timeout job is exact and starts at 5000 ms.
        assertEquals(5000, timeout.getStartMs());
        // Running the timeout with no new data brings the button back and hides the spinner.
        runJob("widget_refresh_weather_timeout_job_tag");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_refresh_button).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_refresh_in_progress).getVisibility());
    }
}
