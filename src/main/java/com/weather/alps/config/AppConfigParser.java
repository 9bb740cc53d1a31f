package com.weather.alps.config;

import android.support.annotation.NonNull;

import com.weather.util.config.ConfigException;
import com.weather.util.config.ConfigParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse a valid JSON string from the server into a new {@link AppConfig} object.
 */
final public class AppConfigParser implements ConfigParser<AppConfig> {

    @NonNull
    @Override
    public AppConfig parse(@NonNull final String configJson) throws ConfigException {
        try {
            return new AppConfig(new JSONObject(configJson));
        } catch (final JSONException e) {
            throw new ConfigException("Invalid app config", e);
        }
    }

}
