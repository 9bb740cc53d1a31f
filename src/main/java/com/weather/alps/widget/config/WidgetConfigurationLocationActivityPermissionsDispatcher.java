/*
 * Runs the activity's follow-me location choice only once fine location access is granted. If the
 * permission is already held, the handler runs at once; otherwise the system is asked with request
 * code 2. The activity must pass its permission result to onRequestPermissionsResult, which runs
 * the handler on a grant.
 */
package com.weather.alps.widget.config;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WidgetConfigurationLocationActivityPermissionsDispatcher {
    private static final String[] PERMISSION_ONUSEFOLLOWMELOCATIONSELECTED = {
            "android.permission.ACCESS_FINE_LOCATION"};
    static void onUseFollowMeLocationSelectedWithPermissionCheck(WidgetConfigurationLocationActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONUSEFOLLOWMELOCATIONSELECTED)) {
           target.onUseFollowMeLocationSelected();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONUSEFOLLOWMELOCATIONSELECTED, 2);
        }
    }
    static void onRequestPermissionsResult(WidgetConfigurationLocationActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onUseFollowMeLocationSelected();
                } else {
                    // On Android this check returns false after a denial when the user chose not
                    // to be asked again. Only then is rationalizePermission called; a plain denial
                    // does nothing.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONUSEFOLLOWMELOCATIONSELECTED)) {
                        target.rationalizePermission();
                    }
                }
                break;
            default:
                break;
        }
    }
}
