package com.weather.alps.push;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * The device's push registration.
 */
public final class PushUtils {
    private static final String PUSH_PREFS = "TWC_PUSH_PREFS";
    private static final String PUSH_TOKEN = "PUSH_TOKEN";

    private PushUtils() {
    }

    /**
     * @return the push token this device registered with, or null before it has one
     */
    @Nullable
    public static String getPushTokenFromSharedPrefs(final Context context) {
        return context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).getString(PUSH_TOKEN, null);
    }
}
