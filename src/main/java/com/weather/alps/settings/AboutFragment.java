/*
 * Builds the about screen from prefs_about. The version row's summary comes from the installed
 * package info. The FAQ, terms and privacy rows get URL intents made from app config URLs and the
 * default locale through UrlLocaleHelper. Each lookup fails on its own and is logged: a missing
 * package leaves the version summary as the XML has it, while a config failure hides all three
 * link rows.
 */
package com.weather.alps.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.weather.alps.R;
import com.weather.alps.config.AppConfig;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.ui.UrlLocaleHelper;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Locale;

/**
 * The about section: what the app is, its version and its pages from the app config (FAQ, terms
 * of use, privacy policy), each opening in the browser.
 */
public final class AboutFragment extends PreferenceFragmentCompat {
    private static final String TAG = "AboutFragment";

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.prefs_about);
        final Context context = getPreferenceManager().getContext();

        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            final String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            findPreference("about_version").setSummary(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, LoggingMetaTags.TWC_UI, e, "onCreatePreferences: no package info");
        }

        final Preference faq = findPreference("about_faq");
        final Preference terms = findPreference("about_terms");
        final Preference privacy = findPreference("about_privacy");
        // Without a config there are no pages to open.
        try {
            // getAppConfig runs before any intent is set, so when it throws, no row has an intent
            // and all three are hidden below.
            final AppConfig appConfig = ConfigManagerManager.getInstance().getAppConfig();
            // The default locale is read again for each row, so every row gets the locale current
            // at that moment.
            faq.setIntent(UrlLocaleHelper.createUrlIntent(Locale.getDefault(), appConfig.faqUrl));
            terms.setIntent(UrlLocaleHelper.createUrlIntent(Locale.getDefault(), appConfig.termsUrl));
            privacy.setIntent(UrlLocaleHelper.createUrlIntent(Locale.getDefault(), appConfig.privacyUrl));
        } catch (ConfigException e) {
            LogUtils.e(TAG, LoggingMetaTags.TWC_UI, e, "onCreatePreferences: no app config");
            faq.setVisible(false);
            terms.setVisible(false);
            privacy.setVisible(false);
        }
    }
}
