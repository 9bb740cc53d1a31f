/*
 * Keeps the ongoing temperature notification in step with the user's setting and saved locations.
 * enqueueWork queues a job, and onHandleWork then reads the setting, takes the first saved
 * location with the temperature alert, loads its stored weather and posts the notification. When
 * there is nothing to show, it cancels the notification instead. Posting and cancelling share the
 * ONGOING_TEMP id, so each post replaces the last one and cancelNotification removes whichever is
 * shown.
 */
package com.weather.alps.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.weather.alps.analytics.LocalyticsOTNTapEvent;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.PlusThreeFacade;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.facade.WxIcons;
import com.weather.alps.locations.LocationManager;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.List;

/**
 * Posts the ongoing temperature notification: the current temperature of the saved location that
 * has the temperature alert, from its last weather data. With the setting off or no such location,
 * the notification is removed.
 */
public class OngoingTempNotificationJobIntentService extends JobIntentService {
    private static final String TAG = "OngoingTempJIS";
    /**
     * JobIntentService requires one job id for all work enqueued for the same class, so every call
     * passes this constant.
     */
    private static final int JOB_ID = 2773801;

    /**
     * Posts the notification anew, in the background.
     */
    public static void enqueueWork(@NonNull final Context context) {
        enqueueWork(context, OngoingTempNotificationJobIntentService.class, JOB_ID, new Intent(context, OngoingTempNotificationJobIntentService.class));
    }

    public static void cancelNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Uses the id that notify posts under, so it removes the notification whichever
            // location it showed.
            notificationManager.cancel(NotificationId.ONGOING_TEMP.getNotificationId());
        }
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        final Context context = getApplicationContext();
        // Follow-me comes first, then the favourites in their order; only the first entry is
        // shown, so a follow-me location with the alert wins over any favourite.
        final List<SavedLocation> locations = LocationManager.getInstance().getOngoingTempLocations();
        if (!OngoingTempNotificationHelper.isOngoingTempEnabled() || locations.isEmpty()) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_ONGOING_TEMP, "onHandleWork: off or no location, cancel");
            cancelNotification(context);
            return;
        }
        final SavedLocation location = locations.get(0);
        final PlusThreeFacade data = new WeatherDataStore(context).load(location);
        // Without data the method returns without cancelling, so a notification already shown
        // stays as it was until data is stored.
        if (data == null || data.getCurrentData().isEmpty()) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_ONGOING_TEMP, "onHandleWork: no data yet for %s", location);
            return;
        }
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id means a new post replaces the previous notification; setOnlyAlertOnce
            // keeps the update from sounding again.
            notificationManager.notify(NotificationId.ONGOING_TEMP.getNotificationId(), buildNotification(context, location, data.getCurrentData()));
        }
    }

    /**
     * A tap opens the front page on the location.
     */
    private static Notification buildNotification(final Context context, final SavedLocation location, final CurrentWeatherFacade current) {
        final NotificationId notificationId = NotificationId.ONGOING_TEMP;
        final Bundle extras = new Bundle();
        extras.putBoolean("com.weather.alps.otn.ON_GOING_TEMPERATURE_NOTIFICATION", true);
        extras.putString("com.weather.alps.otn.CTA", LocalyticsOTNTapEvent.CTAValue.NOTIFICATION.toPermanentString());
        // The location travels as its latLong, the same form that
        // LocationManager.setToWidgetLocation matches saved locations by.
        extras.putString("com.weather.alps.ui.LOCATION_KEY", location.getLatLong());

        // The request code is the notification id, so with FLAG_UPDATE_CURRENT each post refreshes
        // the extras of one pending intent instead of adding another.
        return new NotificationCompat.Builder(context, notificationId.getChannelInfo().channelId)
                .setSmallIcon(WxIcons.getDrawableId(current.getSkyCode()))
                .setContentTitle(current.getCurrentTemp().formatShort() + " " + location.getDisplayName())
                .setContentText(current.getPhrase())
                .setContentIntent(NotificationUtils.getPendingIntent(context, NotificationUtils.FRONT_PAGE_ACTIVITY, extras,
                        notificationId.getNotificationId()))
                .setGroup(notificationId.getGroup())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
