package com.weather.dal2.cache;

import com.google.common.cache.Cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-memory caches whose entries depend on the language; they are dropped together.
 */
public final class LanguageDependentCaches {

    private static final LanguageDependentCaches INSTANCE = new LanguageDependentCaches();

    private final List<Cache<?, ?>> caches = new CopyOnWriteArrayList<>();

    private LanguageDependentCaches() {
    }

    public static LanguageDependentCaches getInstance() {
        return INSTANCE;
    }

    public void add(final Cache<?, ?> cache) {
        caches.add(cache);
    }

    public void invalidateAll() {
        for (final Cache<?, ?> cache : caches) {
            cache.invalidateAll();
        }
    }
}
