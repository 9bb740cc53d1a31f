package com.weather.alps.ui;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/**
 * Opens the app's web pages (terms, privacy policy) in the user's language.
 */
public final class UrlLocaleHelper {
    private UrlLocaleHelper() {
    }

    /**
     * @return an intent that opens url in the browser, with the locale's language tag as its
     * {@code locale} query parameter
     */
    public static Intent createUrlIntent(final Locale locale, final String url) {
        final Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("locale", locale.toLanguageTag()).build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
