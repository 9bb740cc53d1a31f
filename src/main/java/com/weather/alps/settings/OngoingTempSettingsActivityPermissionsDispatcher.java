/*
 * Gates attemptSelectFollowMe behind the fine location permission. When the permission is already
 * held the method runs at once; otherwise a request is made. onRequestPermissionsResult, fed from
 * the activity, then runs it on grant, or calls rationalizePermission after a denial for which the
 * system says no rationale should be shown.
 */
package com.weather.alps.settings;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class OngoingTempSettingsActivityPermissionsDispatcher {
  private static final String[] PERMISSION_ATTEMPTSELECTFOLLOWME = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  /**
   * Matched in onRequestPermissionsResult; results with any other code are ignored.
   */
  private static final int REQUEST_ATTEMPTSELECTFOLLOWME = 1;

  private OngoingTempSettingsActivityPermissionsDispatcher() {
  }

  static void attemptSelectFollowMeWithPermissionCheck(OngoingTempSettingsActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ATTEMPTSELECTFOLLOWME)) {
      target.attemptSelectFollowMe();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_ATTEMPTSELECTFOLLOWME, REQUEST_ATTEMPTSELECTFOLLOWME);
    }
  }

  static void onRequestPermissionsResult(OngoingTempSettingsActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ATTEMPTSELECTFOLLOWME:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.attemptSelectFollowMe();
        } else {
          // After a denial, a false rationale flag usually means the user chose not to be asked
          // again, so the app explains instead of asking.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ATTEMPTSELECTFOLLOWME)) {
            target.rationalizePermission();
          }
        }
        break;
      default:
        break;
    }
  }
}
