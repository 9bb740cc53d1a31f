/*
 * Returns the app's private "twcprefs" shared preferences, or null when no context is given.
 */
package com.weather.alps.ads;

import android.content.Context;
import android.content.SharedPreferences;

final class UserSelectionUtils {
    static SharedPreferences getPrefsMain(final Context context) {
        return context == null ? null : context.getSharedPreferences("twcprefs", 0);
    }
}
