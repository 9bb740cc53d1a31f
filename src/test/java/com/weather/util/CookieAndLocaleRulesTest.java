/*
 * Checks two string rules: reading a named cookie's Max-Age from a Set-Cookie header, and matching
 * a configured locale tag against a Locale. The default locale is saved when the test object is
 * built and restored after each test, because the locale test changes it.
 */
package com.weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weather.util.device.LocaleUtils;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class CookieAndLocaleRulesTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void sessionCookieMaxAgeIsReadByNameAndMissingCountsAsExpired() {
        assertEquals(3600, CookieUtils.getMaxAge("dsx=s3ss10n; Max-Age=3600; Path=/; HttpOnly", "dsx"));
        assertEquals(0, CookieUtils.getMaxAge("other=1; Max-Age=3600", "dsx"));
        assertEquals(0, CookieUtils.getMaxAge("", "dsx"));
        // With no Max-Age attribute, the test requires only a value of zero or less, not a fixed
        // number.
        assertTrue(CookieUtils.getMaxAge("dsx=s3ss10n", "dsx") <= 0);
    }

    @Test
    public void configLocalesMatchByLanguageAndCountryWhenGiven() {
        // A country in the tag must match, a bare language matches any country, and case and the -
        // or _ separator are ignored.
        assertTrue(LocaleUtils.isMatch("en-US", Locale.US));
        assertTrue(LocaleUtils.isMatch("en", Locale.UK));
        assertTrue(LocaleUtils.isMatch("EN_us", Locale.US));
        assertFalse(LocaleUtils.isMatch("en-US", Locale.UK));
        assertFalse(LocaleUtils.isMatch("fr", Locale.US));

        // The default is built with the old Hebrew code iw, yet the formatted tag is expected to
        // use he.
        Locale.setDefault(new Locale("iw", "IL"));
        assertEquals("he-IL", LocaleUtils.getFormattedLocaleAdjustedToSupportTurbo("-"));
        Locale.setDefault(Locale.GERMAN);
        assertEquals("de", LocaleUtils.getFormattedLocaleAdjustedToSupportTurbo("-"));
    }
}
