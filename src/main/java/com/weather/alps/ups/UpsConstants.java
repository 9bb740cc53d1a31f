package com.weather.alps.ups;

import com.weather.util.device.DeviceUtils;
import com.weather.util.intent.MimeType;

/**
 * Collection of constants to handle the UPS
 *
 */
public final class UpsConstants {
    /**
     * Content type for requests whose body is not JSON: the API key sent to create a session, and
     * the profile GET.
     */
    static final String TEXT_PLAIN = MimeType.TEXT_PLAIN.getMimeString();

    /**
     * Returns the device UUID used as the anonymous account id
     *
     * @return the ID
     */
    public static String getUpsAnonAccountId() {
        // Same value as getUpsEndPointId, so the anonymous account and the endpoint share the
        // device UUID.
        return DeviceUtils.getUUID();
    }

    /**
     * Returns the device UUID used for UPS endpoint formation
     *
     * @return the end point id
     */
    public static String getUpsEndPointId() {
        return DeviceUtils.getUUID();
    }
}
