/*
 * Drives the no-location screen under Robolectric against a local HTTP server that serves stub
 * data from a folder. setUp starts that server on a free port, points the data layer's base and
 * turbo URLs at it, loads the default app config on a direct executor, and registers the test on
 * the data bus so posted TurboSunSets collect in a list. Each test then clicks through the
 * activity, runs the main looper with idle or await, and checks the activity result, the current
 * location or the intents started. tearDown unregisters the test, ends the process state, clears
 * follow-me alerts and saved locations, and stops the server.
 */
package com.weather.alps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.settings.SettingsActivity;
import com.weather.alps.settings.SettingsSubsection;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.config.DalConfig;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.locations.FixedLocations;
import com.weather.util.enums.AlertType;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.prefs.TwcPrefs;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.support.design.widget.NavigationView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class NoLocationActivityTest {

    /**
     * Location handed to follow-me in the find-me test; afterwards it is compared by equals with
     * the location manager's current location.
     */
    private static final SavedLocation HERE = new SavedLocation(40.71, -74.01, "New York", "NY", null, null, null, null, null);
    private HttpServer server;
    /**
     * Collects every TurboSunSets posted while the test is registered; the unit-switch test waits
     * on its size and then on its last element.
     */
    private final List<TurboSunSets> data = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so the URL below reads the real port back
        // from the server's address.
        server = LocalServer.start(0, new File("stubs/server/data"));
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Both URLs target the local server, and the turbo URL is the base URL plus v2/turbo/, so
        // data requests go only to the stubs.
        final DalConfig config = new DalConfig.Parser().parse("{\"daliteUrl\":\"" + url + "\",\"turboUrl\":\"" + url + "v2/turbo/\"}");
        // The provider lambda returns this same parsed config on every call.
        DalConfigManager.INSTANCE.setDalConfigProvider(() -> config);
        DalConfigManager.INSTANCE.setDaliteWrapper(FlagshipApplication.getInstance().getDaliteWrapper());
        // Choosing the default config source before updateConfig, which runs on a direct executor,
        // makes the app config finish loading inside setUp.
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        // Registering is what lets onData receive posts; tearDown unregisters it so this instance
        // gets no posts after its test.
        DataAccessLayer.BUS.register(this);
    }

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(this);
        AppTesting.endProcess();
        // the places found here stay in the saved list and follow-me, which outlive the test
        FollowMe.getInstance().disableAlert(AlertType.TEMPERATURE);
        for (final SavedLocation location : FixedLocations.getInstance().viewLocations()) {
            FixedLocations.getInstance().removeLocation(location);
        }
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Subscribe
    public void onData(final TurboSunSets turboSunSets) {
        data.add(turboSunSets);
    }

    private static void idle() {
        // Advances the main looper's clock by one second and runs every task due by then,
        // including delayed posts of up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, sleeping 10 ms and idling the looper for one second each round,
        // which gives background work about 5 s of real time; the assert below fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static TextView find(final View view, final String text) {
        // Depth-first search for the first shown TextView whose text equals the string exactly;
        // contentEquals compares character content, so styled text matches its plain form. Returns
        // null when nothing matches, including when the only match is hidden.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(final View root, final String text) {
        View view = find(root, text);
        // Climbs from the matched text to the view whose parent is the RecyclerView, the whole
        // list row, so the click goes to the item view rather than its inner text; stays null when
        // the text is not found.
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void findMeReturnsTheFollowMeLocation() {
        // Grants fine location before the activity is built, so the find-me button runs with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start, resume and becoming visible.
        final ActivityController<NoLocationActivity> controller = Robolectric.buildActivity(NoLocationActivity.class).setup();
        final NoLocationActivity activity = controller.get();
        activity.findViewById(R.id.no_location_find_me_btn).performClick();
        idle();
        // LBS fails once: back to the choice
        FollowMe.getInstance().onLbsFailure();
        idle();
        // After the failure the choice layout is visible again and the failure message is on
        // screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nolinflate).getVisibility());
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.follow_me_activation_failure)));

        // The second try succeeds: a follow-me location arriving while the screen waits makes it
        // finish with RESULT_OK, that location current and follow-me as the current mode.
        activity.findViewById(R.id.no_location_find_me_btn).performClick();
        FollowMe.getInstance().setLocation(HERE);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(HERE, LocationManager.getInstance().getCurrentLocation());
        assertTrue(LocationManager.getInstance().isFollowMeAsCurrent());
    }

    @Test
    public void aSearchedPlaceIsReturned() throws Exception {
        final NoLocationActivity activity = Robolectric.buildActivity(NoLocationActivity.class).setup().get();
        // Clicking the location view and idling brings up the search box the next line types into.
        activity.findViewById(R.id.location).performClick();
        idle();
        // The partial query goes to the stub server; the await gives the request time to return
        // and the list time to draw the London row.
        activity.<android.widget.EditText>findViewById(R.id.weather_search_edittext).setText("lond");
        await(() -> find(activity.getWindow().getDecorView(), "London, England, United Kingdom") != null);
        // Clicks the whole row found by row, not the inner TextView.
        row(activity.getWindow().getDecorView(), "London, England, United Kingdom").performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen item travels in the result intent under this extra key; its location must
        // also have become the current location.
        final LocationSearchItem item = shadowOf(activity).getResultIntent().getParcelableExtra("com.weather.alps.app.NavigationActivity.INTENT_LOCATION_ITEM");
        assertEquals("51.51,-0.13", item.getLocation().getLatLong());
        assertEquals(item.getLocation(), LocationManager.getInstance().getCurrentLocation());
    }

    @Test
    public void drawerOpensSettingsAlertsAboutFeedbackTermsPrivacyAndSwitchesUnits() throws Exception {
        // Starting in metric makes the later click on the English header an actual change of
        // units.
        DataUnits.setCurrentUnitType(UnitType.METRIC);
        final NoLocationActivity activity = Robolectric.buildActivity(NoLocationActivity.class).setup().get();
        final NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // the device has a mail app and a browser
        final ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "other.app.Main";
        // Each intent is registered with exactly the action and data URI the drawer item is
        // expected to send, so the shadow package manager resolves it to the fake app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:feedback@weather.example")), app);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://weather.example/terms?locale=en-US")), app);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://weather.example/privacy?locale=en-US")), app);

        // The two arrays are parallel: the menu item at index i must open SettingsActivity with
        // sections[i] in its section extra.
        final int[] items = {R.id.action_settings, R.id.action_my_alerts, R.id.action_about};
        final SettingsSubsection[] sections = {SettingsSubsection.SETTINGS, SettingsSubsection.MY_ALERTS, SettingsSubsection.ABOUT};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            // getNextStartedActivity removes the intent it returns, so each step sees only the one
            // its own click started.
            final Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(sections[i], started.getSerializableExtra("section"));
        }
        // Feedback, terms and privacy each start an intent carrying exactly the URI registered
        // above.
        drawer.getMenu().performIdentifierAction(R.id.action_feedback, 0);
        assertEquals("mailto:feedback@weather.example", shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.action_terms_of_use, 0);
        assertEquals("https://weather.example/terms?locale=en-US", shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.action_privacy_policy, 0);
        assertEquals("https://weather.example/privacy?locale=en-US", shadowOf(activity).getNextStartedActivity().getDataString());

        // Setting a current location is what leads to TurboSunSets posts here; the first await
        // waits until one has arrived.
        LocationManager.getInstance().setCurrentLocation(new SavedLocation(33.75, -84.39, "Atlanta", "GA", null, null, null, null, null), "test");
        await(() -> !data.isEmpty());
        // The English header changes the unit type at once, and a later post then carries ENGLISH;
        // the await checks only the newest element.
        activity.findViewById(R.id.no_location_header_english).performClick();
        assertEquals(UnitType.ENGLISH, DataUnits.getCurrentUnitType());
        await(() -> data.get(data.size() - 1).getUnitType() == UnitType.ENGLISH);
    }
}
