/*
 * Builds the body of an alert notification on a builder supplied by the caller. With more than one
 * alert it uses an inbox layout that lists each alert's presentation name and title under a
 * pluralised title; otherwise it uses a big-text layout for the primary alert alone. It then adds
 * a share action whose PendingIntent carries a message made from all the alerts. The fromMesh
 * flag, fixed at construction, selects the mesh or the regular group, icon and notification id,
 * both in addContent and in getNotificationId, so the two stay consistent.
 */
package com.weather.alps.push.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.google.common.base.Preconditions;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.push.alertmessages.AlertMessage;
import com.weather.alps.push.notificationdata.AlertNotificationDetails;
import com.weather.alps.share.PendingIntentShareableMessageSharer;
import com.weather.alps.share.PluralSubjectShareMessageSupport;
import com.weather.alps.util.BitmapUtils;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Collection;

/**
 * standard alert notification
 * if there is more than one alert, shows the alerts in an inbox style
 * sets up intents to the alert list and sharing
 */
final class StandardAlertNotificationCreator<AlertT extends AlertMessage> extends AbstractAlertNotificationCreator<AlertT> {
    private final AlertNotificationDetails alertNotificationDetails;
    /**
     * Created once per creator and reused for every addContent call to turn the alert collection
     * into a shareable message.
     */
    private final AlertNotificationCreator.AlertShareMessageFunction<AlertT> shareableFactory;
    /**
     * Chooses between the mesh and the regular ids, groups and icons.
     */
    private final boolean fromMesh;

    StandardAlertNotificationCreator(AlertNotificationDetails alertNotificationDetails, boolean fromMesh) {
        super(alertNotificationDetails.activityClass, "hourly");
        this.alertNotificationDetails = Preconditions.checkNotNull(alertNotificationDetails);
        this.shareableFactory = new AlertNotificationCreator.AlertShareMessageFunction<>();
        this.fromMesh = fromMesh;

    }

    @Override
    protected void addContent(NotificationCompat.Builder builder, Collection<AlertT> alerts, Context context, AlertT primaryAlert) {
        int alertCount = alerts.size();
        LogUtils.d("StdAlertNotifCreator", LoggingMetaTags.TWC_ALERTS, "addContent(): alertsCount=%s, builder=[%s], alerts=[%s], context=[%s]," +
                " primaryAlert=[%s]", alertCount, builder, alerts, context, primaryAlert);

        NotificationCompat.Style style;
        // Zero alerts also takes the single-alert branch, which reads only primaryAlert. With
        // three alerts, the count 3 is both the plural quantity and the format argument of the
        // title, setNumber(3) is shown, and three inbox lines are added.
        if (alertCount > 1) {
            builder.setContentTitle(context.getResources().getQuantityString(alertNotificationDetails.inboxTitleId, alertCount, alertCount));
            builder.setContentText(primaryAlert.getPresentationName() + ": " + primaryAlert.getContentTitle());
            builder.setNumber(alertCount);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            style = inboxStyle;
            for (AlertT alert : alerts) {
                inboxStyle.addLine(alert.getPresentationName() + ": " + alert.getContentTitle());
            }
            // An empty summary text replaces any default summary line under the expanded content.
            inboxStyle.setSummaryText("");
        } else {
            builder.setContentTitle(primaryAlert.getContentTitle());
            builder.setContentText(primaryAlert.getPresentationName());
            style = new NotificationCompat.BigTextStyle()
                    .bigText(primaryAlert.getPresentationName())
                    .setSummaryText("");
        }
        builder.setStyle(style);
        // Priority 0 is NotificationCompat's default priority.
        builder.setPriority(0);

        // SharingActions
        Context appContext =  AbstractTwcApplication.getAppContext();
        // The sharer is built from the application context rather than the passed context. The
        // alert count is passed on so the share subject can be pluralised.
        PendingIntentShareableMessageSharer shareableMessageSharer = new PendingIntentShareableMessageSharer(appContext,
                new PluralSubjectShareMessageSupport(appContext, alertNotificationDetails.shareSubjectId, 2131755350,
                        2131755347, alertCount));
        PendingIntent pendingIntent;
        NotificationId notificationId = alertNotificationDetails.notificationId;
        // Only the mesh branch sets a large icon. Each branch keys the share PendingIntent with
        // the same id that getNotificationId returns for that mode.
        if (fromMesh) {
            builder.setGroup(notificationId.getMeshGroup());
            builder.setSmallIcon(primaryAlert.getMeshIconDrawableId());
            builder.setLargeIcon(BitmapUtils.getBitmap(context, 2131230889));
            pendingIntent = shareableMessageSharer.getPendingIntent(shareableFactory.apply(alerts), notificationId.getMeshNotificationId());
        } else {
            builder.setGroup(notificationId.getGroup());
            builder.setSmallIcon(primaryAlert.getSmallIconDrawableId());
            pendingIntent = shareableMessageSharer.getPendingIntent(shareableFactory.apply(alerts), notificationId.getNotificationId());
        }
        builder.addAction(2131230873, context.getResources().getString(2131755346), pendingIntent);
    }

    /**
     * Returns the same mesh or regular id used for the share intent in addContent.
     */
    @Override
    public int getNotificationId() {
        final NotificationId notificationId = alertNotificationDetails.notificationId;
        if (fromMesh) {
            return notificationId.getMeshNotificationId();
        } else {
            return notificationId.getNotificationId();
        }
    }

    /**
     * The channel is taken from the shared channel info and is the same whether or not the
     * notification came from the mesh.
     */
    @Override
    public String getNotificationChannel() {
        return alertNotificationDetails.notificationId.getChannelInfo().channelId;
    }
}
