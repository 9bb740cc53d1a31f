package com.weather.alps.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weather.alps.push.notifications.AlertNotificationCreator;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

/**
 * Told when the user dismisses an alert notification or the mesh's ongoing one; each extra carries
 * the dismissed notification's id.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationDismissReceiver";
    /** Set by the mesh's ongoing notification (see MeshControlJobIntentService.getOnDismissedIntent). */
    private static final String MESH_NOTIFICATION_KEY = "com.weather.alps.mesh.FROM_ONGOING_MESH";
    private static final String ALERT_NOTIFICATION_KEY = "com.weather.alps.push.ALERT_NOTIFICATION";

    /**
     * @return the intent an alert notification sends when dismissed
     */
    public static PendingIntent getAlertDismissedIntent(final Context context, final int notificationId) {
        final Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra(ALERT_NOTIFICATION_KEY, notificationId);
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, 0);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_ALERTS, "onReceive: extras=%s", LogUtils.extrasToString(intent));
        if (intent.hasExtra(ALERT_NOTIFICATION_KEY)) {
            AlertNotificationCreator.clearAlerts(intent.getIntExtra(ALERT_NOTIFICATION_KEY, 0));
        }
        if (intent.hasExtra(MESH_NOTIFICATION_KEY)) {
            // The mesh notification stays away for its timeout from now (MeshUtils.shouldShowMeshNotification).
            TwcPrefs.getInstance().edit().putLong(TwcPrefs.Keys.MESH_NOTIFICATION_LAST_SHOWN_TIMESTAMP, System.currentTimeMillis()).apply();
        }
    }
}
