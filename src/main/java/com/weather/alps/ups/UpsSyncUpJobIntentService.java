package com.weather.alps.ups;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.push.ProductType;
import com.weather.alps.push.PushUtils;
import com.weather.alps.ups.dsx.UpsProfile;
import com.weather.alps.ups.dsx.UpsService;
import com.weather.alps.ups.exception.TransientHttpResponseException;
import com.weather.alps.ups.exception.UpsUnrecoverableException;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.config.ConfigException;
import com.weather.util.enums.AlertType;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Syncs the device's UPS profile up: logs in, reads the profile, sets up the push endpoint and the
 * language, and makes the profile's alert services match the saved locations' alerts.
 */
public class UpsSyncUpJobIntentService extends JobIntentService {
    private static final String TAG = "UpsSyncUpJobIntentService";
    private static final int JOB_ID = 2773802;
    private static final String EXTRA_REQUEST_TIME = "com.weather.alps.ups.UpsSyncUpJobIntentService.REQUEST_TIME";
    private static final String EXTRA_STOP_ALERTS = "com.weather.alps.ups.UpsSyncUpJobIntentService.STOP_ALERTS";

    /**
     * Enqueues a sync if the profile changed since the last one (or a scheduled sync has not
     * succeeded yet), or if forced.
     *
     * @param reason who asks, for the log
     * @param stopAlerts the sync turns the endpoint and every alert service off
     * @param force sync even if nothing changed
     */
    public static void requestSyncIfNeeded(final String reason, final Context context, final boolean stopAlerts, final boolean force) {
        final UpsSyncState.UpsSyncUpInfo info = UpsSyncState.getSyncInfo();
        LogUtils.d(TAG, LoggingMetaTags.TWC_UPS, "requestSyncIfNeeded: reason=%s, dirty=%s, pending=%s, lastSyncTime=%s, force=%s",
                reason, info.profileDirty, info.syncPending, info.lastSyncTime, force);
        if (force || info.profileDirty || info.syncPending) {
            UpsSyncState.syncScheduled();
            final Intent intent = new Intent()
                    .putExtra(EXTRA_REQUEST_TIME, System.currentTimeMillis())
                    .putExtra(EXTRA_STOP_ALERTS, stopAlerts);
            enqueueWork(context, UpsSyncUpJobIntentService.class, JOB_ID, intent);
        }
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // A sync for a later request already covered this one.
        final long requestTime = intent.getLongExtra(EXTRA_REQUEST_TIME, System.currentTimeMillis());
        if (!UpsSyncState.isReadyToSync(requestTime)) {
            return;
        }
        final boolean stopAlerts = intent.getBooleanExtra(EXTRA_STOP_ALERTS, false);
        final UpsAccountManager accountManager = UpsAccountManager.getInstance();
        try {
            // Reading the profile logs in first if needed.
            final UpsProfile profile = accountManager.getUpsProfile();
            final String channelName = ConfigManagerManager.getInstance().getAppConfig().upsChannelSuffix;
            accountManager.setupEndPoint(PushUtils.getPushTokenFromSharedPrefs(this), channelName, !stopAlerts);
            accountManager.setupLanguage(this);
            syncAlertServices(profile, stopAlerts);
            UpsSyncState.syncSucceeded(requestTime);
            LogUtils.d(TAG, LoggingMetaTags.TWC_UPS, "onHandleWork: completed normally.");
        } catch (TransientHttpResponseException | UpsUnrecoverableException | ConfigException e) {
            LogUtils.e(TAG, LoggingMetaTags.TWC_UPS, e, "onHandleWork: failed.");
            UpsSyncState.syncFailed();
        }
    }

    /**
     * One service per saved location (favourites and follow-me) and alert product, enabled when
     * the location has that alert on; services of locations no longer saved are deleted.
     */
    private static void syncAlertServices(final UpsProfile profile, final boolean stopAlerts)
            throws TransientHttpResponseException, UpsUnrecoverableException {
        final UpsServiceManager serviceManager = UpsServiceManager.getInstance();
        final List<SavedLocation> locations = new ArrayList<>(FixedLocations.getInstance().viewLocations());
        final SavedLocation followMe = FollowMe.getInstance().getLocation();
        if (followMe != null) {
            locations.add(followMe);
        }
        final Set<String> locationIds = new HashSet<>();
        for (final SavedLocation location : locations) {
            // Follow-me may be at a favourite's place: one set of services each place.
            if (!locationIds.add(profile.getLocationId(location))) {
                continue;
            }
            for (final ProductType productType : ProductType.values()) {
                final boolean enabled = !stopAlerts && location.hasAlert(AlertType.valueOf(productType.name()));
                serviceManager.updateLocationAlertService(profile, location, productType, enabled);
            }
        }
        for (final UpsService service : profile.getServices()) {
            if (!locationIds.contains(service.getDoc().getLocation())) {
                serviceManager.deleteService(service.getId());
            }
        }
    }
}
