package com.weather.dal2.config;

import com.weather.util.config.ConfigException;

/**
 * Gives the data access layer its config; the app's config manager implements it.
 */
public interface DalConfigProvider {

    DalConfig getDalConfig() throws ConfigException;
}
