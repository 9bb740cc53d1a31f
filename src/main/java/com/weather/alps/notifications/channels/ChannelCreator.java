/*
 * Builds one NotificationChannel for each ChannelInfo constant and registers the whole list with
 * the system NotificationManager in a single call. Nothing happens below API 26, where
 * notification channels do not exist.
 */
package com.weather.alps.notifications.channels;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates or updates the app's notification channels, as defined by {@link ChannelInfo}.
 */
public final class ChannelCreator {

    /**
     * Callers may invoke this on any API level, because the version check keeps the API 26 classes
     * from being touched on older devices.
     */
    public static void installNotificationChannels(final Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Context ctx = Preconditions.checkNotNull(context);
            NotificationManager mgr = Preconditions.checkNotNull((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
            // Registering an ID that already exists updates that channel rather than adding a
            // second one, and settings the user has changed, such as importance, keep the user's
            // values.
            mgr.createNotificationChannels(buildChannelList(ctx));
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static List<NotificationChannel> buildChannelList(final Context context){
        // This code MUST run on api >= 26
        List<NotificationChannel> channels = new ArrayList<>();
        for(ChannelInfo current : ChannelInfo.values()){
            NotificationChannel channel = new NotificationChannel(current.channelId, context.getString(current.nameStrId), current.importance);
            channel.enableLights(current.enableLights);
            // lightColor holds a color resource ID, so it is resolved to an actual color value
            // here before the channel receives it.
            channel.setLightColor(ContextCompat.getColor(context, current.lightColor));
            // A non-empty pattern turns vibration on, so the channel's own setting comes after it.
            channel.setVibrationPattern(current.vibrationPattern);
            channel.enableVibration(current.enableVibration);
            channel.setShowBadge(current.showBadge);
            channel.setDescription(context.getString(current.descriptionStringId));

            channels.add(channel);
        }

        return channels;
    }
}
