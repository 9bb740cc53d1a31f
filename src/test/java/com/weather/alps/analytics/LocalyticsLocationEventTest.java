/*
 * Checks that a location event posted to the Localytics handler carries the search kinds set on
 * it. It also carries the recent and favorite counts and the previous screen as they stand at
 * posting. The recent and fixed lists are emptied first, so the counts come only from what the
 * test adds. The event is built before the places are added, so the counts of 2 and 1 show they
 * are read when the event is posted.
 */
package com.weather.alps.analytics;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.localytics.android.Localytics;
import com.weather.alps.analytics.LocalyticsTags.ScreenName;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.RecentLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TestTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class LocalyticsLocationEventTest {

    private static SavedLocation place(final double lat) {
        // The name and latitude come from lat, so places 1, 2 and 3 differ; the remaining fields
        // are null.
        return new SavedLocation(lat, 1, "City" + lat, null, null, null, null, null, null);
    }

    /**
     * The search kinds set add up (FOLLOW_ME sets none); the counts and the previous screen are
     * the ones current when the event is posted, and the event reaches Localytics under its name.
     */
    @Test
    public void postedEventCarriesSearchKindsCountsAndPreviousScreen() {
        RecentLocations.getInstance().clear();
        // Every saved location is removed, so the favorite count starts at zero.
        for (final SavedLocation location : FixedLocations.getInstance().viewLocations()) {
            FixedLocations.getInstance().removeLocation(location);
        }
        final LocalyticsLocationEvent event = new LocalyticsLocationEvent();
        event.setSearchByAttributes(LocalyticsLocationEvent.SearchBy.RECENT);
        event.setSearchByAttributes(LocalyticsLocationEvent.SearchBy.AUTO_SUGGEST);
        // FOLLOW_ME is set too but adds no attribute; favorite searches stay no because that kind
        // is never set.
        event.setSearchByAttributes(LocalyticsLocationEvent.SearchBy.FOLLOW_ME);

        RecentLocations.getInstance().addRecentLocation(place(1));
        RecentLocations.getInstance().addRecentLocation(place(2));
        FixedLocations.getInstance().addLocation(place(3));
        // The screen tagged last is reported as the previous screen: HOURLY_DETAILS reads "hourly
        // details".
        LocalyticsHandler.getInstance().tagScreen(ScreenName.HOURLY_DETAILS);
        event.postTo(LocalyticsHandler.getInstance());

        final List<Localytics.TaggedEvent> events = Localytics.getTaggedEvents();
        final Localytics.TaggedEvent tagged = events.get(events.size() - 1);
        assertEquals("Location", tagged.getName());
        // ImmutableMap equals any map with the same entries, so order does not matter but any
        // extra attribute would fail the check.
        assertEquals(ImmutableMap.builder()
                .put("recent search count", "2")
                .put("favorite list count", "1")
                .put("search by recent searches", "yes")
                .put("search by favorite searches", "no")
                .put("search by autosuggest searches", "yes")
                .put("previous screen", "hourly details")
                .build(), tagged.getAttributes());
    }
}
