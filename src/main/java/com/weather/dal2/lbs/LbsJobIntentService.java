/*
 * Turns the device's newest last-known fix into a named place and hands it to FollowMe, or reports
 * a failure there when no fix, geocoder answer or address is found. A job first reads positions
 * from every enabled provider, then reuses or refreshes the static cached place, then calls
 * FollowMe. The clear action only resets that cache and reports nothing.
 */
package com.weather.dal2.lbs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.LocationUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

/**
 * Finds the follow-me location: the device's last known position from Android's location services,
 * named by the geocoder. The last place found is cached, so a position in the same place (to two
 * decimals) is not looked up again.
 */
public class LbsJobIntentService extends JobIntentService {

    /**
     * Both enqueue methods use this one id, since JobIntentService needs the same job id for every
     * enqueue of a given service class.
     */
    private static final int JOB_ID = 2773801;
    private static final String ACTION_CLEAR = "com.weather.dal2.lbs.CLEAR";

    /**
     * Static so the place survives between service instances for the life of the process; only a
     * successful geocode or the clear action changes it.
     */
    @Nullable
    private static SavedLocation cachedPlace;

    /**
     * Asks for the device's location; the answer goes to {@link FollowMe}.
     */
    public static void enqueueUpdate(final Context context) {
        enqueueWork(context, LbsJobIntentService.class, JOB_ID, new Intent());
    }

    /**
     * Forgets the cached place.
     */
    public static void sendClearIntent(final Context context) {
        enqueueWork(context, LbsJobIntentService.class, JOB_ID, new Intent(ACTION_CLEAR));
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        if (ACTION_CLEAR.equals(intent.getAction())) {
            cachedPlace = null;
            return;
        }
        final Location position = getLastPosition();
        // A missing fix skips geocoding, so both a missing fix and an unnamed one end in
        // onLbsFailure.
        final SavedLocation place = position == null ? null : findPlace(position);
        LogUtils.d("LbsJobIntentService", LoggingMetaTags.TWC_DAL_LBS, "onHandleWork: position=%s, place=%s", position, place);
        if (place == null) {
            FollowMe.getInstance().onLbsFailure();
        } else {
            FollowMe.getInstance().setLocation(place);
        }
    }

    /**
     * @return the newest last-known position of the enabled providers, or null without permission or fix
     */
    @Nullable
    private Location getLastPosition() {
        // Either permission is enough; only when both are denied is there no position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (final String provider : locationManager.getProviders(true)) {
            final Location position = locationManager.getLastKnownLocation(provider);
            // Compares fix times across providers; on equal times the fix seen first is kept.
            if (position != null && (newest == null || position.getTime() > newest.getTime())) {
                newest = position;
            }
        }
        return newest;
    }

    @Nullable
    private SavedLocation findPlace(final Location position) {
        // Read once into a local so a clear job running meanwhile cannot null it between the check
        // and the return.
        final SavedLocation cached = cachedPlace;
        // For example, a fix at 33.7490,-84.3880 formats to "33.75,-84.39"; a cached place with
        // that same key is returned without calling the geocoder.
        if (cached != null && cached.getLatLong().equals(LocationUtils.formatLatLong(position.getLatitude(), position.getLongitude(), 2))) {
            return cached;
        }
        final List<Address> addresses;
        try {
            addresses = new Geocoder(this).getFromLocation(position.getLatitude(), position.getLongitude(), 1);
        } catch (IOException e) {
            LogUtils.w("LbsJobIntentService", LoggingMetaTags.TWC_DAL_LBS, e, "findPlace: geocoder failed");
            // A geocoder failure leaves the old cached place in place.
            return null;
        }
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        final Address address = addresses.get(0);
        final String state = address.getAdminArea();
        // With admin area "Georgia" and locality "Atlanta" this gives "Atlanta, Georgia"; with no
        // admin area, the locality alone.
        final String displayName = state == null ? address.getLocality() : address.getLocality() + ", " + state;
        // The time zone stored is the device's default, not one looked up for the place.
        cachedPlace = new SavedLocation(position.getLatitude(), position.getLongitude(), address.getLocality(), state,
                address.getCountryName(), address.getCountryCode(), address.getPostalCode(), displayName, TimeZone.getDefault().getID());
        return cachedPlace;
    }
}
