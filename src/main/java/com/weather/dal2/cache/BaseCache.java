package com.weather.dal2.cache;

/**
 * What the DAL caches share.
 */
public final class BaseCache {

    /**
     * Optional behaviours a cache can be built with. None is defined yet; callers pass an empty set.
     */
    public enum Policy {
    }

    private BaseCache() {
    }
}
