/*
 * Exercises the location manager together with the shared favorites, recents and follow-me
 * singletons. The tests cover switching the current location between the device's follow-me
 * position and a chosen place, keeping favorites in order and recents capped, and taking a
 * location from view links. Before each test the manager and this test are registered on the
 * data-access bus, and favorites and recents are emptied so that earlier tests leave nothing
 * behind. Current-location changes posted on the bus are collected so a test can check the latest
 * one.
 */
package com.weather.alps.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.squareup.otto.Subscribe;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.RecentLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TestTwcApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class LocationManagerTest {

    private final LocationManager locationManager = LocationManager.getInstance();
    /**
     * Each CurrentLocationChange delivered while this test is registered, in arrival order.
     */
    private final List<SavedLocation> posted = new ArrayList<>();

    @Before
    public void setUp() {
        // Otto delivers events only to registered objects, so both the manager and this test's
        // subscriber must be registered before any location changes.
        DataAccessLayer.BUS.register(locationManager);
        DataAccessLayer.BUS.register(this);
        RecentLocations.getInstance().clear();
        // Removes the favorites left by earlier tests, since FixedLocations is a singleton that
        // outlives each test.
        for (final SavedLocation favorite : FixedLocations.getInstance().viewLocations()) {
            FixedLocations.getInstance().removeLocation(favorite);
        }
    }

    @After
    public void tearDown() {
        DataAccessLayer.BUS.unregister(locationManager);
        DataAccessLayer.BUS.unregister(this);
    }

    @Subscribe
    public void onCurrentLocationChange(final CurrentLocationChange change) {
        posted.add(change.getLocation());
    }

    /**
     * Places differ only by latitude; place(3), for example, is at 13, 20. The tests compare
     * freshly built places with assertEquals, so they rely on two places built from the same index
     * being equal.
     */
    private static SavedLocation place(final int i) {
        return new SavedLocation(10 + i, 20, "Place " + i, null, null, null, null, null, null);
    }

    @Test
    public void followMeLocationBecomesCurrentWhenFound() {
        locationManager.setCurrentLocation(place(0), "test");

        // what a granted location permission starts: LBS on, follow-me made current
        FollowMe.getInstance().activateLbs(-1);
        locationManager.setFollowMeAsCurrent("test");
        // LBS finds the device
        FollowMe.getInstance().setLocation(place(1));

        assertEquals(place(1), locationManager.getCurrentLocation());
        assertTrue(locationManager.isFollowMeAsCurrent());
        // Checks the latest posted change, because earlier changes in this test may also have been
        // posted.
        assertEquals(place(1), posted.get(posted.size() - 1));
        // a chosen location stops the following
        locationManager.setCurrentLocation(place(2), "test");
        // Once a place has been chosen, a new follow-me fix must not move the current location.
        FollowMe.getInstance().setLocation(place(3));
        assertEquals(place(2), locationManager.getCurrentLocation());
        assertFalse(locationManager.isFollowMeAsCurrent());
    }

    @Test
    public void favoritesAndRecentsKeepTheirOrderAndLimits() {
        final FixedLocations favorites = FixedLocations.getInstance();
        favorites.addLocation(place(0));
        favorites.addLocation(place(1));
        favorites.addLocation(place(2));
        // Moving index 2 to index 0 turns the order 0, 1, 2 into 2, 0, 1.
        favorites.moveWithinList(2, 0);
        assertEquals(Arrays.asList(place(2), place(0), place(1)), favorites.viewLocations());

        // unfavouriting makes it the newest recent
        locationManager.removeLocation(place(0));
        assertEquals(Arrays.asList(place(2), place(1)), favorites.viewLocations());
        assertEquals(place(0), RecentLocations.getInstance().getRecentLocations().get(0));

        // Adds places 3 to 13, eleven on top of place 0, so twelve are offered. Only the newest
        // ten are kept, with place 13 first.
        for (int i = 3; i < 14; i++) {
            RecentLocations.getInstance().addRecentLocation(place(i));
        }
        assertEquals(10, RecentLocations.getInstance().getRecentLocations().size());
        assertEquals(place(13), RecentLocations.getInstance().getRecentLocations().get(0));

        // Returns the number converted, here the two remaining favorites. They then stand before
        // place 13 at the front of recents, in their favorites order.
        assertEquals(2, locationManager.convertAllFixedLocationsToRecents());
        assertTrue(favorites.viewLocations().isEmpty());
        assertEquals(Arrays.asList(place(2), place(1), place(13)), RecentLocations.getInstance().getRecentLocations().subList(0, 3));
    }

    @Test
    public void viewLinksNameTheLocationToShow() {
        // The link's path carries latitude,longitude after /l/, and the query parameter is ignored
        // for the location.
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://weather.example/today/l/33.75,-84.39?par=google_onebox"));
        LocationUtils.addLocationFromUri(LocationUtils.getViewIntentUri(view));
        assertEquals("33.75,-84.39", locationManager.getCurrentLocation().getLatLong());
        assertEquals(locationManager.getCurrentLocation(), RecentLocations.getInstance().getRecentLocations().get(0));

        // Latitude 95 is beyond 90, so the location is not taken and the current location stays as
        // it was.
        LocationUtils.addLocationFromUri(Uri.parse("geo:95.0,10.0"));
        assertEquals("33.75,-84.39", locationManager.getCurrentLocation().getLatLong());
        // Only a view intent yields a URI; a main intent gives null.
        assertEquals(null, LocationUtils.getViewIntentUri(new Intent(Intent.ACTION_MAIN)));
    }
}
