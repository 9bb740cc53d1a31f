/*
 * Loads weather data for a memory-cache key, using a size- and age-limited disk cache of raw JSON,
 * with an HTTP GET of the key's aggregate URL as the fallback. A forced key skips the disk cache;
 * otherwise a usable disk entry is posted on the bus and returned. Network responses that build
 * into sets are written back to disk, and unusable ones become an exception. When a forced load
 * fails, the loader tries to post stale disk data, and the thrown WeatherDataException records
 * whether it did. The disk cache is null if it could not be opened, and the read and write helpers
 * then skip it.
 */
package com.weather.dal2.weatherconnections;

import com.google.common.cache.CacheLoader;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.cache.NonLoadingDiskCache;
import com.weather.dal2.data.RecordSetsSource;
import com.weather.dal2.exceptions.DalException;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.net.SimpleHttpGetRequest;
import com.weather.dal2.system.TwcBus;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.util.UnitType;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

public final class WeatherMemCacheLoader extends CacheLoader<WeatherUrlCacheKey, TurboSunSets> {

    private final NonLoadingDiskCache diskCache;
    private final TwcBus twcBus;
    private final WeatherRequest weatherRequest;

    /**
     * Any exception from opening the disk cache is logged and swallowed, so construction does not
     * fail and the loader works from the network alone.
     */
    WeatherMemCacheLoader(final int maxFileCacheSizeMegabytes, final int maxCacheAgeMinutes) {
        NonLoadingDiskCache diskCache;
        try {
            diskCache = NonLoadingDiskCache.open(maxFileCacheSizeMegabytes, maxCacheAgeMinutes, "STALE_WEATHER_DATA");
        } catch (Exception e) {
            LogUtils.e("WeatherMemCacheLoader", LoggingMetaTags.TWC_DAL_CACHE, e, "Couldn't open tolerably stale cache");
            diskCache = null;
        }
        this.diskCache = diskCache;
        this.twcBus = DataAccessLayer.BUS;
        weatherRequest = new WeatherRequest();
    }

    NonLoadingDiskCache getDiskCache() {
        return diskCache;
    }

    @Override
    public  TurboSunSets load(final WeatherUrlCacheKey key) throws WeatherDataException {

        boolean wasStaleDataPosted = false;
        try {
            //forcedRefresh = go to network
            if (key.isForcedRefresh()) {
                return requestTurboSunsets(key, false);
            }
            //does cache have data for the given url? - use it
            final TurboSunSets cachedData = getCachedWeatherData(key);
            if (cachedData != null) {
                // Disk-cached data is posted to the bus right here, besides being returned to the
                // cache's caller.
                postData(cachedData);
                return cachedData;
            }
            //get from network
            return requestTurboSunsets(key, false);
        } catch (Exception e) {
            //for forced refresh, if unable to retrieve new data but have tolerably stale data, post it. if not, set flag for generic error message
            if (key.isForcedRefresh()){
                // Only forced loads look for stale data here; a normal load already tried the disk
                // cache before it reached the network.
                wasStaleDataPosted = publishStaleWeatherData(key);
            }
            // The original exception becomes the cause; WeatherDataReceiver.onError looks for this
            // exception as the cause of the throwable it receives, to read the flag.
            throw new WeatherDataException(wasStaleDataPosted, e);
        }
    }

    private boolean publishStaleWeatherData(final WeatherUrlCacheKey key) {
        final String staleData = getStaleData(diskCache, key.getTurboKey());
        final Long cacheLastModified = getLastModified(diskCache, key.getTurboKey());
        final TurboSunSets tolerablyStale = new WeatherData(staleData, key.getLocation(), key.getUnitType(), RecordSetsSource.DISK_CACHE, cacheLastModified).get();
        // Null means nothing was stored, or the key has no unit type; the entry is removed so a
        // later lookup does not meet it again.
        if (tolerablyStale == null){
            clearCacheEntry(diskCache, key.getTurboKey());
            LogUtils.d("WeatherMemCacheLoader", LoggingMetaTags.TWC_DAL, "clearing cache, there is no stale data for url: %s", key.getTurboUrl());
            return false;
        }
        twcBus.post(tolerablyStale);
        LogUtils.d("WeatherMemCacheLoader", LoggingMetaTags.TWC_DAL, "stale weather data posted successfully for urls: %s", key.getTurboUrl());
        return true;
    }

    /**
     * Shares its read and build steps with publishStaleWeatherData, but posts nothing itself and
     * leaves posting to load.
     */
    private TurboSunSets getCachedWeatherData(final WeatherUrlCacheKey key) {
        final String cachedData = getStaleData(diskCache, key.getTurboKey());
        final Long cacheLastModified = getLastModified(diskCache, key.getTurboKey());
        final TurboSunSets cachedWeatherData = new WeatherData(cachedData, key.getLocation(), key.getUnitType(), RecordSetsSource.DISK_CACHE, cacheLastModified).get();
        if (cachedWeatherData == null){
            clearCacheEntry(diskCache, key.getTurboKey());
            LogUtils.d("WeatherMemCacheLoader", LoggingMetaTags.TWC_DAL, "clearing cache, there is no cached data for url: %s", key.getTurboUrl());
        } else{
            LogUtils.d("WeatherMemCacheLoader", LoggingMetaTags.TWC_DAL, "cached weather found for url: %s", key.getTurboUrl());
        }
        return cachedWeatherData;
    }

    private void postData(final TurboSunSets postable) {
        twcBus.post(postable);
    }
    private TurboSunSets requestTurboSunsets(final WeatherUrlCacheKey key, final boolean tolerableStaleIsPosted) throws DalException {
        // A failing fetch throws, and load catches the exception and wraps it in a
        // WeatherDataException.
        final String rawTurboWeather = weatherRequest.getRequest("WeatherMemCacheLoader").fetch(key.getTurboUrl(), true);
        // The fetch moment is passed as the creation time, the value the fetcher later subtracts
        // from the current time to get the data's age.
        final TurboSunSets weatherData = new WeatherData(rawTurboWeather, key.getLocation(), key.getUnitType(), RecordSetsSource.NETWORK, System.currentTimeMillis()).get();
        // WeatherData.get yields null when the response body or the unit type is null, and that
        // case is turned into a DalException.
        if (weatherData == null){
            final String message = tolerableStaleIsPosted ? "Unusable Data  - use tolerably stale data:" : "Unusable Data and No Tolerably Stale Data: ";
            LogUtils.d("WeatherMemCacheLoader", LoggingMetaTags.TWC_DAL, "unable to get weather data from (%s), error message: (%s)", key.getTurboUrl(), message);
            throw new DalException(message);
        }
        // Only usable responses reach the disk cache, so an unusable response never overwrites
        // earlier stored data.
        updateCache(diskCache, key.getTurboKey(), rawTurboWeather);
        return weatherData;
    }

    /**
     * getLastModified, updateCache and getStaleData treat a null cache or a null url as an empty
     * cache, returning null or doing nothing.
     */
    private Long getLastModified(final NonLoadingDiskCache cache, final String url) {
        return (cache != null && url != null) ? cache.getLastModified(url) : null;
    }

    private void updateCache(final NonLoadingDiskCache cache, final String url, final CharSequence rawJson) {
        if (cache != null && url != null) {
            cache.put(url, rawJson);
        }
    }

    private String getStaleData(final NonLoadingDiskCache cache, final String url) {
        return (cache != null && url != null) ? cache.get(url) : null;
    }

    private void clearCacheEntry(final NonLoadingDiskCache cache, final String url) {
        if (cache != null) {
            cache.remove(url);
        }
    }

    /**
     * Builds a fresh SimpleHttpGetRequest on each call, so load never reuses a request object.
     */
    public static final class WeatherRequest {
        public SimpleHttpGetRequest getRequest(String tag) {
            return new SimpleHttpGetRequest(tag);
        }
    }

    //wrapper class used to decide if the data is current or a tolerably stale
    static final class WeatherData {

        private final String turboWeatherData;
        private final SavedLocation location;
        private final UnitType unitType;
        private final RecordSetsSource source;
        private final Long creationTime;

        WeatherData(final String turboWeatherData, final SavedLocation location, final UnitType unitType, final RecordSetsSource source, final Long creationTime) {
            this.turboWeatherData = turboWeatherData;
            this.location = location;
            this.unitType = unitType;
            this.source = source;
            this.creationTime = creationTime;
        }
        TurboSunSets get() {
            // Any data read from disk is marked tolerably stale and network data is not; the flag
            // is passed on to TurboSunSets.create.
            final boolean isTolerablyStale = source == RecordSetsSource.DISK_CACHE;
            //data is present -> build sets from it
            if (turboWeatherData != null && unitType != null){
                return TurboSunSets.create(turboWeatherData, isTolerablyStale, unitType, source, creationTime);
            }
            return null; //neither data (working or stale) is present -> use null

        }
    }
}
