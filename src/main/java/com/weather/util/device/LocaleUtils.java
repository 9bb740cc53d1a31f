package com.weather.util.device;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * The device's locale as the app and its servers use it.
 */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * @return the device's language and country joined by separator, e.g. "en-US", or the language alone
     * when there is no country; the old codes Java keeps for Hebrew, Indonesian and Yiddish ("iw", "in",
     * "ji") are given as the weather data expects them ("he", "id", "yi")
     */
    public static String getFormattedLocaleAdjustedToSupportTurbo(String separator) {
        final Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        switch (language) {
            case "iw":
                language = "he";
                break;
            case "in":
                language = "id";
                break;
            case "ji":
                language = "yi";
                break;
            default:
                break;
        }
        final String country = locale.getCountry();
        return country.isEmpty() ? language : language + separator + country;
    }

    /**
     * @param permittedLocale a language ("en") or language and country ("en-US" or "en_US")
     * @return true when locale has that language, and that country if one is given (case ignored)
     */
    public static boolean isMatch(@Nullable String permittedLocale, Locale locale) {
        if (TextUtils.isEmpty(permittedLocale)) {
            return false;
        }
        final String[] parts = permittedLocale.split("[-_]");
        return parts[0].equalsIgnoreCase(locale.getLanguage())
                && (parts.length < 2 || parts[1].equalsIgnoreCase(locale.getCountry()));
    }

    /** @return true when the device's language is written right to left */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
