package com.weather.dal2.weatherconnections;

import android.text.format.DateUtils;

import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.cache.BaseCache;
import com.weather.dal2.cache.LanguageDependentCaches;
import com.weather.dal2.cache.MemCache;
import com.weather.dal2.cache.NonLoadingDiskCache;
import com.weather.dal2.data.RecordSetsSource;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.net.Receiver;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.EnumSet;

/**
 * Cache Behavior:
 * - Unusable data is not cached, instead error messages are posted.  If 'stale' data is available (present, but old), it could be posted when the app requests a manual refresh.
 * - On receiving a {@link com.weather.dal2.weatherconnections.CachingWeatherDataFetcher.RequestType#FORCE_NETWORK},
 *      get data from the network and cache the data.  If the data returned is unusable and their is tolerably stale data in the cache, post the stale data else post an error.
 * - On receiving a {@link com.weather.dal2.weatherconnections.CachingWeatherDataFetcher.RequestType#NEUTRAL}, source the data to post in the following order:
 *      1. a valid entry from the memcache, as long as it hasn't expired
 *      2. a valid entry from cache
 *      3. get a new entry from the network.  If an error happens, check for tolerable stale data, else post an error.
 * - On receiving a {@link com.weather.dal2.weatherconnections.CachingWeatherDataFetcher.RequestType#CACHE_ONLY},
 *      source the data to post in the following order:
 *      1. a valid entry from the memcache, as long as it hasn't expired
 *      2. if there is tolerably stale data, post the stale data, or If there isn't tolerably stale data, get it from the network.
 *
 */
public final class CachingWeatherDataFetcher {

    private static final CachingWeatherDataFetcher INSTANCE = new CachingWeatherDataFetcher();

    /**
     * This is 20 MB of disk cache with a maximum age of 1440 minutes, which is one day.
     */
    private final WeatherMemCacheLoader weatherMemCacheLoader = new WeatherMemCacheLoader(20, 1440);

    static
    public enum RequestType {
        FORCE_NETWORK, NEUTRAL, CACHE_ONLY
    }

    private final MemCache<WeatherUrlCacheKey, TurboSunSets> memCache = new MemCache<WeatherUrlCacheKey, TurboSunSets>(weatherMemCacheLoader,
            20, 5, EnumSet.noneOf(BaseCache.Policy.class));

    private CachingWeatherDataFetcher() {
        // The memcache is registered with LanguageDependentCaches.
        LanguageDependentCaches.getInstance().add(memCache.getLoadingCache());
    }

    public static CachingWeatherDataFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * Every outcome ends in a bus post, either directly here or later through a
     * WeatherDataReceiver.
     */
    void request(final SavedLocation location, final RequestType requestType) {
        LogUtils.d("CachingWeatherDataF", LoggingMetaTags.TWC_DAL_WXD, "request: location=%s, request=%s", location, requestType);

        final boolean forceRequest = requestType == RequestType.FORCE_NETWORK;
        // Keys compare only by turboKey, so the forced flag does not change which entry is found.
        final WeatherUrlCacheKey key = new WeatherUrlCacheKey(location, forceRequest);
        // getIfPresent never runs the loader, so this line makes no network call.
        TurboSunSets turboSunSets = memCache.getLoadingCache().getIfPresent(key);

        if (turboSunSets == null) {
            final NonLoadingDiskCache diskCache = weatherMemCacheLoader.getDiskCache();
            if (diskCache != null) {
                // A missing disk entry gives null data, so get() returns null and a fetch follows.
                final String cacheData = diskCache.get(key.getTurboKey());
                final Long lastModified = diskCache.getLastModified(key.getTurboKey());
                turboSunSets = new WeatherMemCacheLoader.WeatherData(cacheData, key.getLocation(), key.getUnitType(),
                        RecordSetsSource.DISK_CACHE, lastModified).get();
            }
        } else {
            turboSunSets.setSourceSet(RecordSetsSource.MEM_CACHE);
        }

        if (turboSunSets != null) {
            // A null creation time counts as 0, so the age becomes huge and the entry is never
            // treated as fresh.
            final long createTime = turboSunSets.getCreationTime() != null ? turboSunSets.getCreationTime() : 0L;
            final long age = System.currentTimeMillis() - createTime;
            final long ageInMinutes = age / DateUtils.MINUTE_IN_MILLIS;
            // Data under one minute old is posted even for FORCE_NETWORK, which throttles repeated
            // refreshes.
            if (ageInMinutes < 1) {
                post(turboSunSets);
                return;
            }

            LogUtils.d("CachingWeatherDataF", LoggingMetaTags.TWC_DAL_WXD, "request: ageInMinutes=%s, forceRequest=%s", ageInMinutes, forceRequest);
            if (!forceRequest) {
                // A NEUTRAL request for data older than 15 minutes refetches with a forced key, so
                // the loader skips the disk cache and can fall back to stale data. CACHE_ONLY
                // never fetches here.
                if (ageInMinutes > 15 && requestType != RequestType.CACHE_ONLY) {
                    memCache.asyncFetch(new WeatherUrlCacheKey(location, true), true, new WeatherDataReceiver(location, true), null);
                } else {
                    // For example, data 19 hours old is posted marked expired.
                    turboSunSets.setExpired(age > 18 * DateUtils.HOUR_IN_MILLIS);
                    post(turboSunSets);
                }
            } else {
                memCache.asyncFetch(key, true, new WeatherDataReceiver(location, true), null);
            }
        } else {
            LogUtils.d("CachingWeatherDataF", LoggingMetaTags.TWC_DAL_WXD, "request not in cache, fetching. forceRequest=%s", forceRequest);
            // Nothing is cached, so even CACHE_ONLY goes to the network. A non-forced key lets the
            // loader check the disk first.
            memCache.asyncFetch(key, forceRequest, new WeatherDataReceiver(location, forceRequest), null);
        }
    }

    private static void post(final Object data) {
        DataAccessLayer.BUS.post(data);
    }

    /**
     * wasManualRefresh is true for every forced fetch, including the refetch of 15-minute-old
     * NEUTRAL data.
     */
    private static final class WeatherDataReceiver implements Receiver<TurboSunSets, Void> {

        private final boolean wasManualRefresh;
        private final SavedLocation location;

        WeatherDataReceiver(SavedLocation location, boolean wasManualRefresh) {
            this.location = location;
            this.wasManualRefresh = wasManualRefresh;
        }

        @Override
        public void onError(final Throwable e, final Void dontCare) {
            // The stale flag is read only when WeatherDataException is the direct cause of e.
            // Otherwise it is false.
            final Throwable cause = e.getCause();
            final boolean wasStaleDataPosted = cause instanceof WeatherDataException && ((WeatherDataException)cause).wasStaleDataPosted;
            final WeatherDataError error = new WeatherDataError(e, location, wasStaleDataPosted, wasManualRefresh);
            LogUtils.w("CachingWeatherDataF", LoggingMetaTags.TWC_DAL_CACHE, "Posting WeatherDataError: %s", error);
            post(error);
        }

        @Override
        public void onCompletion(final TurboSunSets data, final Void dontCare) {
            LogUtils.d("CachingWeatherDataF", LoggingMetaTags.TWC_DAL, "Posting RecordSets for: %s", location);
            post(data);
        }
    }
}
