package com.weather.dal2.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.weather.dal2.net.Receiver;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An in-memory cache of at most maxEntries values, each kept maxAgeMinutes after it was loaded.
 * Values are loaded by the loader on a background thread.
 *
 * @param <K> key type
 * @param <V> value type
 */
public final class MemCache<K, V> {

    private final LoadingCache<K, V> loadingCache;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "MemCache");
        thread.setDaemon(true);
        return thread;
    });

    public MemCache(final CacheLoader<K, V> loader, final int maxEntries, final int maxAgeMinutes, final EnumSet<BaseCache.Policy> policies) {
        loadingCache = CacheBuilder.newBuilder()
                .maximumSize(maxEntries)
                .expireAfterWrite(maxAgeMinutes, TimeUnit.MINUTES)
                .build(loader);
    }

    public LoadingCache<K, V> getLoadingCache() {
        return loadingCache;
    }

    /**
     * Gets the value for key on a background thread: the cached one, or a newly loaded one when
     * there is none or forced is true. The result goes to receiver.onCompletion; a failure goes to
     * receiver.onError with the loader's exception as the cause.
     */
    public <U> void asyncFetch(final K key, final boolean forced, final Receiver<V, U> receiver, final U userData) {
        executor.execute(() -> {
            final V value;
            try {
                if (forced) {
                    loadingCache.invalidate(key);
                }
                value = loadingCache.get(key);
            } catch (Exception e) {
                receiver.onError(e, userData);
                return;
            }
            receiver.onCompletion(value, userData);
        });
    }
}
