/*
 * Wraps the modules part of the config as a parsed JSON object. Its nested Parser turns the raw
 * text into that object and is the way to build one from outside the package, since the
 * constructor is package-private.
 */
package com.weather.alps.config;

import android.support.annotation.NonNull;

import com.weather.util.config.ConfigException;
import com.weather.util.config.ConfigParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The modules part of the config ({@code moduleConfig}).
 */
public final class ModulesConfig {
    private final JSONObject json;

    ModulesConfig(@NonNull final JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "ModulesConfig" + json;
    }

    /**
     * Accepts any JSON object.
     */
    public static final class Parser implements ConfigParser<ModulesConfig> {
        @NonNull
        @Override
        public ModulesConfig parse(@NonNull final String json) throws ConfigException {
            try {
                return new ModulesConfig(new JSONObject(json));
            } catch (final JSONException e) {
                // Wraps the org.json parse error so callers of the ConfigParser see a single
                // exception type, with the cause kept.
                throw new ConfigException("Invalid modules config", e);
            }
        }
    }
}
