package com.weather.alps.locations;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.RecentLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.geometry.LatLng;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locations given in links: a VIEW intent's URI names a point, either as a geo URI
 * ("geo:33.75,-84.39") or as the last path segment of a web link (".../l/33.75,-84.39?par=...").
 */
public final class LocationUtils {

    private static final Pattern LAT_LNG = Pattern.compile("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");

    private LocationUtils() {
    }

    /**
     * @return the URI of a VIEW intent, or null for any other intent
     */
    @Nullable
    public static Uri getViewIntentUri(@Nullable final Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
    }

    /**
     * Makes the point the URI names the current location, and a recent unless it is a favourite.
     * A URI naming no valid point changes nothing.
     */
    public static void addLocationFromUri(final Uri uri) {
        final String point = "geo".equals(uri.getScheme()) ? uri.getSchemeSpecificPart().split("[?;]")[0] : uri.getLastPathSegment();
        final Matcher matcher = LAT_LNG.matcher(point == null ? "" : point);
        if (!matcher.matches() || !LatLng.isValid(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)))) {
            LogUtils.w("LocationUtils", LoggingMetaTags.TWC_GENERAL, "addLocationFromUri: no location in %s", uri);
            return;
        }
        SavedLocation location = new SavedLocation(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)),
                null, null, null, null, null, null, null);
        // a place the user has already keeps its name
        final List<SavedLocation> known = LocationManager.getInstance().getFollowMeAndFixedLocations();
        known.addAll(RecentLocations.getInstance().getRecentLocations());
        if (known.contains(location)) {
            location = known.get(known.indexOf(location));
        }
        if (!FixedLocations.getInstance().isFixedLocation(location)) {
            RecentLocations.getInstance().addRecentLocation(location);
        }
        LocationManager.getInstance().setCurrentLocation(location, "addLocationFromUri");
    }
}
