package com.weather.dal2.config;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.weather.util.config.ConfigException;
import com.weather.util.config.ConfigParser;

/**
 * The data access layer's part of the app config (its {@code dalConfig} object): where the weather
 * data and the location search are served, and the API keys. A value missing from the config gives
 * the default.
 */
public final class DalConfig {

    private static final String DEFAULT_TURBO_URL = "https://api.example/v2/turbo/";
    private static final String DEFAULT_DALITE_URL = "https://api.example/";

    /** Base of the weather aggregate; ends with '/', the products follow. */
    private String turboUrl;
    /** Base of the dalite (location search) requests; ends with '/'. */
    private String daliteUrl;
    private String sunApiKey;
    private String dsxApiKey;

    /**
     * Gson fills the fields from the {@code dalConfig} json.
     */
    public static final class Parser implements ConfigParser<DalConfig> {
        @Override
        public DalConfig parse(final String json) throws ConfigException {
            try {
                final DalConfig config = new Gson().fromJson(json, DalConfig.class);
                if (config == null) {
                    throw new ConfigException("Empty dalConfig", null);
                }
                return config;
            } catch (JsonSyntaxException e) {
                throw new ConfigException("Unreadable dalConfig", e);
            }
        }
    }

    public static String getDefaultTurboUrl() {
        return DEFAULT_TURBO_URL;
    }

    public static String getDefaultDaliteUrl() {
        return DEFAULT_DALITE_URL;
    }

    public String getTurboUrl() {
        return turboUrl == null ? DEFAULT_TURBO_URL : turboUrl;
    }

    public String getDaliteUrl() {
        return daliteUrl == null ? DEFAULT_DALITE_URL : daliteUrl;
    }

    public String getSunApiKey() {
        return sunApiKey == null ? "" : sunApiKey;
    }

    public String getDsxApiKey() {
        return dsxApiKey == null ? "" : dsxApiKey;
    }

    @Override
    public String toString() {
        return "DalConfig{turboUrl=" + turboUrl + ", daliteUrl=" + daliteUrl + '}';
    }
}
