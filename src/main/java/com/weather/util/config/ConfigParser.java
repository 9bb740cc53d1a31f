package com.weather.util.config;

/**
 * Makes a configuration object from its JSON.
 *
 * @param <T> the configuration
 */
public interface ConfigParser<T> {
    T parse(String json) throws ConfigException;
}
