package com.weather.util.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.annotation.Nullable;

import com.weather.util.app.AbstractTwcApplication;

/**
 * The battery's state, from the sticky battery broadcast.
 */
public final class BatteryUtils {
    private BatteryUtils() {
    }

    /** @return the charge from 0 to 1, or null when unknown */
    @Nullable
    public static Float getBatteryLevel() {
        final Intent status = getBatteryStatus(AbstractTwcApplication.getAppContext());
        if (status == null) {
            return null;
        }
        final int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? null : level / (float) scale;
    }

    /** @return true when the device is plugged in (AC, USB or wireless) */
    public static boolean isOnExternalPower(Context context) {
        final Intent status = getBatteryStatus(context);
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Nullable
    private static Intent getBatteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
