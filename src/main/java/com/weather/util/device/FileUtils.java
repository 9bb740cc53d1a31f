package com.weather.util.device;

import android.support.annotation.Nullable;

import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.File;
import java.io.IOException;

/**
 * Files in the app's cache directory, and clearing directories.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** @return the cache file, or null when it does not exist */
    @Nullable
    public static File getCacheFile(String name) {
        final File file = cacheFile(name);
        return file.exists() ? file : null;
    }

    /** @return the cache file, made empty if it did not exist; null when it cannot be made */
    @Nullable
    public static File createCacheFile(String name) {
        final File file = cacheFile(name);
        try {
            file.createNewFile();
            return file;
        } catch (IOException e) {
            LogUtils.e("FileUtils", LoggingMetaTags.TWC_GENERAL, e, "createCacheFile: failed. name=%s", name);
            return null;
        }
    }

    /** @return true when the cache file was deleted */
    public static boolean deleteCacheFile(String name) {
        return cacheFile(name).delete();
    }

    /** Deletes everything in directory, keeping the directory itself. */
    public static void clearDirectory(@Nullable File directory) {
        final File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            if (!file.delete()) {
                LogUtils.w("FileUtils", LoggingMetaTags.TWC_GENERAL, "clearDirectory: not deleted. file=%s", file);
            }
        }
    }

    private static File cacheFile(String name) {
        return new File(AbstractTwcApplication.getAppContext().getCacheDir(), name);
    }
}
