package com.weather.alps.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Helpers for the app's notifications.
 */
public final class NotificationUtils {

    /**
     * The screen the app's notifications open, named rather than referenced so notifications do
     * not depend on the front page's code.
     */
    public static final String FRONT_PAGE_ACTIVITY = "com.weather.alps.front.FrontPageActivity";

    private NotificationUtils() {
    }

    /**
     * @return an intent that opens the activity with these extras; a new request code gives a
     * separate intent, the same one updates its extras
     */
    public static PendingIntent getPendingIntent(final Context context, final Class<?> activityClass, final Bundle extras,
                                                 final int requestCode) {
        return getPendingIntent(context, activityClass.getName(), extras, requestCode);
    }

    /**
     * The same, for an activity named by its class name.
     */
    public static PendingIntent getPendingIntent(final Context context, final String activityClassName, final Bundle extras,
                                                 final int requestCode) {
        final Intent intent = new Intent().setClassName(context, activityClassName)
                .putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
