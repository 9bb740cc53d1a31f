/*
 * Keeps the logged-in account provider and the UPS cookie in the shared preferences from
 * Ups.getInstance(), not in fields, so every instance sees the same values. Each read and write
 * holds one static lock that all instances share, so the methods of this class never see a
 * provider and cookie that were set together only half written. setLoginTypeAndCookie stores the
 * provider's permanent string and then the cookie. clear does the same with nulls.
 */
package com.weather.android.profilekit.ups;

import android.text.TextUtils;

import com.weather.android.profilekit.ups.utils.CookieUtil;
import com.weather.android.profilekit.ups.utils.log.LogUtil;
import com.weather.android.profilekit.ups.utils.log.LoggingMetaTags;

import java.util.concurrent.TimeUnit;

/**
 * Static state including login type and cookie value
 */
public final class UpsLoginState {
    /**
     * Five days, or 432000 seconds. A cookie with a shorter max age is only logged; it is still
     * stored.
     */
    private static final long MINIMUM_COOKIE_SECONDS = TimeUnit.DAYS.toSeconds(5);
    private static final Object stateLock = new Object();

    public void clear() {
        LogUtil.d("UpsLoginState", LoggingMetaTags.TWC_UPS, "clear");
        synchronized (stateLock) {
            // The nested synchronized blocks in the callee take the same lock again, which works
            // because Java monitors are reentrant.
            setLoginTypeAndCookie(null, null);
        }
    }

    AccountProvider getLoginType() {
        synchronized (stateLock) {
            final String accountTypeString = Ups.getInstance().getPreferences().getString("UPS_LOGGED_IN_ACCOUNT_TYPE", "");
            // After clear the stored value is missing, so the default empty string is what gets
            // passed on here.
            final AccountProvider result = AccountProvider.STATIC.fromPermanentString(accountTypeString);
            LogUtil.d("UpsLoginState", LoggingMetaTags.TWC_UPS, "getLoginType: result=%s", result);
            return result;
        }
    }

    public void setLoginTypeAndCookie(final AccountProvider newValue, final String newCookie) {
        LogUtil.d("UpsLoginState", LoggingMetaTags.TWC_UPS, "setLoginType: provider=%s", newValue);
        synchronized (stateLock) {
            // Putting a null value removes the key from SharedPreferences, so getLoginType later
            // reads its default empty string.
            Ups.getInstance().getPreferences().edit().putString("UPS_LOGGED_IN_ACCOUNT_TYPE", newValue == null ? null : newValue.toPermanentString()).apply();
            setUpsCookie(newCookie);
        }
    }

    // ==================== Ups Cookie

    public String getUpsCookie() {
        synchronized (stateLock) {
            final String result = Ups.getInstance().getPreferences().getString("UPS_ACCOUNT_COOKIE", null);
            LogUtil.v("UpsLoginState", LoggingMetaTags.TWC_UPS, "getUpsCookie: result is %s", result == null ? "null" : "set");
            return result;
        }
    }

    void setUpsCookie(final String cookie) {
        LogUtil.v("UpsLoginState", LoggingMetaTags.TWC_UPS, "setUpsCookie: cookie is %s", cookie == null ? "null" : "set");
        synchronized (stateLock) {
            // Empty input is stored as null. Because only a null cookie skips the max-age check,
            // an empty string still goes through it.
            final String newCookie = TextUtils.isEmpty(cookie) ? null : cookie;
            if (cookie != null) {
                final long maxAgeSeconds = CookieUtil.getMaxAge(cookie, "dsx");
                if (maxAgeSeconds < MINIMUM_COOKIE_SECONDS) {
                    LogUtil.i("UpsLoginState", LoggingMetaTags.TWC_UPS, "setDsxCookie: Unexpectedly short cookie duration %s seconds, expected more than %s seconds", maxAgeSeconds, MINIMUM_COOKIE_SECONDS);
                }
            }
            Ups.getInstance().getPreferences().edit().putString("UPS_ACCOUNT_COOKIE", newCookie).apply();
        }
    }

    // ==================== Miscellaneous

    @Override
    public String toString() {
        synchronized (stateLock) {
            return "UpsState{getLoginType()=" + getLoginType() + ", getUpsCookie() is " + (getUpsCookie() == null ? "null" : "set") + '}';
        }
    }
}
