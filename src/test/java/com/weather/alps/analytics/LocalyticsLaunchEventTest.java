/*
 * Checks the attributes the launch beacon hands to Localytics for each kind of launching intent.
 * beacon builds the event from the app's resources and the intent, posts it through the handler
 * singleton, then reads back the newest tagged event and checks its name. Each assertion therefore
 * sees the attributes of the event just posted. Work scheduled during the test goes to the job
 * scheduler shadow, and after the test the app start's bus subscribers are removed.
 */
package com.weather.alps.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.localytics.android.Localytics;
import com.weather.alps.app.AppTesting;
import com.weather.alps.app.WorkKeepingJobScheduler;
import com.weather.alps.push.AlertResponseField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkKeepingJobScheduler.class)
public class LocalyticsLaunchEventTest {

    @After
    public void endProcess() {
        // Removes what this test's app start registered on the shared bus, so the next test's
        // start can register them afresh.
        AppTesting.endProcess();
    }

    /** Posts the launch beacon for the intent and returns the attributes Localytics was given. */
    private static Map<String, String> beacon(final Intent intent) {
        new LocalyticsLaunchEvent(RuntimeEnvironment.getApplication().getResources(), intent)
                .postTo(LocalyticsHandler.getInstance());
        final List<Localytics.TaggedEvent> events = Localytics.getTaggedEvents();
        // The list holds every event tagged so far, and the newest is last.
        final Localytics.TaggedEvent tagged = events.get(events.size() - 1);
        assertEquals(LocalyticsEvent.LAUNCH_SOURCE.getName(), tagged.getName());
        return tagged.getAttributes();
    }

    /**
     * The launch source from the intent: launcher icon without extras, the widget type, the alert
     * product (with its from-mesh flag), the VIEW link's par or the deep link URL; an unknown
     * widget or product and a PICK set none.
     */
    @Test
    public void launchSourceFollowsTheIntent() {
        final String frontPage = LocalyticsTags.ScreenName.FRONT_PAGE.getName();
        // A null intent counts as a launch from the launcher icon.
        Map<String, String> tags = beacon(null);
        assertEquals("launcher icon", tags.get("launch source"));
        assertEquals(frontPage, tags.get("first screen viewed"));

        // Widget value 3 gives "widget 4x1"; value 9 matches no widget, so no launch source is
        // set.
        tags = beacon(new Intent().putExtra("LAUNCHED_FROM_WIDGET", 3));
        assertEquals("widget 4x1", tags.get("launch source"));
        assertEquals(frontPage, tags.get("first screen viewed"));
        assertNull(beacon(new Intent().putExtra("LAUNCHED_FROM_WIDGET", 9)).get("launch source"));

        // Product heavyRain maps to "heavy rain alert", and FROM_MESH true reads yes.
        tags = beacon(new Intent().putExtra(AlertResponseField.PRODUCT.getName(), "heavyRain")
                .putExtra(AlertResponseField.FROM_MESH.getName(), true));
        assertEquals("heavy rain alert", tags.get("launch source"));
        assertEquals("yes", tags.get("alert came from mesh"));
        // An unknown product sets no source, and without FROM_MESH the flag reads no.
        tags = beacon(new Intent().putExtra(AlertResponseField.PRODUCT.getName(), "tsunami"));
        assertNull(tags.get("launch source"));
        assertEquals("no", tags.get("alert came from mesh"));

        // A VIEW link whose par is Google_OneBox counts as one box.
        final Intent oneBox = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.test/a?par=Google_OneBox"));
        assertEquals("one box", beacon(oneBox.putExtra("com.weather.moduleId", "m")).get("launch source"));
        final Uri link = Uri.parse("https://x.test/today");
        // Any other VIEW link is a deep link that carries its URL, and module id m shows as ":m"
        // for the first screen viewed.
        tags = beacon(new Intent(Intent.ACTION_VIEW, link).putExtra("com.weather.moduleId", "m"));
        assertEquals("deep link", tags.get("launch source"));
        assertEquals(link.toString(), tags.get("deeplink URL"));
        assertEquals(":m", tags.get("first screen viewed"));

        // A PICK intent sets no launch source, even with an extra present.
        assertNull(beacon(new Intent(Intent.ACTION_PICK).putExtra("x", 1)).get("launch source"));
    }
}
