/*
 * Builds and shows the rate-the-app prompt and records the user's answer as a SmartRatingsStatus
 * through its store method. Rate and No thanks both store DONE, and Rate then opens the store
 * listing. The Later button is added only when the status passed in is NOT_ASKED, and it stores
 * ASK_LATER together with the given app version.
 */
package com.weather.alps.smartratings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.weather.alps.R;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * The prompt to rate the app in the store. The answer is stored; "later" is offered on the first
 * prompt only.
 */
public final class SmartRatingsDialog {
    private static final String TAG = "SmartRatingsDialog";

    private SmartRatingsDialog() {
    }

    public static void showInitialDialog(final Activity activity, final SmartRatingsStatus status, final String appVersion) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "showInitialDialog: status=%s, appVersion=%s", status, appVersion);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.smart_ratings_title)
                .setMessage(R.string.smart_ratings_message)
                .setCancelable(false)
                .setPositiveButton(R.string.smart_ratings_rate, (dialog, which) -> {
                    // Stored before the store opens, so the answer is already kept if starting the
                    // store fails.
                    SmartRatingsStatus.DONE.store(appVersion);
                    openStore(activity);
                })
                .setNegativeButton(R.string.smart_ratings_no_thanks, (dialog, which) -> SmartRatingsStatus.DONE.store(appVersion));
        // A user who already chose Later once gets only Rate or No thanks on the next prompt.
        if (status == SmartRatingsStatus.NOT_ASKED) {
            builder.setNeutralButton(R.string.smart_ratings_later, (dialog, which) -> SmartRatingsStatus.ASK_LATER.store(appVersion));
        }
        builder.show();
    }

    private static void openStore(final Activity activity) {
        final String packageName = activity.getPackageName();
        try {
            // The market scheme opens the store app; when no app handles it, the catch opens the
            // store's web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
