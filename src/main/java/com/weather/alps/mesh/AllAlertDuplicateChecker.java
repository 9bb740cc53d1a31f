/*
 * Records alert keys in a private preferences file, each mapped to the wall-clock time it was
 * added, so a caller can ask when a key was first seen. Every addKey also schedules a background
 * sweep that deletes entries older than six hours. One instance per process is created lazily
 * under a lock.
 */
package com.weather.alps.mesh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Calendar;
import java.util.Set;

/**
 * Keeps alert keys with the time they were added, so repeated alerts can be detected. Keys older than six hours are removed.
 */
public final class AllAlertDuplicateChecker implements DuplicateChecker {
    private static final Object LOCK = new Object();
    private static DuplicateChecker instance;
    private final SharedPreferences prefs;

    /**
     * The lock keeps two threads from each building an instance; after the first call, the same
     * object is returned every time.
     */
    public static DuplicateChecker get(final Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AllAlertDuplicateChecker(context);
            }
            return instance;
        }
    }

    private AllAlertDuplicateChecker(final Context context) {
        // Uses the application context, so the singleton does not keep a shorter-lived context
        // alive.
        this.prefs = context.getApplicationContext().getSharedPreferences("ids", Context.MODE_PRIVATE);
    }

    @Override
    public String getKeyForDuplicateCheck(final String key) {
        LogUtils.d("AllAlertDuplicateC", LoggingMetaTags.TWC_MESH, "getKeyForDuplicateCheck key={%s}", key);
        return key;
    }

    @Override
    public long getOriginalTime(String key) {
        // Returns -1 for a key that was never added or has already been swept.
        return this.prefs.getLong(key, -1);
    }

    @Override
    public void addKey(final String key) {
        LogUtils.d("AllAlertDuplicateC", LoggingMetaTags.TWC_MESH, "addKey key={%s}", key);
        // apply() commits the write asynchronously; the sweep is then queued separately and sees
        // whatever the preferences hold when it runs.
        this.prefs.edit().putLong(key, System.currentTimeMillis()).apply();
        removeOldKeys();
    }

    private void removeOldKeys() {
        final SharedPreferences prefs = this.prefs;
        Runnable runnable = () -> {
            LogUtils.d("AllAlertDuplicateC", LoggingMetaTags.TWC_MESH, "removeOldKeys.run");
            Calendar cutoff = Calendar.getInstance();
            // keys expire after six hours
            cutoff.add(Calendar.HOUR, -Math.abs(6));

            Calendar alertTime = Calendar.getInstance();
            SharedPreferences.Editor editor = prefs.edit();

            Set <String> alertHashs = prefs.getAll().keySet();
            for (String alertHash : alertHashs) {
                long time = prefs.getLong(alertHash, 0);
                alertTime.setTimeInMillis(time);
                // Example: a key stored at 09:00 is removed by any sweep that runs after 15:00 the
                // same day.
                if (alertTime.before(cutoff)) {
                    editor.remove(alertHash);
                }
            }
            editor.apply();
        };

        // AsyncTask's shared serial executor runs sweeps one at a time, off the calling thread.
        AsyncTask.SERIAL_EXECUTOR.execute(runnable);
    }
}
