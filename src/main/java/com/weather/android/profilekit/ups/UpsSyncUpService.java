/*
 * Handles one sync-up per intent on the IntentService worker thread. It checks that the request is
 * newer than the last successful sync and that a network is available. It then merges locations
 * through the sync provider and pushes alerts with the stored cookie. Only a successful alert sync
 * records the request time, and every failure path calls syncFailed and returns.
 */
package com.weather.android.profilekit.ups;

import android.app.IntentService;
import android.content.Intent;

import com.weather.android.profilekit.ups.dsx.UpsLocation;
import com.weather.android.profilekit.ups.dsx.UpsProfile;
import com.weather.android.profilekit.ups.exception.UpsException;
import com.weather.android.profilekit.ups.utils.DeviceUtils;
import com.weather.android.profilekit.ups.utils.log.LogUtil;
import com.weather.android.profilekit.ups.utils.log.LoggingMetaTags;

import java.util.List;

public final class UpsSyncUpService extends IntentService {
    public UpsSyncUpService() {
        super("UpsSyncUpService");
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        LogUtil.d("UpsSyncUpService", LoggingMetaTags.TWC_UPS, "onHandleIntent: intent=%s", workIntent);
        if (workIntent == null) { // NOSONAR Android annotations not in place
            return;
        }

        // If we already sync'ed at a more recent time, then just ignore this sync request
        final long userActionSystemTime = workIntent.getLongExtra("com.weather.android.profilekit.UpsSyncUpService.REQUEST_TIME", System.currentTimeMillis());
        if (!UpsSyncState.isReadyToSync(userActionSystemTime)) {
            return;
        }

        // Attribution defaults to true when the extra is missing.
        final boolean needsAttribution = workIntent.getBooleanExtra("com.weather.android.profilekit.UpsSyncUpService.ATTRIBUTION", true);

        if (!DeviceUtils.isNetworkConnected(this)) {
            LogUtil.w("UpsSyncUpService", LoggingMetaTags.TWC_UPS, "onHandleIntent: no network, can't sync.");
            UpsSyncState.syncFailed();
            return;
        }

        try {
            final SyncProvider syncProvider = Ups.getInstance().getSyncProvider();
            if (syncProvider != null) {
                final UpsProfile currentLocalProfile = LiteUpsAccountManager.getInstance().getUpsProfile();

                // A null profile here would throw NullPointerException, which the UpsException
                // catch does not handle. The provider's locations go into a new profile object,
                // and the one returned by the manager is not modified.
                final List<UpsLocation> locations = syncProvider.syncLocations(currentLocalProfile.getLocations());
                final UpsProfile localProfile = currentLocalProfile.withReplacedLocations(locations);

                // A fresh UpsLoginState works here because all of its state lives in preferences.
                if (syncProvider.syncAlerts(new UpsLoginState().getUpsCookie(), localProfile, needsAttribution)) {
                    LogUtil.d("UpsSyncUpService", LoggingMetaTags.TWC_UPS, "onHandleIntent: completed normally.");
                    // Records the request time. Requests made before this one are then dropped by
                    // isReadyToSync.
                    UpsSyncState.syncSucceeded(userActionSystemTime);
                } else {
                    LogUtil.w("UpsSyncUpService", LoggingMetaTags.TWC_UPS, "onHandleIntent: failed.");
                    UpsSyncState.syncFailed();
                }
            } else {
                LogUtil.e("UpsSyncUpService", LoggingMetaTags.TWC_UPS, "onHandleIntent: syncProvider not initialized.");
                UpsSyncState.syncFailed();
            }
        } catch (UpsException e) {
            LogUtil.e("UpsSyncUpService", LoggingMetaTags.TWC_UPS, e, "onHandleIntent: failed.");
            UpsSyncState.syncFailed();
        }
    }
}
