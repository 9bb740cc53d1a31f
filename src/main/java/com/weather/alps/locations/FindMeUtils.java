package com.weather.alps.locations;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.weather.alps.R;

/**
 * Helps the user turn on location services for follow-me.
 */
public final class FindMeUtils {

    /**
     * The request code of the system settings screen; the activity checks on its result whether
     * location services became available (NavigationActivity.GO_TO_SYSTEM_SETTINGS).
     */
    private static final int GO_TO_SYSTEM_SETTINGS = 1;

    private FindMeUtils() {
    }

    /**
     * Tells the user that location services are off and offers the system's location settings.
     */
    public static void showLbsDisabledDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.find_me_lbs_disabled_message)
                .setPositiveButton(R.string.find_me_lbs_settings, (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GO_TO_SYSTEM_SETTINGS))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
