package com.weather.alps.ads.config;

import com.google.android.gms.ads.AdSize;
import com.weather.util.config.ConfigException;

/**
 * A class from which an AdConfig can be retrieved and from which a default AdSize can be retrieved.
 */
public interface AdConfigProvider {
    /**
     * Can throw ConfigException, which callers in this package pass on to their own callers.
     */
    AdConfig getAdConfig() throws ConfigException;

    /**
     * @return the default AdSize which should be used whenever a list of AdSizes cannot be parsed or is empty
     */
    AdSize getDefaultAdSize();
}
