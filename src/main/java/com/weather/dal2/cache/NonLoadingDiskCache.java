package com.weather.dal2.cache;

import com.google.common.io.Files;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cache of strings in files, one file per key, in a folder of the app's cache directory. It never
 * loads anything itself: callers put what they fetched. An entry older than the maximum age reads as
 * absent; past the maximum size the oldest entries are deleted.
 */
public final class NonLoadingDiskCache {

    private static final List<NonLoadingDiskCache> OPENED = new CopyOnWriteArrayList<>();

    private final String name;
    private final long maxBytes;
    private final long maxAgeMs;

    private NonLoadingDiskCache(final String name, final long maxBytes, final long maxAgeMs) {
        this.name = name;
        this.maxBytes = maxBytes;
        this.maxAgeMs = maxAgeMs;
    }

    /**
     * Opens (creating it if needed) the cache folder called name.
     */
    public static NonLoadingDiskCache open(final int maxMegabytes, final int maxAgeMinutes, final String name) throws IOException {
        final NonLoadingDiskCache cache = new NonLoadingDiskCache(name, maxMegabytes * 1024L * 1024L, maxAgeMinutes * 60_000L);
        final File dir = cache.dir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create cache directory " + dir);
        }
        OPENED.add(cache);
        return cache;
    }

    /**
     * Deletes the entries of every opened cache.
     */
    public static void clearAll() {
        for (final NonLoadingDiskCache cache : OPENED) {
            final File[] files = cache.dir().listFiles();
            for (final File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
    }

    /**
     * @return the stored value, or null when there is none or it is older than the maximum age
     */
    public String get(final String key) {
        final File file = new File(dir(), key);
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > maxAgeMs) {
            return null;
        }
        try {
            return Files.asCharSource(file, StandardCharsets.UTF_8).read();
        } catch (IOException e) {
            LogUtils.w("NonLoadingDiskCache", LoggingMetaTags.TWC_DAL_CACHE, e, "get: cannot read %s", file);
            return null;
        }
    }

    /**
     * @return when the entry was stored, or null when there is none
     */
    public Long getLastModified(final String key) {
        final File file = new File(dir(), key);
        return file.isFile() ? file.lastModified() : null;
    }

    public void put(final String key, final CharSequence value) {
        final File dir = dir();
        try {
            dir.mkdirs();
            Files.asCharSink(new File(dir, key), StandardCharsets.UTF_8).write(value);
        } catch (IOException e) {
            LogUtils.w("NonLoadingDiskCache", LoggingMetaTags.TWC_DAL_CACHE, e, "put: cannot write %s", key);
            return;
        }
        final File[] files = dir.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long total = 0;
        for (final File file : files) {
            total += file.length();
            if (total > maxBytes) {
                file.delete();
            }
        }
    }

    public void remove(final String key) {
        new File(dir(), key).delete();
    }

    private File dir() {
        return new File(AbstractTwcApplication.getAppContext().getCacheDir(), name);
    }
}
