package com.weather.alps.push.notifications;

import android.content.Context;
import android.support.annotation.Nullable;

import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.push.ProductType;
import com.weather.alps.push.alertmessages.AlertMessage;
import com.weather.alps.push.notificationdata.AlertNotificationDetails;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts alert notifications. A notification shows every alert that arrived since the user last
 * dismissed it, the newest first.
 */
public final class AlertNotificationCreator {
    private static final String TAG = "AlertNotifCreator";

    /** The alerts each notification shows, by notification id. */
    private static final Map<Integer, List<AlertMessage>> SHOWN_ALERTS = new HashMap<>();

    private AlertNotificationCreator() {
    }

    /**
     * Adds the alert to its notification and posts it.
     *
     * @param fromMesh true for an alert that came over the mesh: it gets the mesh notification
     */
    public static void postNotification(final Context context, final AlertNotificationDetails details, final boolean fromMesh,
                                        final AlertMessage alert) {
        final StandardAlertNotificationCreator<AlertMessage> creator = new StandardAlertNotificationCreator<>(details, fromMesh);
        final List<AlertMessage> alerts;
        synchronized (SHOWN_ALERTS) {
            List<AlertMessage> shown = SHOWN_ALERTS.get(creator.getNotificationId());
            if (shown == null) {
                shown = new ArrayList<>();
                SHOWN_ALERTS.put(creator.getNotificationId(), shown);
            }
            shown.add(0, alert);
            alerts = new ArrayList<>(shown);
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_ALERTS, "postNotification: fromMesh=%s, alerts=%s", fromMesh, alerts);
        creator.postNotification(context, alerts, alert, fromMesh);
    }

    /**
     * The user dismissed the notification: its next alert starts a new one.
     */
    public static void clearAlerts(final int notificationId) {
        synchronized (SHOWN_ALERTS) {
            SHOWN_ALERTS.remove(notificationId);
        }
    }

    /**
     * Makes the text shared from a notification: one line per alert, with the alert's page when
     * the config names one.
     */
    static final class AlertShareMessageFunction<AlertT extends AlertMessage> {
        String apply(final Collection<AlertT> alerts) {
            final StringBuilder message = new StringBuilder();
            for (final AlertT alert : alerts) {
                if (message.length() > 0) {
                    message.append('\n');
                }
                message.append(alert.getPresentationName()).append(": ").append(alert.getContentTitle());
                final String shareUrl = getShareUrl(alert.getProductType());
                if (shareUrl != null) {
                    message.append(' ').append(shareUrl);
                }
            }
            return message.toString();
        }

        @Nullable
        private static String getShareUrl(final ProductType productType) {
            try {
                return ConfigManagerManager.getInstance().getAppConfig().getAlertShareUrl(productType);
            } catch (ConfigException e) {
                LogUtils.w(TAG, LoggingMetaTags.TWC_ALERTS, "getShareUrl: no app config: %s", e);
                return null;
            }
        }
    }
}
