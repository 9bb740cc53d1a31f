/*
 * Builds a localized alert sentence from an alert JSON object. It finds the saved location nearest
 * the alert's coordinates, formats the event start and end times in the alert's own time zone, and
 * fills a resource format string with the three. updateLocalizedText writes that sentence back
 * into the same object. checkLatLonWithinDistance is a separate distance test that logs both
 * points and the distance between them.
 */
package com.weather.alps.mesh;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.JsonObject;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.util.JsonUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.geometry.GeoUtils;
import com.weather.util.geometry.LatLng;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AlertUtils {

    /**
     * Mutates jsonObject in place; when no text is generated, any existing "localizedText" value
     * is left as it was.
     */
    public static void updateLocalizedText(Context appContext, JsonObject jsonObject, LocationManager locationManager) {
        // put the updated text BACK INTO the jsonobject
        String textToUse = getGeneratedText(appContext, jsonObject, locationManager);
        if (!textToUse.isEmpty()) {
            jsonObject.addProperty("localizedText", textToUse);
        }
    }

    /**
     * An empty string means no saved location was close enough, and callers treat it as "no text".
     * The format string receives the place name, the start and the end, in that order, as its
     * three arguments.
     */
    static String getGeneratedText(Context appContext, JsonObject jsonObject, LocationManager locationManager) {
        String nearestLocationName = getNearestPlaceName(locationManager, jsonObject);
        if (nearestLocationName.isEmpty()) {
            return "";
        }

        String eventStart = getFormattedEventStart(appContext, jsonObject);

        String eventEnd = getFormattedEventEnd(appContext, jsonObject);

        final String strUntil = appContext.getResources().getString(2131755142);

        return String.format(Locale.getDefault(), strUntil, nearestLocationName, eventStart, eventEnd);
    }

    /**
     * The start and end helpers differ only in the JSON key they read; both use the alert's
     * "g8iana" value as the time zone.
     */
    static String getFormattedEventStart(Context appContext, JsonObject jsonObject) {
        return getFormattedEvent(appContext, JsonUtils.getLong(jsonObject, "g8eventStartGmt"), JsonUtils.getString(jsonObject, "g8iana"));
    }

    static String getFormattedEventEnd(Context appContext, JsonObject jsonObject) {
        return getFormattedEvent(appContext, JsonUtils.getLong(jsonObject, "g8eventEndGmt"), JsonUtils.getString(jsonObject, "g8iana"));
    }

    /**
     * The event time arrives in epoch seconds and is converted to milliseconds. Passing the same
     * instant as both ends of the range makes formatDateRange print a single date and time, with
     * an abbreviated month and no year, in the given time zone. A new Formatter is built on each
     * call.
     */
    static String getFormattedEvent(Context appContext, long eventGmtTimeSecs, String timeZone) {
        Formatter formatter = new Formatter(new StringBuilder(20), Locale.getDefault());
        long dateTimeInMillis = TimeUnit.SECONDS.toMillis(eventGmtTimeSecs);
        return DateUtils.formatDateRange(appContext, formatter, dateTimeInMillis, dateTimeInMillis, DateUtils.FORMAT_ABBREV_MONTH
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME, timeZone).toString();
    }

    static String getNearestPlaceName(LocationManager locationManager, JsonObject jsonObject) {
        SavedLocation savedLocation = getNearestLocation(locationManager, JsonUtils.getFloat(jsonObject, "g8lat"), JsonUtils.getFloat(jsonObject, "g8lon"));
        return savedLocation != null ? savedLocation.getDisplayName() : "";
    }

    /**
     * The comparison is strict, so a point exactly maxDistanceKm away counts as outside.
     */
    public static boolean checkLatLonWithinDistance(float maxDistanceKm, LatLng currentLocation, LatLng alertLatLon) {
        double actualDistance = GeoUtils.distance(currentLocation, alertLatLon);

        LogUtils.d(AlertUtils.class.getSimpleName(), LoggingMetaTags.TWC_MESH,
                "checkLatLonWithinDistance actualDistance=%s, maxDistanceKm=%s, pointA=%s, pointB=%s", actualDistance, maxDistanceKm,
                currentLocation, alertLatLon);

        return actualDistance < maxDistanceKm;
    }

    /**
     * Returns null when the coordinates are invalid, when the location list is empty, or when no
     * location is closer than 100 in the units GeoUtils.distance returns.
     */
    static SavedLocation getNearestLocation(LocationManager locationManager, double eventLat, double eventLng) {
        SavedLocation savedLocation = null;

        if (LatLng.isValid(eventLat, eventLng)) {
            LatLng eventPoint = new LatLng(eventLat, eventLng);

            List <SavedLocation> locations = locationManager.getFollowMeAndFixedLocations();

            // only locations closer than this distance are considered
            double compareDistance = 100.0;

            // compareDistance shrinks to each closer match, so the loop ends holding the nearest
            // location. Because the test is strict, ties go to the earlier entry; for example,
            // distances 40, 30, 30 select the second location.
            for (SavedLocation location : locations) {
                double actualDistance = GeoUtils.distance(eventPoint, new LatLng(location.getLat(), location.getLng()));
                if (actualDistance < compareDistance) {
                    savedLocation = location;
                    compareDistance = actualDistance;
                }
            }
        } else {
            LogUtils.w(AlertUtils.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "getNearestLocation invalid lat,lng=%s,%s", eventLat, eventLng);
        }
        return savedLocation;
    }

}
