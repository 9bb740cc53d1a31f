/*
 * Drives the widget configuration screen through Robolectric, end to end, against the local turbo
 * server's data. It first checks that the current-conditions widget provider's metadata names this
 * screen as its configure activity. It then configures one widget with a saved location and a
 * transparency, runs the refresh job that configuration scheduled, and polls until the widget view
 * shows the served temperature. A second widget is configured for follow-me through the permission
 * callback. Widget ids live in fields so tearDown can undo the location singletons' state even
 * when the test stops early.
 */
package com.weather.alps.widget.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.app.AppTesting;
import com.weather.alps.widget.currentconditions.CurrentConditionsWidgetProvider;
import com.weather.dal2.DalTesting;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.locations.WidgetLocations;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The configuration screen of a new widget, on the manifest's application and the local server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationLocationActivityTest {

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Kept as fields, not locals, so tearDown can remove these widgets' locations even if an
     * assertion fails first.
     */
    private int fixedId;
    private int followMeId;

    @After
    public void tearDown() {
        // The location singletons outlive a single test, so each kind of state the test adds is
        // taken back here; @After runs whether or not the test passed.
        WidgetLocations.getInstance().removeLocation(fixedId);
        WidgetLocations.getInstance().removeLocation(followMeId);
        FollowMe.getInstance().onLbsFailure();
        FixedLocations.getInstance().removeLocation(ATLANTA);
        AppTesting.endProcess();
    }

    /**
     * Launches the screen the way a launcher does, with the configure action and the widget id as
     * an extra; setup() carries the activity through creation and resume so its views exist.
     */
    private Activity configure(final int appWidgetId) {
        return Robolectric.buildActivity(WidgetConfigurationLocationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
    }

    /**
     * Checks the configure contract: the screen has finished itself with RESULT_OK and returned
     * the same widget id in its result intent.
     */
    private static void assertConfigured(final Activity screen, final int appWidgetId) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(appWidgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void addedWidgetGetsTheLocationAndTransparencyPickedThenItsData() throws Exception {
        // the widget's provider names this screen as its configuration
        final int xml = context.getPackageManager().getReceiverInfo(new ComponentName(context, CurrentConditionsWidgetProvider.class),
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        final XmlResourceParser provider = context.getResources().getXml(xml);
        // Skips the document start so the attribute is read from the root element of the
        // provider's XML.
        while (provider.getEventType() != XmlResourceParser.START_TAG) {
            provider.next();
        }
        // The configure attribute is looked up by the Android namespace URI, not by its prefix.
        assertEquals(WidgetConfigurationLocationActivity.class.getName(), provider.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));

        final HttpServer server = DalTesting.startTurboServer();
        try {
            // The expected temperature text below is asserted under metric units.
            DataUnits.setCurrentUnitType(UnitType.METRIC);
            // Atlanta must be a saved location to appear as a row in the screen's list.
            FixedLocations.getInstance().addLocation(ATLANTA);
            fixedId = widgets.createWidget(CurrentConditionsWidgetProvider.class, R.layout.widget_layout_empty);

            // a saved location, half transparent
            final Activity screen = configure(fixedId);
            ((SeekBar) screen.findViewById(R.id.widget_transparency)).setProgress(50);
            final RecyclerView list = screen.findViewById(R.id.location_list);
            // The list binds rows only during a layout pass; measuring and laying it out at
            // exactly 1000 by 1000 pixels creates as many rows as fit, so the loop can find
            // Atlanta.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1000);
            for (int i = 0; i < list.getChildCount(); i++) {
                final TextView row = list.getChildAt(i).findViewById(R.id.location_radio);
                // contentEquals compares the String with the view's CharSequence text. Clicking
                // the matching radio picks the location, and the checks that follow show it also
                // finishes the screen.
                if (ATLANTA.getDisplayName().contentEquals(row.getText())) {
                    row.performClick();
                }
            }
            assertConfigured(screen, fixedId);
            assertEquals(ATLANTA, WidgetLocations.getInstance().getLocation(fixedId));
            // A seek bar progress of 50 is expected to be stored as alpha 128, about half of 255.
            assertEquals(128, WidgetSettings.load(context, fixedId).getBackgroundAlpha());

            // the refresh it asked for brings the location's data to the widget
            final int job = JobManager.instance().getAllJobRequestsForTag("widget_refresh_weather_job_tag").iterator().next().getJobId();
            // Runs the refresh job directly through the job library's common proxy, with the
            // platform job service as its context, instead of waiting for a scheduler to fire it.
            final JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("test"), job);
            common.executeJobRequest(common.getPendingRequest(true, true), null);
            // Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time
            // so posted work runs, until the widget view contains the temperature text.
            for (int i = 0; i < 1000 && widgets.getViewFor(fixedId).findViewById(R.id.widget_temperature_text) == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            final View widget = widgets.getViewFor(fixedId);
            assertEquals("21°", ((TextView) widget.findViewById(R.id.widget_temperature_text)).getText().toString());
            // The alpha picked on the screen reaches the widget's background image.
            assertEquals(128, ((ImageView) widget.findViewById(R.id.widget_background)).getImageAlpha());
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server bound.
            server.stop(0);
        }

        // follow-me, once the location permission is granted
        followMeId = widgets.createWidget(CurrentConditionsWidgetProvider.class, R.layout.widget_layout_empty);
        final Activity followMe = configure(followMeId);
        followMe.findViewById(R.id.use_current_location_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No system dialog answers in the test, so after granting the permission the test calls
        // the screen's result callback itself, with request code 2 and a granted result.
        followMe.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertConfigured(followMe, followMeId);
        assertTrue(WidgetLocations.getInstance().isFollowMeWidget(followMeId));
    }
}
