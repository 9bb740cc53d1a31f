/*
 * Holds one privacy configuration together with the date and locale string kept alongside it.
 */
package com.weather.privacy

import java.util.Date
import java.util.Locale

data class PrivacyConfig(
    val appId: String,
    val setId: String,
    val country: String,
    val repromptDays: Int,
    val policy: PrivacyPolicy,
    internal val purposes: List<Purpose>,
    internal val date: Date,
    internal val localeString: String?
) {
    /**
     * Compares the stored string with the language_country form built by getLocaleString.
     */
    internal fun localeChanged(locale: Locale?): Boolean =
        if (locale != null) localeString != getLocaleString(locale) else localeString == null
}
