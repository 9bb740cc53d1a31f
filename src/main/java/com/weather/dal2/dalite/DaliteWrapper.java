package com.weather.dal2.dalite;

import android.content.Context;

import com.weather.dal2.config.DalConfig;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dalite.util.CacheDirs;
import com.weather.util.device.LocaleUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The client of the dalite server (Retrofit over OkHttp, with an HTTP cache in the app's cache
 * directory): the location search. Its base URL comes from the DAL config.
 */
public final class DaliteWrapper {

    private static final long CACHE_BYTES = 5L * 1024 * 1024;

    /** The location search, answering {@code {"locations":[SavedLocation json...]}}. */
    interface LocationSearch {
        @GET("v3/location/search?format=json")
        Call<Locations> search(@Query("query") String query, @Query("language") String language, @Query("apiKey") String apiKey);
    }

    static final class Locations {
        List<SavedLocation> locations;
    }

    private final OkHttpClient client;
    private final String apiKey;
    private String baseUrl;
    private LocationSearch locationSearch;

    public DaliteWrapper(final Context context, final String apiKey) {
        this.apiKey = apiKey;
        client = new OkHttpClient.Builder()
                .cache(CacheDirs.getCache(new File(context.getCacheDir(), "dalite"), CACHE_BYTES))
                .build();
        setBaseUrl(DalConfig.getDefaultDaliteUrl());
    }

    /**
     * Points the wrapper at another server; baseUrl ends with '/'.
     */
    public synchronized void setBaseUrl(final String baseUrl) {
        if (!baseUrl.equals(this.baseUrl)) {
            this.baseUrl = baseUrl;
            locationSearch = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(LocationSearch.class);
        }
    }

    /**
     * Looks up the places matching query; blocks.
     *
     * @throws IOException when the search fails; an interrupted search has an InterruptedIOException as its cause
     */
    public Set<SavedLocation> getLocations(final String query) throws IOException {
        final LocationSearch search;
        synchronized (this) {
            search = locationSearch;
        }
        final Response<Locations> response;
        try {
            response = search.search(query, LocaleUtils.getFormattedLocaleAdjustedToSupportTurbo("-"), apiKey).execute();
        } catch (IOException e) {
            throw new IOException("Location search failed: " + query, e);
        }
        final Locations body = response.body();
        if (!response.isSuccessful() || body == null || body.locations == null) {
            throw new IOException("Location search failed: HTTP " + response.code());
        }
        LogUtils.d("DaliteWrapper", LoggingMetaTags.TWC_DAL_NET, "getLocations: query=%s, found=%s", query, body.locations.size());
        return new LinkedHashSet<>(body.locations);
    }
}
