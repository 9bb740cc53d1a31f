package com.weather.alps.util;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.weather.alps.R;
import com.weather.util.app.AbstractTwcApplication;

import java.util.Locale;
import java.util.Map;

/**
 * Links to the mobile web site's pages for a place.
 */
public final class WebUrlUtils {
    private WebUrlUtils() {
    }

    /**
     * @param pageType the page, e.g. "radar"
     * @param latLong the place, "lat,lng"
     * @param locale the language of the page
     * @param par the partner code that tells the site where the visit comes from
     * @param query more query parameters, or null
     * @return the page's address under the site's base URL ({@code R.string.mobile_web_url})
     */
    public static Uri getUri(String pageType, String latLong, Locale locale, String par, @Nullable Map<String, String> query) {
        final Uri.Builder builder = Uri.parse(AbstractTwcApplication.getAppContext().getString(R.string.mobile_web_url))
                .buildUpon()
                .appendPath(pageType)
                .appendQueryParameter("geocode", latLong)
                .appendQueryParameter("locale", locale.toLanguageTag())
                .appendQueryParameter("par", par);
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /** @return an intent that opens uri in the browser */
    public static Intent getIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
