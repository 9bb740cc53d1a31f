package com.weather.util.config;

import android.support.annotation.Nullable;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;

import java.net.URL;

/**
 * Holds one configuration: the last JSON that parsed is stored in its own preferences file, so the app
 * starts with it; {@link #updateConfig()} reads a new JSON from the string provider and keeps it only if
 * it parses.
 *
 * @param <T> the configuration
 * @param <P> its parser
 */
public class ConfigManager<T, P extends ConfigParser<T>> {
    private enum Keys {
        JSON
    }

    private final String name;
    private final P parser;
    private final Prefs<Keys> prefs;
    @Nullable
    private ConfigStringProvider stringProvider;
    @Nullable
    private T config;

    /**
     * @param name the configuration's name, which also names its preferences file
     * @param parser makes the configuration from its JSON
     */
    public ConfigManager(String name, P parser) {
        this.name = name;
        this.parser = parser;
        this.prefs = new Prefs<>("TWC_CONFIG_" + name);
    }

    /** @return true when a JSON that parsed is stored */
    public boolean preferenceConfigurationExists() {
        return prefs.getString(Keys.JSON, null) != null;
    }

    /** Sets where the next {@link #updateConfig()} reads the JSON from. */
    public synchronized void setStringProvider(ConfigStringProvider stringProvider) {
        this.stringProvider = stringProvider;
    }

    /**
     * Reads the JSON from the string provider and parses it. When it parses it is stored and becomes the
     * configuration; otherwise the one before stays, and the failure is logged.
     */
    public synchronized void updateConfig() {
        if (stringProvider == null) {
            LogUtils.w("ConfigManager", LoggingMetaTags.TWC_CONFIG, "updateConfig: no string provider. name=%s", name);
            return;
        }
        // The whole configuration comes as one text: there is no URL of this configuration's own.
        final String json = stringProvider.invoke(null);
        try {
            final T parsed = parser.parse(json);
            prefs.edit().putString(Keys.JSON, json).apply();
            config = parsed;
            LogUtils.d("ConfigManager", LoggingMetaTags.TWC_CONFIG, "updateConfig: updated. name=%s", name);
        } catch (ConfigException | RuntimeException e) {
            LogUtils.e("ConfigManager", LoggingMetaTags.TWC_CONFIG, e, "updateConfig: kept the previous config. name=%s", name);
        }
    }

    /**
     * @return the configuration, parsed from the stored JSON on first use
     * @throws ConfigException when none is stored, or the stored one does not parse
     */
    public synchronized T getConfig() throws ConfigException {
        if (config == null) {
            final String json = prefs.getString(Keys.JSON, null);
            if (json == null) {
                throw new ConfigException("no config stored: " + name);
            }
            config = parser.parse(json);
        }
        return config;
    }

    /**
     * Gives the text of a configuration.
     */
    public abstract static class ConfigStringProvider {
        /** The content type the text is asked for in. */
        protected final String contentType;

        protected ConfigStringProvider(String contentType) {
            this.contentType = contentType;
        }

        /**
         * @param url where the text is; null when the provider knows it
         * @return the text
         */
        public abstract String invoke(@Nullable URL url);
    }
}
