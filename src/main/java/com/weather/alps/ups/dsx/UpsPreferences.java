package com.weather.alps.ups.dsx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile's preferences: the language its messages are written in.
 */
public final class UpsPreferences {
    private final String lang;

    /**
     * @param lang the locale in lower case, e.g. "en_us"
     */
    public UpsPreferences(final String lang) {
        this.lang = lang;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("lang", lang);
    }

    @Override
    public String toString() {
        return "UpsPreferences{lang='" + this.lang + "'}";
    }
}
