/*
 * Runs the fine location check for NavigationActivity.findLocationWithLbs: with the permission
 * granted it calls straight through, and without it it requests the permission under code 0 and
 * routes the answer back through onRequestPermissionsResult.
 */
package com.weather.alps.app;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class NavigationActivityPermissionsDispatcher {

  private static final String[] PERMISSION_FINDLOCATIONWITHLBS = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_FINDLOCATIONWITHLBS = 0;

  static void findLocationWithLbsWithPermissionCheck(NavigationActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FINDLOCATIONWITHLBS)) {
      target.findLocationWithLbs();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_FINDLOCATIONWITHLBS, REQUEST_FINDLOCATIONWITHLBS);
    }
  }

  static void onRequestPermissionsResult(NavigationActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FINDLOCATIONWITHLBS:
      // All requested permissions granted, so the lookup runs.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.findLocationWithLbs();
      } else {
        // A denial for which no rationale may be shown means the user asked not to be asked again,
        // so the activity explains through rationalizePermission; otherwise nothing happens.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FINDLOCATIONWITHLBS)) {
          target.rationalizePermission();
        }
      }
      break;
      default:
      break;
    }
  }
}
