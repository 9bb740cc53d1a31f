package com.weather.alps.notifications.channels;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

import com.weather.alps.R;

/**
 * Notification channels were first introduced in Android 8.0.
 *
 * This class is used to define an enum of notification channels with default properties needed to create the NotificationChannel
 */
@TargetApi(Build.VERSION_CODES.O)
public enum ChannelInfo {
    /**
     * Channel ids are stored by the system and tied to the user's channel settings. Renaming an id
     * creates a separate channel and leaves the old one in place.
     */
    ONGOING_TEMP("ongoing-temp", R.string.channel_ongoing_temp_name, NotificationManager.IMPORTANCE_LOW, false, R.color.defaultNotificationColor, false, Constants.VIBRATE_PATTERN, false, R.string.channel_ongoing_temp_description),
    /**
     * This is the only channel with lights and a launcher badge enabled, and its importance is the
     * highest of the four.
     */
    SIGNIFICANT_WEATHER("significant-weather", R.string.channel_significant_name, NotificationManager.IMPORTANCE_DEFAULT, true, R.color.defaultNotificationColor, false, Constants.VIBRATE_PATTERN, true, R.string.channel_significant_description),
    ONGOING_MESH("ongoing-mesh", R.string.channel_ongoing_mesh_name, NotificationManager.IMPORTANCE_MIN, false, R.color.defaultNotificationColor, false, Constants.VIBRATE_PATTERN, false, R.string.channel_ongoing_mesh_description),
    ACTIVATION("activation", R.string.channel_activation_name, NotificationManager.IMPORTANCE_LOW, false, R.color.defaultNotificationColor, false, Constants.VIBRATE_PATTERN, false, R.string.channel_activation_description);

    // These are set in the constructor below
    public final String channelId;
    /**
     * String resource ids are resolved when the channel is built, so the names and descriptions
     * follow the device locale at that moment.
     */
    @StringRes public final int nameStrId;
    public final int importance;
    public final boolean enableLights;
    /**
     * A color resource id, not a color value. ChannelCreator resolves it against a Context.
     */
    @ColorRes public final int lightColor;
    public final boolean enableVibration;
    /**
     * Every constant refers to the same VIBRATE_PATTERN array, so writing into it would change the
     * pattern for all channels.
     */
    public final long[] vibrationPattern;
    public final boolean showBadge;
    @StringRes public final int descriptionStringId;

    /**
     * @param channelId notification channel ID
     * @param nameStrId name of the channel (appears in notification channel settings)
     * @param importance for channel, see {@link NotificationManager}
     * @param enableLights true to enable light color
     * @param lightColor if enableLights is true, the color that we want the LED to be (if the
     * notification light is hardware supported).
     * @param enableVibration true to enable vibration
     * @param vibrationPattern pattern for vibe. See {@link Constants#VIBRATE_PATTERN}
     * @param showBadge true to show number of active notifications in that channel / app.
     * @param descriptionStringId description string displayed in notification settings.
     */
    ChannelInfo(final String channelId,
                @StringRes int nameStrId,
                final int importance,
                final boolean enableLights,
                @ColorRes final int lightColor,
                final boolean enableVibration,
                final long[] vibrationPattern,
                final boolean showBadge,
                @StringRes final int descriptionStringId)
    {
        this.channelId = channelId;
        this.nameStrId = nameStrId;
        this.importance = importance;
        this.enableLights = enableLights;
        this.lightColor = lightColor;
        this.enableVibration = enableVibration;
        this.vibrationPattern = vibrationPattern;
        this.showBadge = showBadge;
        this.descriptionStringId = descriptionStringId;
    }

    private static final class Constants{
        /**
         * Alternating off/on durations in milliseconds: no initial delay, then three 150 ms pulses
         * separated by 75 ms pauses, about 600 ms in all.
         */
        static final long[] VIBRATE_PATTERN = { 0, 150, 75, 150, 75, 150 };
    }
}
