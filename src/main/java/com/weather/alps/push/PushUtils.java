package com.weather.alps.push;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Helpers for push messaging.
 */
public final class PushUtils {

    private PushUtils() {
    }

    /**
     * @return the token this device was registered for push under, or null before a registration
     */
    @Nullable
    public static String getPushTokenFromSharedPrefs(final Context context) {
        return context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE).getString("push_token", null);
    }
}
