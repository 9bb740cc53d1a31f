package com.weather.alps.push.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.weather.alps.R;
import com.weather.alps.notifications.NotificationUtils;
import com.weather.alps.push.AlertResponseField;
import com.weather.alps.push.NotificationDismissReceiver;
import com.weather.alps.push.alertmessages.AlertMessage;

import java.util.Collection;

/**
 * Posts the notification of a set of alerts: the parts every alert notification has (the screen a
 * tap opens, the dismissal report, the colour) here, the content in {@link #addContent}.
 */
abstract class AbstractAlertNotificationCreator<AlertT extends AlertMessage> {
    private final String activityClass;
    private final String moduleId;

    /**
     * @param activityClass the class name of the activity a tap opens
     * @param moduleId      the part of that screen the alerts belong to
     */
    AbstractAlertNotificationCreator(final String activityClass, final String moduleId) {
        this.activityClass = activityClass;
        this.moduleId = moduleId;
    }

    /**
     * Sets the title, text, style, icons, group and actions.
     *
     * @param primaryAlert the newest alert, one of alerts
     */
    protected abstract void addContent(NotificationCompat.Builder builder, Collection<AlertT> alerts, Context context, AlertT primaryAlert);

    public abstract int getNotificationId();

    public abstract String getNotificationChannel();

    /**
     * Posts (or replaces) the notification of these alerts. A tap opens the activity on the
     * primary alert's product; dismissing it reaches the {@link NotificationDismissReceiver}.
     */
    void postNotification(final Context context, final Collection<AlertT> alerts, final AlertT primaryAlert, final boolean fromMesh) {
        final Bundle extras = new Bundle();
        extras.putString("com.weather.moduleId", moduleId);
        extras.putString(AlertResponseField.PRODUCT.getName(), primaryAlert.getProductType().getProductName());
        extras.putBoolean(AlertResponseField.FROM_MESH.getName(), fromMesh);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannel())
                .setContentIntent(NotificationUtils.getPendingIntent(context, activityClass, extras, getNotificationId()))
                .setDeleteIntent(NotificationDismissReceiver.getAlertDismissedIntent(context, getNotificationId()))
                .setColor(ContextCompat.getColor(context, R.color.defaultNotificationColor));
        addContent(builder, alerts, context, primaryAlert);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(getNotificationId(), builder.build());
        }
    }
}
