/*
 * Decides when to show a dialog that sends the user to this app's system settings page after a
 * permission was permanently denied. The constructor snapshots the permission state into
 * showRationale. onNeverAskAgain either shows the non-cancelable dialog or sets the flag for the
 * next call. The dialog's Continue button opens the settings screen.
 */
package com.weather.alps.util.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.weather.alps.R;

import permissions.dispatcher.PermissionUtils;

public final class PermissionsUtils {
    private static final int REQUEST_CODE_APP_SETTINGS = 45809;

    /**
     * True means the next onNeverAskAgain call shows the dialog; once set true it stays true for
     * this instance.
     */
    private boolean showRationale;

    public PermissionsUtils(@NonNull Activity activity, @NonNull String permission) {
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        boolean needsToRequestPermission = !PermissionUtils.hasSelfPermissions(activity, permission);

        // on first request, show rationale dialog immediately. on consecutive requests, show rationale dialog upon the next permission request
        showRationale = !shouldShowRequestPermissionRationale && needsToRequestPermission;
    }

    private static void launchAppSettingsActivity(@NonNull final Activity activity) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS);
    }

    public void onNeverAskAgain(@NonNull Activity activity, int messageResId) {
        // this indicates that the user has denied the permission request and has checked the "never ask again" checkbox

        if (showRationale) {
            showRationaleDialog(activity, messageResId);
        } else {
            // Okay to show it next time
            showRationale = true;
        }
    }

    private static void showRationaleDialog(@NonNull final Activity activity, int messageResId) {
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.perm_dialog_btn_continue,
                        (dialog, which) -> launchAppSettingsActivity(activity)
                )
                .setNegativeButton(R.string.button_text_cancel, null)
                .create()
                .show();
    }
}
