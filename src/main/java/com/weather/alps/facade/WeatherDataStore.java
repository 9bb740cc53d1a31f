package com.weather.alps.facade;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Keeps the last weather data of each location across restarts: its facades as json, in a
 * preferences file keyed by the location's point.
 */
public final class WeatherDataStore {

    private static final String TAG = "WeatherDataStore";
    private static final Gson GSON = new Gson();

    private final SharedPreferences preferences;

    public WeatherDataStore(final Context context) {
        preferences = context.getSharedPreferences("weather_data_store", Context.MODE_PRIVATE);
    }

    void save(final SavedLocation location, final PlusThreeFacade data) {
        preferences.edit().putString(location.getLatLong(), GSON.toJson(data)).apply();
    }

    /**
     * @return the last data stored for the location, or null when there is none or it can't be read
     */
    @Nullable
    public PlusThreeFacade load(final SavedLocation location) {
        final String json = preferences.getString(location.getLatLong(), null);
        try {
            return json == null ? null : GSON.fromJson(json, PlusThreeFacade.class);
        } catch (JsonParseException e) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_WXD, e, "load: unreadable data for %s", location);
            return null;
        }
    }
}
