/*
 * Records sync progress in shared preferences under one static lock: the start time of the last
 * successful sync and a pending flag. isReadyToSync rejects a request whose time is earlier than
 * the last success and clears the pending flag, so a request already covered by a later sync is
 * dropped. syncFailed records nothing.
 */
package com.weather.android.profilekit.ups;

import com.weather.android.profilekit.ups.utils.log.LogUtil;
import com.weather.android.profilekit.ups.utils.log.LoggingMetaTags;

public final class UpsSyncState {
    private static final Object syncStateLock = new Object();

    static void syncSucceeded(final long systemTimeAtSyncStart) {
        synchronized (syncStateLock) {
            Ups.getInstance().getPreferences().edit().putLong("UPS_LAST_SUCCESSFUL_SYNC_UP_TIME", systemTimeAtSyncStart).putBoolean("UPS_SYNC_PENDING", false).apply();
        }
    }

    static void syncFailed() {
    }

    static boolean isReadyToSync(final long userActionSystemTime) {
        synchronized (syncStateLock) {
            // The value is -1 when no sync has succeeded, so any non-negative time passes. For
            // example, if the last sync was at 1000, a request at 999 is rejected and a request at
            // 1000 passes.
            final long lastSyncTime = Ups.getInstance().getPreferences().getLong("UPS_LAST_SUCCESSFUL_SYNC_UP_TIME", -1L);
            LogUtil.d("UpsSyncState", LoggingMetaTags.TWC_UPS, "isReadyToSync: lastSyncTime=%s", lastSyncTime);
            if (lastSyncTime > userActionSystemTime) {
                LogUtil.w("UpsSyncState", LoggingMetaTags.TWC_UPS, "isReadyToSync: sync'ed at time %s, ignoring request from time %s", lastSyncTime, userActionSystemTime);
                Ups.getInstance().getPreferences().edit().putBoolean("UPS_SYNC_PENDING", false).apply();
                return false;
            }
            return true;
        }
    }
}
