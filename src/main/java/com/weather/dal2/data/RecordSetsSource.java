package com.weather.dal2.data;

/**
 * Where a set of weather records came from.
 */
public enum RecordSetsSource {
    NETWORK, DISK_CACHE, MEM_CACHE
}
