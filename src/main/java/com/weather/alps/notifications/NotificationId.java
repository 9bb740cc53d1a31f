package com.weather.alps.notifications;

import com.weather.alps.notifications.channels.ChannelInfo;

/**
 * The app's notifications: the id each is posted under, its group and its channel. Alerts that
 * arrive over the mesh get their own id and the mesh group, so they stack under the mesh's ongoing
 * notification instead of replacing the pushed ones.
 */
public enum NotificationId {
    ONGOING_TEMP(1, 1, "com.weather.alps.ONGOING_TEMP", "com.weather.alps.ONGOING_TEMP", ChannelInfo.ONGOING_TEMP),
    SIGNIFICANT_WEATHER(2, 3, "com.weather.alps.SIGNIFICANT_WEATHER", Groups.MESH, ChannelInfo.SIGNIFICANT_WEATHER),
    MESH_ONGOING(4, 4, Groups.MESH, Groups.MESH, ChannelInfo.ONGOING_MESH);

    private final int notificationId;
    private final int meshNotificationId;
    private final String group;
    private final String meshGroup;
    private final ChannelInfo channelInfo;

    NotificationId(final int notificationId, final int meshNotificationId, final String group, final String meshGroup,
                   final ChannelInfo channelInfo) {
        this.notificationId = notificationId;
        this.meshNotificationId = meshNotificationId;
        this.group = group;
        this.meshGroup = meshGroup;
        this.channelInfo = channelInfo;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * @return the id of the same notification when its content came over the mesh
     */
    public int getMeshNotificationId() {
        return meshNotificationId;
    }

    public String getGroup() {
        return group;
    }

    public String getMeshGroup() {
        return meshGroup;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    private static final class Groups {
        static final String MESH = "com.weather.alps.MESH";
    }
}
