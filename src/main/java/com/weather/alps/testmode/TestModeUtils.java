/*
 * Helpers for test mode, which is on only when the TEST_MODE preference is true; an unset
 * preference reads as false.
 */
package com.weather.alps.testmode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.weather.util.log.LogUtils;
import com.weather.util.prefs.TwcPrefs;

public final class TestModeUtils {

	public static void toastTestMode(final Context context, final String tag, final Iterable<String> metaTags, final String message) {
		LogUtils.d(tag, metaTags, "toastTestMode: toast: \"%s\"", message);
		if (isTestMode()) {
			// Posting to the main looper lets callers use this from any thread. A
			// NullPointerException from the toast is logged, not rethrown.
			new Handler(Looper.getMainLooper()).post(() -> {
				try {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				} catch (NullPointerException npe) {
					LogUtils.i("TestModeUtils", metaTags, npe, "could not show the above toast");
				}
			});
		}
	}

	public static boolean isTestMode() {
		return TwcPrefs.getInstance().getBoolean(TwcPrefs.Keys.TEST_MODE, false);
	}
}
