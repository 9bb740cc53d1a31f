/*
 * Answers a location search by querying DaliteWrapper with the text cut to 20 characters and
 * wrapping each returned SavedLocation in a LocationSearchItem. It is called from SearchProvider's
 * background task. Lookup failures are logged rather than thrown. The result is marked
 * NO_CONNECTIVITY only when the device has no network and nothing was found.
 */
package com.weather.alps.search.providers.impl;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.search.model.SearchError;
import com.weather.alps.search.model.SearchResult;
import com.weather.alps.search.providers.SearchProvider;
import com.weather.dal2.dalite.DaliteWrapper;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.device.DeviceUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LocationSearchProvider extends SearchProvider<LocationSearchItem> {

    private static final String LOG_TAG = "LocationSearch";

    private final DaliteWrapper daliteWrapper;
    private final Context context;

    public LocationSearchProvider(Context context,
                                  DaliteWrapper daliteWrapper) {
        this.context = context;
        this.daliteWrapper = daliteWrapper;
    }

    @Override
    public SearchResult<LocationSearchItem> getSearchResults(String query) {

        int searchError = SearchError.VALID;

        ImmutableList.Builder<LocationSearchItem> builder = ImmutableList.builder();
        // Maps each city name to its count of results seen so far; two results with the same city
        // leave that name mapped to 2.
        Map<String, Integer> searchItemsWithSameName = new HashMap<String, Integer>();

        // Queries are capped at 20 characters.
        String trimmedQuery = query.length() > 20 ? query.substring(0, 20) : query;

        try {

            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_DAL_NET,
                    "getSearchResults: trimmedQuery=%s, thread=%s", trimmedQuery, Thread.currentThread().getName());

            // The lookup blocks until the set arrives; an IOException from it skips the loop and
            // leaves the builder empty.
            Set<SavedLocation> locations = daliteWrapper.getLocations(trimmedQuery);

            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_DAL_NET,
                    "getSearchResults: done. trimmedQuery=%s, locations.size()=%s",
                    trimmedQuery, locations.size());

            for (SavedLocation savedLocation : locations) {

                // Counts how many results share each city name.
                String locationName = savedLocation.getCity();
                int occurrences = 0;
                // containsKey guards the unboxing of get, which would throw on a missing key; a
                // first occurrence starts from 0 and is stored as 1.
                if (searchItemsWithSameName.containsKey(locationName)) {
                    occurrences = searchItemsWithSameName.get(locationName);
                }

                LocationSearchItem locationSearchItem = new LocationSearchItem(savedLocation);

                builder.add(locationSearchItem);
                searchItemsWithSameName.put(locationName, occurrences + 1);
            }

        } catch (IOException e) {
            // An IOException caused by an InterruptedIOException, which a cancel(true) interrupt
            // can produce, is logged at debug level; any other failure is logged as an error with
            // the exception.
            if (e.getCause() instanceof InterruptedIOException) {
                LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_DAL_NET,
                        "getSearchResults: interrupted. trimmedQuery=%s", trimmedQuery);
            } else {
                LogUtils.e(LOG_TAG, LoggingMetaTags.TWC_DAL_NET, e,
                        "getSearchResults: failed. trimmedQuery=%s", trimmedQuery);
            }
        }

        List<LocationSearchItem> locationSearchItems = builder.build();

        // Both conditions are needed: an empty result while online stays VALID, and results
        // returned while offline are still reported as VALID.
        if (!DeviceUtils.isNetworkAvailable(context) && locationSearchItems.isEmpty()) {
            searchError = SearchError.NO_CONNECTIVITY;
        }

        return new SearchResult<>(locationSearchItems, searchError);
    }
}
