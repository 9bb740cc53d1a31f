package com.weather.alps.push.notificationdata;

import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;

import com.weather.alps.R;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.notifications.NotificationUtils;

/**
 * What a kind of alert notification is made of: the screen it opens, its title when it holds
 * several alerts, the subject of its shared message and its notification.
 */
public final class AlertNotificationDetails {

    /**
     * Significant weather alerts; they open the front page.
     */
    public static final AlertNotificationDetails SIGNIFICANT_WEATHER = new AlertNotificationDetails(NotificationUtils.FRONT_PAGE_ACTIVITY,
            R.plurals.alert_inbox_title, R.string.alert_share_subject, NotificationId.SIGNIFICANT_WEATHER);

    /** The class name of the activity the notification opens. */
    public final String activityClass;
    /** A count of alerts is both its quantity and its format argument. */
    @PluralsRes public final int inboxTitleId;
    /** The subject of a shared single alert. */
    @StringRes public final int shareSubjectId;
    public final NotificationId notificationId;

    private AlertNotificationDetails(final String activityClass, @PluralsRes final int inboxTitleId, @StringRes final int shareSubjectId,
                                     final NotificationId notificationId) {
        this.activityClass = activityClass;
        this.inboxTitleId = inboxTitleId;
        this.shareSubjectId = shareSubjectId;
        this.notificationId = notificationId;
    }
}
