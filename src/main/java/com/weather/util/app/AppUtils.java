package com.weather.util.app;

import android.app.ActivityManager;

/**
 * Facts about the app's process.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * @return true when no activity of the app is in the foreground
     */
    public static boolean isInBackground() {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
