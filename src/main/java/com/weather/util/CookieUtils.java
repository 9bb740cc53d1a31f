package com.weather.util;

import java.net.HttpCookie;

/**
 * Reads cookies from a Set-Cookie header.
 */
public final class CookieUtils {
    private CookieUtils() {
    }

    /**
     * @param setCookieHeader the header's value, e.g. "dsx=abc; Max-Age=3600; Path=/"
     * @param name the cookie's name
     * @return the cookie's max-age in seconds (computed from Expires when that is given instead);
     * -1 when it has neither, 0 when the header holds no such cookie or cannot be read
     */
    public static long getMaxAge(String setCookieHeader, String name) {
        try {
            for (HttpCookie cookie : HttpCookie.parse(setCookieHeader)) {
                if (cookie.getName().equals(name)) {
                    return cookie.getMaxAge();
                }
            }
        } catch (IllegalArgumentException e) {
            // empty or malformed header
        }
        return 0;
    }
}
