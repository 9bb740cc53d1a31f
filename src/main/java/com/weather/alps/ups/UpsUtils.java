/*
 * Helpers for the UPS calls: closing a request, sorting retryable statuses from fatal ones, and
 * reading the app's locale.
 */
package com.weather.alps.ups;

import android.content.Context;
import android.net.TrafficStats;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.net.HttpRequest;

import java.util.Locale;

/**
 * Helpers of the UPS calls.
 */
final class UpsUtils {
    private UpsUtils() {
    }

    /**
     * Never throws: a null request is skipped, a failed disconnect is only logged, and the
     * thread's traffic stats tag is cleared in every case.
     */
    static void safeDisconnect(final HttpRequest httpRequest) {
        try {
            if (httpRequest != null) {
                httpRequest.disconnect();
            }
        } catch (HttpRequest.HttpRequestException e) {
            LogUtils.e("UpsUtils", LoggingMetaTags.TWC_UPS, e, "safeDisconnect: Unexpected failure while trying to disconnect");
        } finally {
            TrafficStats.clearThreadStatsTag();
        }
    }

    /**
     * Only 500 to 599 count as retryable, e.g. 503 gives true and 404 gives false.
     */
    static boolean isTransient(final int responseCode) {
        return responseCode >= 500 && responseCode < 600;
    }

    /**
     * @return the app's current locale, e.g. "en_us"
     */
    static String getCurrentLocaleStringInLowerCase(final Context context) {
        // Locale.US keeps the lowercasing independent of the device language, e.g. a Turkish
        // locale would change how "I" is lowercased.
        return context.getResources().getConfiguration().locale.toString().toLowerCase(Locale.US);
    }
}
