package com.weather.alps.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weather.dalite.util.CacheDirs;
import com.weather.util.android.HandlerExecutor;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Url;

/**
 * Fetches the static map images, through an HTTP client with a disk cache so that a map seen once
 * can be shown again without the network.
 */
public final class MapFetcher {

    private static final MapFetcher INSTANCE = new MapFetcher();
    private static final long CACHE_BYTES = 10L * 1024 * 1024;

    /**
     * The static map requests; the URLs are whole (see {@link MapUtils.StaticMapUrlBuilder}).
     */
    public interface MapWebService {
        @GET
        Call<ResponseBody> getStaticMap(@Url String url);

        /**
         * Answers from the cache only, however old the image; a map that is not cached gives HTTP 504.
         */
        @GET
        @Headers("Cache-Control: only-if-cached, max-stale=2147483647")
        Call<ResponseBody> getStaticMapCacheOnly(@Url String url);
    }

    private MapWebService staticMapWebService;

    private MapFetcher() {
    }

    public static MapFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the client, with its cache in the app's cache directory. Call once, at app start.
     */
    public synchronized void init(final Context context) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .cache(CacheDirs.getCache(new File(context.getCacheDir(), "static_maps"), CACHE_BYTES))
                .build();
        // Every request names its whole URL, so the base URL is never used. Callbacks run on the
        // main thread, where the map module shows the image.
        staticMapWebService = new Retrofit.Builder().baseUrl("http://localhost/").client(client)
                .callbackExecutor(new HandlerExecutor(new Handler(Looper.getMainLooper())))
                .build().create(MapWebService.class);
    }

    public synchronized MapWebService getStaticMapWebService() {
        return staticMapWebService;
    }
}
