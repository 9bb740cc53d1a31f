/*
 * Routes the fine-location permission for NavigationActivity's location lookup.
 * findLocationWithLbsWithPermissionCheck either calls findLocationWithLbs at once or asks for the
 * permission with request code 0. The activity's onRequestPermissionsResult passes the answer back
 * here. A grant runs the lookup; a denial with no rationale to show calls rationalizePermission.
 */
package com.weather.alps;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class NavigationActivityPermissionsDispatcher {
  private static final int REQUEST_FINDLOCATIONWITHLBS = 0;

  private static final String[] PERMISSION_FINDLOCATIONWITHLBS = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  static void findLocationWithLbsWithPermissionCheck(@NonNull NavigationActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FINDLOCATIONWITHLBS)) {
      target.findLocationWithLbs();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_FINDLOCATIONWITHLBS, REQUEST_FINDLOCATIONWITHLBS);
    }
  }

  static void onRequestPermissionsResult(@NonNull NavigationActivity target, int requestCode, @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FINDLOCATIONWITHLBS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.findLocationWithLbs();
        } else {
          // When the grant fails and the system has no rationale to show, as after a "never ask
          // again" choice, the activity's rationalizePermission is called; any other denial does
          // nothing.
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
