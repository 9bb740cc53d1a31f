/*
 * Turns refresh requests for one or many saved locations into fetcher calls, choosing a request
 * type for each location from the network status and whether the user asked for the refresh. Both
 * overloads end in sendRequest, which skips null locations. Only the iterable overload notifies
 * LbsJobIntentServiceController of a manual refresh. The singleton is created lazily through a
 * holder class.
 */
package com.weather.dal2.weatherconnections;

import com.weather.dal2.lbs.LbsJobIntentServiceController;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

public final class WeatherRequestManager {

    public static WeatherRequestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * This overload notifies the LBS controller only when fromManualRefreshRequest is true.
     */
    public void refreshWxData(final Iterable<SavedLocation> savedLocations, final NetworkStatus status, final boolean fromManualRefreshRequest) {
        LogUtils.d("WeatherRequestManager", LoggingMetaTags.TWC_DAL_WXD, "refreshWxData: locations=%s, networkStatus=%s, forced=%s", savedLocations, status, fromManualRefreshRequest);

        if (fromManualRefreshRequest) {
            LbsJobIntentServiceController.getInstance().onManualRefresh();
        }
        sendRequests(savedLocations, status, fromManualRefreshRequest);
    }

    /**
     * This overload does not call onManualRefresh, even when fromManualRefreshRequest is true.
     */
    public void refreshWxData(final SavedLocation location, final NetworkStatus networkStatus, final boolean fromManualRefreshRequest) {
        LogUtils.v("WeatherRequestManager", LoggingMetaTags.TWC_DAL_WXD, "refreshWxData: location=%s, networkStatus=%s", location, networkStatus);
        sendRequest(location, networkStatus, fromManualRefreshRequest);
    }

    private void sendRequests(final Iterable<SavedLocation> savedLocations, final NetworkStatus status, final boolean fromManualRefreshRequest) {
        // A null element is skipped by sendRequest, but a null iterable throws a
        // NullPointerException here.
        for (final SavedLocation location : savedLocations) {
            sendRequest(location, status, fromManualRefreshRequest);
        }
    }

    private void sendRequest(final SavedLocation location, final NetworkStatus status, final boolean fromManualRefreshRequest) {
        if (location != null) {
            // NEUTRAL is the start, CACHE_ONLY replaces it when network use is not allowed, and a
            // manual refresh then overrides either with FORCE_NETWORK. For example, a WIFI_ONLY
            // user off Wi-Fi gets CACHE_ONLY on an automatic refresh but FORCE_NETWORK on a manual
            // one.
            CachingWeatherDataFetcher.RequestType requestType = CachingWeatherDataFetcher.RequestType.NEUTRAL; //some other process than a manual refresh triggered the request
            if (!AlpsDataController.allowedToUseNetwork(status)) {
                requestType = CachingWeatherDataFetcher.RequestType.CACHE_ONLY;
            }
            if (fromManualRefreshRequest) { //user selected the refresh button
                requestType = CachingWeatherDataFetcher.RequestType.FORCE_NETWORK;
            }
            CachingWeatherDataFetcher.getInstance().request(location, requestType);
        }
    }

    /**
     * Holder idiom: the JVM initialises INSTANCE on the first getInstance call, and class
     * initialisation makes this thread-safe.
     */
    private static final class InstanceHolder {
        static final WeatherRequestManager INSTANCE = new WeatherRequestManager();
    }
}
