/*
 * Keeps the location data in one preference store, each key holding Gson json written by write and
 * parsed back by read into the type the caller names; the boolean and int keys are used directly
 * through getInstance.
 */
package com.weather.dal2.locations;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weather.util.prefs.Prefs;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The stored locations: each key holds Gson json.
 */
public final class LocationPrefs {

    public enum Keys {
        FIXED_LOCATIONS, RECENT_LOCATIONS, FOLLOW_ME_LOCATION, LBS_ACTIVE, LBS_CACHE, WIDGET_LOCATIONS, SCHEMA_VERSION
    }

    private static final Prefs<Keys> INSTANCE = new Prefs<>("LOCATION_PREFS");
    private static final Gson GSON = new Gson();
    /**
     * A list type that keeps its element type, so read yields SavedLocation elements rather than
     * Gson's generic maps.
     */
    static final Type LOCATION_LIST = new TypeToken<List<SavedLocation>>() { }.getType();

    private LocationPrefs() {
    }

    public static Prefs<Keys> getInstance() {
        return INSTANCE;
    }

    /**
     * @return the value stored under key, or null when there is none
     */
    static <T> T read(final Keys key, final Type type) {
        final String json = INSTANCE.getString(key, null);
        return json == null ? null : GSON.fromJson(json, type);
    }

    static void write(final Keys key, final Object value) {
        INSTANCE.edit().putString(key, GSON.toJson(value)).apply();
    }
}
