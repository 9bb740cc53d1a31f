/*
 * Keeps a process-wide set of absolute directory paths used by OkHttp caches, rejects a directory
 * that is already registered, and evicts cached entries by URL prefix. getCache registers the
 * directory before building the Cache, and OkHttp reads the Cache's second argument as a maximum
 * size in bytes.
 */
package com.weather.dalite.util;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Cache;
import okhttp3.Request;

public final class CacheDirs {
    public static final Set<String> CACHE_DIRS = Collections.synchronizedSet(new HashSet<String>());

    static File addCacheDir(File dir) {
        String path = Preconditions.checkNotNull(dir).getAbsolutePath();
        // Paths are compared by absolute form, so relative and absolute spellings of one directory
        // collide; a repeat throws IllegalArgumentException and the set stays unchanged.
        Preconditions.checkArgument(!CACHE_DIRS.contains(path),
                "Cache Directory '" + path + "' already in use! Did you create another instance that uses it?");
        CACHE_DIRS.add(path);
        return dir;
    }

    /**
     * A directory registered here stays in CACHE_DIRS, so a second getCache call on it fails.
     */
    public static Cache getCache(File dir, long ttl) {
        return new Cache(Preconditions.checkNotNull(addCacheDir(dir)), ttl);
    }

    public static void removeCacheEntry(Cache cache, Request request) {
        if (request != null && request.url() != null) {
            removeCacheEntry(cache, request.url().toString());
        }
    }

    public static void removeCacheEntry(Cache cache, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        // An IOException while walking the cache ends the loop silently, and entries not yet
        // visited stay in place.
        try {
            Iterator<String> iterator = cache.urls();

            while (iterator.hasNext()) {
                String next = iterator.next();
                // Prefix match: passing a URL without its query string evicts every cached variant
                // of it, and Iterator.remove evicts the entry from the cache itself.
                if (next != null && next.startsWith(url)) {
                    iterator.remove();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
