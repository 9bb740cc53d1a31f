package com.weather.dal2;

import com.weather.dal2.cache.LanguageDependentCaches;
import com.weather.dal2.cache.NonLoadingDiskCache;
import com.weather.dal2.lbs.LbsJobIntentServiceController;
import com.weather.dal2.system.TwcBus;

/**
 * Entry point of the data access layer: the app-wide event bus and the DAL's own setup.
 */
public final class DataAccessLayer {

    /**
     * The app-wide bus. Weather data ({@code TurboSunSets}, {@code WeatherDataError}), location
     * changes and app events are posted here; subscribers receive them on the main thread.
     */
    public static final TwcBus BUS = new TwcBus();

    private DataAccessLayer() {
    }

    /**
     * Registers the DAL's own subscribers. Call once at app start, before the app-start
     * {@link com.weather.dal2.system.AppEvent} is posted.
     */
    public static void init() {
        BUS.register(LbsJobIntentServiceController.getInstance());
    }

    /**
     * Drops the cached weather data, in memory and on disk.
     */
    public static void clearCache() {
        LanguageDependentCaches.getInstance().invalidateAll();
        NonLoadingDiskCache.clearAll();
    }
}
