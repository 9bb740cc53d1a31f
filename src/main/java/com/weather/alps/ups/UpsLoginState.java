package com.weather.alps.ups;

import android.text.TextUtils;

import com.weather.util.CookieUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;

import java.util.concurrent.TimeUnit;

/**
 * Thread-safe storage of {@link com.weather.alps.ups.UpsAccountManager} package access related login state.
 */
public final class UpsLoginState {
    private static final String LOG_TAG = "UpsLoginState";
    /**
     * Static, so every instance shares one lock and the same stored state.
     */
    private static final Object STATE_LOCK = new Object();
    private static final Prefs<UpsAccountPrefs.Keys> UPS_ACCOUNT_PREFS = UpsAccountPrefs.getInstance();
    /**
     * 5 days = 432000 seconds. A shorter "dsx" max-age is only logged; the cookie is still stored.
     */
    private static final long MINIMUM_COOKIE_SECONDS = TimeUnit.DAYS.toSeconds(5);

    /**
     * clear any previous login information from storage.
     */
    public void clear() {
        LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_UPS, "clear");
        synchronized (STATE_LOCK) {
            // Clearing both the account type and the cookie leaves the user logged out.
            setLoginTypeAndCookie(null, null);
        }
    }

    /** @return account information about the last login. */
    AccountProvider getLoginType() {
        synchronized (STATE_LOCK) {
            // A missing type reads as "" and is handed to fromPermanentString as is.
            final String providerString = UPS_ACCOUNT_PREFS.getString(UpsAccountPrefs.Keys.UPS_LOGGED_IN_ACCOUNT_TYPE, "");
            final AccountProvider result = AccountProvider.STATIC.fromPermanentString(providerString);
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_UPS, "getLoginType: result=%s", result);
            return result;
        }
    }

    /** @param accountProvider account information about the last login. */
    void setLoginTypeAndCookie(final AccountProvider accountProvider, final String upsCookie) {
        LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_UPS, "setLoginType: provider=%s", accountProvider);
        // Holding the lock across both writes keeps other callers of this class from reading
        // between the type change and the cookie change.
        synchronized (STATE_LOCK) {
            UPS_ACCOUNT_PREFS.edit()
                    .putString(UpsAccountPrefs.Keys.UPS_LOGGED_IN_ACCOUNT_TYPE,
                            (accountProvider == null) ? null : accountProvider.toPermanentString())
                    .apply();
            setUpsCookie(upsCookie);
        }
    }
    
    /** @return cookie used to access UPS and DSX. */
    public String getUpsCookie() {
        synchronized (STATE_LOCK) {
            final String result = UPS_ACCOUNT_PREFS.getString(UpsAccountPrefs.Keys.UPS_ACCOUNT_COOKIE, null);
            // Only whether a cookie exists is logged, never its value.
            LogUtils.v(LOG_TAG, LoggingMetaTags.TWC_UPS, "getUpsCookie: result is %s", (result == null) ? "not set" : "set");
            return result;
        }
    }


    /** @param upsCookie cookie used to access UPS and DSX. */
    void setUpsCookie(final String upsCookie) {
        LogUtils.v(LOG_TAG, LoggingMetaTags.TWC_UPS, "setUpsCookie: cookie is %s", (upsCookie == null) ? "not set" : "set");
        synchronized (STATE_LOCK) {
            // An empty cookie is stored as null, so getUpsCookie reports it as not set.
            final String logCookie = (TextUtils.isEmpty(upsCookie)) ? null : upsCookie;
            if (upsCookie != null) {
                // The max-age check runs for any non-null cookie, including an empty one, and
                // never blocks the write.
                long cookieSeconds = CookieUtils.getMaxAge(upsCookie, "dsx");
                if (cookieSeconds < MINIMUM_COOKIE_SECONDS){
                    LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_UPS, "setDsxCookie: Unexpectedly short cookie duration %s seconds, expected more than %s seconds", cookieSeconds, MINIMUM_COOKIE_SECONDS);
                }
            }
            UPS_ACCOUNT_PREFS.edit()
                    .putString(UpsAccountPrefs.Keys.UPS_ACCOUNT_COOKIE, logCookie)
                    .apply();
        }
    }

    @Override
    public String toString() {
        synchronized (STATE_LOCK){
            // The getters take the same lock again. Java monitors are reentrant, so this does not
            // deadlock, and both values come from one snapshot.
            return "UpsLoginState{" +
                    "getLoginType()=" + getLoginType() +
                    ", getUpsCookie() is " + ((getUpsCookie() == null) ? "not set" : "set") +
                    '}';
        }
    }

    private static final class UpsAccountPrefs {
        private static final Prefs<Keys> INSTANCE = new Prefs<Keys>("TWC_UPS_ACCOUNT_PREFS");

        public static Prefs<Keys> getInstance() {
            return INSTANCE;
        }

        enum Keys {
            /** if {@link #UPS_LOGGED_IN_ACCOUNT_TYPE} is set, this is the account cookie to access UPS and DSX. */
            UPS_ACCOUNT_COOKIE,
            /** Saves the permanent string of {@link AccountProvider} that a user logged into UPS. if this is missing, the user is not logged in. */
            UPS_LOGGED_IN_ACCOUNT_TYPE
        }
    }
}
