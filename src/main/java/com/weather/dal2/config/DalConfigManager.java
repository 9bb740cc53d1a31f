package com.weather.dal2.config;

import com.weather.dal2.dalite.DaliteWrapper;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Where the data access layer gets its config. The app hands it the provider at start; the dalite
 * wrapper it is given is kept pointed at the configured dalite base.
 */
public enum DalConfigManager {
    INSTANCE;

    private volatile DalConfigProvider provider;
    private volatile DaliteWrapper daliteWrapper;

    public void setDalConfigProvider(final DalConfigProvider provider) {
        this.provider = provider;
    }

    public void setDaliteWrapper(final DaliteWrapper daliteWrapper) {
        this.daliteWrapper = daliteWrapper;
        try {
            getDalConfig();
        } catch (ConfigException e) {
            LogUtils.w("DalConfigManager", LoggingMetaTags.TWC_CONFIG, e, "setDaliteWrapper: no config yet, dalite keeps its base");
        }
    }

    /**
     * @throws ConfigException when no provider is set or it has no config
     */
    public DalConfig getDalConfig() throws ConfigException {
        final DalConfigProvider dalConfigProvider = provider;
        if (dalConfigProvider == null) {
            throw new ConfigException("No DalConfig provider set", null);
        }
        final DalConfig config = dalConfigProvider.getDalConfig();
        final DaliteWrapper wrapper = daliteWrapper;
        if (wrapper != null) {
            wrapper.setBaseUrl(config.getDaliteUrl());
        }
        return config;
    }
}
