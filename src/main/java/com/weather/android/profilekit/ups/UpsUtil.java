/*
 * Small helpers for the UPS HTTP code: disconnecting a request without throwing, and telling
 * transient server errors apart from other failures.
 */
package com.weather.android.profilekit.ups;

import android.net.TrafficStats;

import com.weather.android.profilekit.ups.utils.ExceptionUtil;
import com.weather.android.profilekit.ups.utils.net.HttpRequest;

import java.util.regex.Pattern;

public final class UpsUtil {
    private static final Pattern LAT_LONG_PATTERN = Pattern.compile(".*,.*");
    private static final Pattern KEY_TYPE_PATTERN = Pattern.compile(".*:.*:.*");

    static void safeDisconnect(final HttpRequest httpRequest) {
        if (httpRequest != null) {
            try {
                httpRequest.disconnect();
            } catch (HttpRequest.HttpRequestException e) {
                ExceptionUtil.logExceptionError("UpsUtil", "safeDisconnect: Unexpected failure while trying to disconnect", e);
            } finally {
                // The thread's traffic stats tag is cleared on every path, including a null
                // request and a failed disconnect.
                TrafficStats.clearThreadStatsTag();
            }
        } else {
            TrafficStats.clearThreadStatsTag();
        }
    }

    static boolean isTransient(final int responseCode) {
        // Only the 5xx range counts as transient: 503 gives true, while 404 and 600 give false.
        return responseCode >= 500 && responseCode < 600;
    }
}
