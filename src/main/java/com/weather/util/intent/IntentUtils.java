package com.weather.util.intent;

import android.content.Intent;

import com.weather.util.app.AbstractTwcApplication;

/**
 * Intent helpers.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** @return true when an activity on the device can handle intent */
    public static boolean canBeHandled(Intent intent) {
        return intent.resolveActivity(AbstractTwcApplication.getAppContext().getPackageManager()) != null;
    }
}
