/*
 * Exercises the location search view inside a plain AppCompat activity, against a local HTTP
 * server that serves stub data so place lookups never leave the machine. setUp points the data
 * layer at that server and grants location permission. It then seeds the shared singletons with a
 * follow-me place (New York), two favourites (Atlanta, London) and one recent (Paris), wires real
 * providers into the view, and records each selection together with its new-region flag. The
 * helpers find rows by their visible text, and await runs the main looper repeatedly until an
 * asynchronous search result appears.
 */
package com.weather.alps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.search.providers.impl.LocationFavoritesProvider;
import com.weather.alps.search.providers.impl.LocationFollowMeProvider;
import com.weather.alps.search.providers.impl.LocationSearchProvider;
import com.weather.alps.search.providers.impl.LocationWeatherInfoProvider;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.config.DalConfig;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.dalite.DaliteWrapper;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.RecentLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.TestTwcApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * The tall screen qualifier gives the list enough height for rows lower down to be laid out and
 * found by their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class, qualifiers = "w400dp-h1200dp")
public class LocationSearchViewTest {

    /**
     * The fixtures leave different fields empty, and row text drops the absent parts: Paris, with
     * no state, shows as "Paris", and HERE shows as "New York, NY".
     */
    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
    private static final SavedLocation LONDON = new SavedLocation(51.51, -0.13, "London", "ENG", "United Kingdom", "GB", null, null, "Europe/London");
    private static final SavedLocation HERE = new SavedLocation(40.71, -74.01, "New York", "NY", null, null, null, null, null);
    private static final SavedLocation PARIS = new SavedLocation(48.86, 2.35, "Paris", null, "France", "FR", null, null, "Europe/Paris");

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the selection listener; index i in this list and in selectedAsNewRegion belong to
     * the same selection.
     */
    private final List<LocationSearchItem> selected = new ArrayList<>();
    private final List<Boolean> selectedAsNewRegion = new ArrayList<>();
    private HttpServer server;
    private AppCompatActivity activity;
    private LocationSearchView searchView;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the config on the next line reads the real
        // port back from the server's address.
        server = LocalServer.start(0, new File("stubs/server/data"));
        final DalConfig config = new DalConfig.Parser().parse("{\"daliteUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\"}");
        // Replaces the data layer's config, so dalite requests from the search provider go to the
        // local stub server.
        DalConfigManager.INSTANCE.setDalConfigProvider(() -> config);
        // Granted so that the follow-me place can be offered as a row.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FollowMe.getInstance().setLocation(HERE);
        // Recents are cleared before favourites are reset, so Paris ends up as the only recent and
        // Atlanta, London as the only favourites, in that order.
        RecentLocations.getInstance().clear();
        for (final SavedLocation favorite : FixedLocations.getInstance().viewLocations()) {
            FixedLocations.getInstance().removeLocation(favorite);
        }
        FixedLocations.getInstance().addLocation(ATLANTA);
        FixedLocations.getInstance().addLocation(LONDON);
        RecentLocations.getInstance().addRecentLocation(PARIS);

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The view comes from the search layout set straight into a bare activity, not from the
        // app's own search screen.
        activity.setContentView(R.layout.location_search_view);
        searchView = activity.findViewById(R.id.location_search_view);
        final WeatherDataManager weatherDataManager = new WeatherDataManager(context, LocationManager.getInstance(), new WeatherDataStore(context),
                DataAccessLayer.BUS, WeatherRequestManager.getInstance(), MapFetcher.getInstance());
        final DaliteWrapper daliteWrapper = new DaliteWrapper(context, "key");
        DalConfigManager.INSTANCE.setDaliteWrapper(daliteWrapper);
        searchView.setProviders(new LocationSearchProvider(context, daliteWrapper), new LocationFavoritesProvider(),
                new LocationWeatherInfoProvider(context, weatherDataManager), new LocationFollowMeProvider(LocationManager.getInstance()), () -> { });
        // Records every pick; the searchBy argument is ignored.
        searchView.setOnSearchItemSelectedListener((item, searchBy, isNewRegion) -> {
            selected.add(item);
            selectedAsNewRegion.add(isNewRegion);
        });
        // Showing the view and then idling lets the providers fill the list before any test looks
        // for rows.
        searchView.show(false);
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void idle() {
        // Advances the main looper by one simulated second, running posted work and any delayed
        // work that falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Polls up to 1000 times with a real 10 ms sleep each time, about 10 s in all, and idles the
     * looper between polls so results handed to the main thread get applied. The final assert
     * fails the test if the condition never held.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * @return the list row showing that text, or null
     */
    private View row(final String text) {
        // Climbs from the matching text to the ancestor whose parent is a RecyclerView, which is
        // the whole row. If no text matches, find returns null, the loop never runs, and row
        // returns null.
        final TextView textView = find(searchView, text);
        View view = textView;
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static TextView find(final View view, final String text) {
        // Depth-first search that returns the first shown TextView whose text equals the string
        // exactly; views that are not shown are skipped even when their text matches.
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

    @Test
    public void showsSavedPlacesAndSelectsAPlaceFoundOnTheServer() throws Exception {
        // The follow-me place, both favourites and the recent are each listed as a row.
        assertNotNull(row("New York, NY"));
        assertNotNull(row("Atlanta, GA"));
        assertNotNull(row("London, ENG"));
        assertNotNull(row("Paris"));

        // a favourite is selected as it is: no new region
        row("Atlanta, GA").performClick();
        assertEquals(ATLANTA, selected.get(0).getLocation());
        // A favourite is reported with the new-region flag false.
        assertFalse(selectedAsNewRegion.get(0));

        searchView.show(false);
        idle();
        final EditText query = searchView.getSearchEditText();
        // Typing starts a lookup against the stub server; the row text for New Delhi comes from
        // the stub data.
        query.setText("delhi");
        await(() -> find(searchView, "New Delhi, Delhi, India") != null);
        row("New Delhi, Delhi, India").performClick();
        final SavedLocation delhi = selected.get(1).getLocation();
        // The coordinates come from the stub response, in the "lat,long" form that getLatLong
        // returns.
        assertEquals("28.61,77.21", delhi.getLatLong());
        // A place found by search is reported as a new region and added to the recents.
        assertTrue(selectedAsNewRegion.get(1));
        assertTrue(RecentLocations.getInstance().isRecent(delhi));
        // a new region: offered as a favourite
        idle();
        // The favourite prompt is searched for from the activity's decor view rather than from the
        // search view.
        final View prompt = activity.getWindow().getDecorView();
        assertNotNull(find(prompt, "Add New Delhi, Delhi, India to your favorites?"));
        // Accepting the prompt makes the selected place a favourite.
        find(prompt, context.getString(R.string.weather_search_favorite_prompt_button)).performClick();
        assertTrue(FixedLocations.getInstance().isFixedLocation(delhi));

        searchView.show(false);
        idle();
        // A query the stub data has no match for is expected to show the no-results text.
        query.setText("zzz");
        await(() -> find(searchView, context.getString(R.string.weather_search_no_search_results_found)) != null);
    }

    @Test
    public void reordersAndRemovesFavouritesAndClearsRecents() throws Exception {
        // drag Atlanta below London (the drag starts as a long press would start it)
        final View atlanta = row("Atlanta, GA");
        // row() returns the child of a RecyclerView, so its parent is the favourites list.
        final RecyclerView favorites = (RecyclerView) atlanta.getParent();
        final float x = atlanta.getWidth() / 2f;
        // The touch point is the centre of Atlanta's row in the list's coordinates.
        final float y = atlanta.getTop() + atlanta.getHeight() / 2f;
        // Every event uses the same down time, so together they form one gesture.
        final long down = SystemClock.uptimeMillis();
        favorites.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ((ItemTouchHelper) favorites.getItemDecorationAt(favorites.getItemDecorationCount() - 1)).startDrag(favorites.getChildViewHolder(atlanta));
        // the first move is taken from the row by the list, the second moves the row
        for (int i = 1; i <= 2; i++) {
            // Moves to 0.75 and then 1.5 row heights below the start; the second move takes
            // Atlanta's centre past London's row.
            favorites.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y + i * 0.75f * atlanta.getHeight(), 0));
        }
        // Releasing at the last move's position ends the drag, and the new order is expected in
        // the stored favourites as London then Atlanta.
        favorites.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y + 1.5f * atlanta.getHeight(), 0));
        idle();
        assertEquals(List.of(LONDON, ATLANTA), FixedLocations.getInstance().viewLocations());

        // London's star: no longer a favourite, a recent
        row("London, ENG").findViewById(R.id.favoriteIcon).performClick();
        // Unstarring removes London from the favourites and moves it into the recents.
        idle();
        assertEquals(List.of(ATLANTA), FixedLocations.getInstance().viewLocations());
        assertTrue(RecentLocations.getInstance().isRecent(LONDON));

        // The recents header's clear button opens a confirmation dialog, and only the positive
        // button clears the recents.
        row(context.getString(R.string.search_recents_title)).findViewById(R.id.clear_button).performClick();
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RecentLocations.getInstance().getRecentLocations().isEmpty());
        // Paris, a recent since setUp, must no longer be shown anywhere in the view.
        assertEquals(null, find(searchView, "Paris"));
    }
}
