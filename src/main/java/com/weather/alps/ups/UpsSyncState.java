/*
 * Records in a preference store, guarded by one static lock, whether the profile has changed,
 * whether a sync is pending, and when the last successful sync happened. profileDirty marks a
 * change. syncScheduled then turns the dirty flag into a pending sync. syncSucceeded records the
 * time and clears pending. isReadyToSync turns away requests older than the last successful sync.
 * getSyncInfo reads all three values under the lock as one snapshot.
 */
package com.weather.alps.ups;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;

/**
 * Thread-safe storage for sync state
 */
public final class UpsSyncState {
    private static final String LOG_TAG = "UpsSyncState";
    /**
     * Shared by every method here, so reads and writes of the three keys never interleave.
     */
    private static final Object SYNC_STATE_LOCK = new Object();
    private static final Prefs<UpsSyncPrefs.Keys> UPS_SYNC_PREFS = UpsSyncPrefs.getInstance();

    /**
     * Immutable snapshot of the stored values. lastSyncTime is -1 when no sync has succeeded.
     */
    static final class UpsSyncUpInfo{
        final boolean syncPending;
        final boolean profileDirty;
        final long lastSyncTime;

        UpsSyncUpInfo(final boolean syncPending, final boolean profileDirty, final long lastSyncTime) {
            this.syncPending = syncPending;
            this.profileDirty = profileDirty;
            this.lastSyncTime = lastSyncTime;
        }
    }

    public static void profileDirty(){
        synchronized (SYNC_STATE_LOCK) {
            UPS_SYNC_PREFS.edit()
                    .putBoolean(UpsSyncPrefs.Keys.UPS_PROFILE_DIRTY, true)
                    .apply();
        }
    }

    /**
     * Clears dirty and sets pending in a single edit made under the lock.
     */
    static void syncScheduled() {
        synchronized (SYNC_STATE_LOCK) {
            UPS_SYNC_PREFS.edit()
                    .putBoolean(UpsSyncPrefs.Keys.UPS_PROFILE_DIRTY, false)
                    .putBoolean(UpsSyncPrefs.Keys.UPS_SYNC_PENDING, true)
                    .apply();
        }
    }

    /**
     * The given time becomes the cutoff isReadyToSync uses to drop older requests.
     */
    static void syncSucceeded(final long successfulSyncTime) {
        synchronized (SYNC_STATE_LOCK) {
            UPS_SYNC_PREFS.edit()
                    .putLong(UpsSyncPrefs.Keys.UPS_LAST_SUCCESSFUL_SYNC_UP_TIME, successfulSyncTime)
                    .putBoolean(UpsSyncPrefs.Keys.UPS_SYNC_PENDING, false)
                    .apply();
        }
    }

    static void syncFailed() {
    }

    /**
     * Missing keys read as false, false and -1.
     */
    static UpsSyncUpInfo getSyncInfo() {
        synchronized (SYNC_STATE_LOCK){
            final boolean syncPending = UPS_SYNC_PREFS.getBoolean(UpsSyncPrefs.Keys.UPS_SYNC_PENDING, false);
            final boolean profileDirty = UPS_SYNC_PREFS.getBoolean(UpsSyncPrefs.Keys.UPS_PROFILE_DIRTY, false);
            final long lastSyncTime = UPS_SYNC_PREFS.getLong(UpsSyncPrefs.Keys.UPS_LAST_SUCCESSFUL_SYNC_UP_TIME, -1L);
            return new UpsSyncUpInfo(syncPending, profileDirty, lastSyncTime);
        }
    }

    /**
     *
     * @param requestTime - the time this request was made
     * @return true if the profile can be sync'ed to UPS
     */
    static boolean isReadyToSync(final long requestTime) {
        // Example: with the last sync at 2000, a request from 1500 returns false and clears
        // pending, while one from 2500 returns true. With no sync yet the stored time is -1, so
        // any request time of 0 or more is ready.
        synchronized (SYNC_STATE_LOCK) {
            final long lastSyncTime = UPS_SYNC_PREFS.getLong(UpsSyncPrefs.Keys.UPS_LAST_SUCCESSFUL_SYNC_UP_TIME, -1L);
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_UPS, "isReadyToSync: lastSyncTime=%s", lastSyncTime);
            // A sync for a request made after this one already covered it, so the request is
            // dropped and pending is cleared. Equal times still count as ready.
            if (lastSyncTime > requestTime) {
                LogUtils.w(LOG_TAG, LoggingMetaTags.TWC_UPS, "isReadyToSync: sync'ed at time %s, ignoring request from time %s", lastSyncTime, requestTime);
                UPS_SYNC_PREFS.edit().putBoolean(UpsSyncPrefs.Keys.UPS_SYNC_PENDING, false).apply();
                return false;
            }
        }
        // Reached only when the stored time is not later than the request, and nothing is written
        // on this path.
        return true;
    }

    private static final class UpsSyncPrefs {
        private static final Prefs<Keys> INSTANCE = new Prefs<Keys>("TWC_UPS_SYNC_PREFS");

        public static Prefs<Keys> getInstance() {
            return INSTANCE;
        }

        enum Keys {
            /** This is true if a sync is pending. */
            UPS_SYNC_PENDING,
            /**
             * Written only by syncSucceeded; read with -1 as the default.
             */
            UPS_LAST_SUCCESSFUL_SYNC_UP_TIME,
            UPS_PROFILE_DIRTY
        }
    }


}
