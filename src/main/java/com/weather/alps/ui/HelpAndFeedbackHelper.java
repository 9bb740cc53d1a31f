package com.weather.alps.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.weather.alps.R;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * The feedback e-mail: to the config's feedback address, with the app version in its subject.
 */
public final class HelpAndFeedbackHelper {
    private final Activity activity;

    public HelpAndFeedbackHelper(final Activity activity) {
        this.activity = activity;
    }

    /**
     * @return an intent that writes the e-mail, or null when the config can't be read
     */
    @Nullable
    public Intent getFeedbackUrl() {
        final String email;
        try {
            email = ConfigManagerManager.getInstance().getAppConfig().feedbackEmail;
        } catch (ConfigException e) {
            LogUtils.e("HelpAndFeedbackHelper", LoggingMetaTags.TWC_UI, e, "getFeedbackUrl: no config");
            return null;
        }
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version in the subject
        }
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject, version));
    }
}
