/*
 * Tests two alert helpers. The text localiser rewrites an alert's text to name the nearest saved
 * place, with start and end times in the alert's own time zone. The duplicate checker records
 * alert keys with their time in shared preferences and forgets keys older than six hours. Both
 * tests use the application context, and the first relies on favorites in FixedLocations.
 */
package com.weather.alps.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.weather.alps.locations.LocationManager;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TestTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's alert helpers: the text localiser and the duplicate checker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class AlertUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void alertTextNamesTheNearestSavedPlaceInTheAlertsZone() {
        // Decatur at 33.77, -84.30 is about 9 km from the alert point at 33.75, -84.39. Marietta
        // is about 27 km away and Macon about 123 km, so Decatur is the nearest.
        FixedLocations.getInstance().addLocation(new SavedLocation(32.84, -83.63, null, null, null, null, null, "Macon", null));
        FixedLocations.getInstance().addLocation(new SavedLocation(33.95, -84.55, null, null, null, null, null, "Marietta", null));
        FixedLocations.getInstance().addLocation(new SavedLocation(33.77, -84.30, null, null, null, null, null, "Decatur", null));
        final JsonObject alert = new JsonObject();
        alert.addProperty("g8lat", 33.75f);
        alert.addProperty("g8lon", -84.39f);
        alert.addProperty("g8eventStartGmt", 1500000000L); // 02:40 UTC, 22:40 in New York
        alert.addProperty("g8eventEndGmt", 1500003600L);
        alert.addProperty("g8iana", "America/New_York");
        alert.addProperty("localizedText", "Tornado warning");

        AlertUtils.updateLocalizedText(context, alert, LocationManager.getInstance());
        final String text = alert.get("localizedText").getAsString();
        // 10:40 and 11:40 are 22:40 and 23:40 New York time on a 12-hour clock. The end is 3600 s,
        // one hour, after the start.
        assertTrue(text, text.startsWith("Decatur: from ") && text.contains("10:40") && text.contains("until ") && text.contains("11:40"));

        // no saved place within 100 km: the text stays
        alert.addProperty("g8lat", 40.71f);
        // New York at 40.71, -74.0 is several hundred kilometres from every saved place.
        alert.addProperty("g8lon", -74.0f);
        alert.addProperty("localizedText", "Tornado warning");
        AlertUtils.updateLocalizedText(context, alert, LocationManager.getInstance());
        assertEquals("Tornado warning", alert.get("localizedText").getAsString());
    }

    @Test
    public void duplicateCheckerKeepsKeysForSixHours() throws Exception {
        // Seeds a key dated seven hours ago, past the six-hour limit, in the preferences file the
        // checker reads.
        context.getSharedPreferences("ids", Context.MODE_PRIVATE).edit()
                .putLong("old", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(7)).commit();
        final DuplicateChecker checker = AllAlertDuplicateChecker.get(context);
        final long before = System.currentTimeMillis();
        checker.addKey(checker.getKeyForDuplicateCheck("alert-1"));
        final CountDownLatch pruned = new CountDownLatch(1);
        // Tasks on AsyncTask's serial executor run one after another in order, so by the time this
        // task counts down, any pruning queued earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(pruned::countDown);
        assertTrue(pruned.await(5, TimeUnit.SECONDS));

        // The recorded time was taken no earlier than the moment just before addKey.
        assertTrue(checker.getOriginalTime("alert-1") >= before);
        assertEquals(-1, checker.getOriginalTime("alert-2"));
        // -1 means no record: "alert-2" was never added, and "old" was dropped for being older
        // than six hours.
        assertEquals(-1, checker.getOriginalTime("old"));
    }
}
