package com.weather.dal2;

import com.weather.dal2.config.DalConfig;
import com.weather.dal2.config.DalConfigManager;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * The API keys of the data servers, from the DAL config; empty when there is no config.
 */
public final class TwcDataServer {

    private TwcDataServer() {
    }

    public static String getSunApiKey() {
        final DalConfig config = getConfig();
        return config == null ? "" : config.getSunApiKey();
    }

    public static String getDsxApiKey() {
        final DalConfig config = getConfig();
        return config == null ? "" : config.getDsxApiKey();
    }

    private static DalConfig getConfig() {
        try {
            return DalConfigManager.INSTANCE.getDalConfig();
        } catch (ConfigException e) {
            LogUtils.w("TwcDataServer", LoggingMetaTags.TWC_CONFIG, e, "no config, no API key");
            return null;
        }
    }
}
