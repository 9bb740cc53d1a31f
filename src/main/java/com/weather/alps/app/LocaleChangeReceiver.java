/*
 * Reacts to a device locale change by marking the UPS profile dirty, forcing a config download on
 * the next start and queuing a mesh shutdown. After a delay on the main thread it kills the
 * process if the app is in the background or restarts it if not, so the app comes back with the
 * new locale. Any other intent is only logged.
 */
package com.weather.alps.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.mesh.MeshControlJobIntentService;
import com.weather.alps.processvulture.ProcessVulture;
import com.weather.alps.ups.UpsSyncState;
import com.weather.util.app.AppUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Locale;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogUtils.logToFile(3, "LocaleChangeReceiver", LoggingMetaTags.TWC_BROADCASTS,"onReceive: intent=%s", LogUtils.intentToString(intent));

        // A null intent or any other action takes the else branch and only logs.
        if (intent != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            LogUtils.d("LocaleChangeReceiver", LoggingMetaTags.TWC_GENERAL, "onReceive: device locale changed (%s), marking profile dirty, clearing config, stopping mesh", Locale.getDefault());
            UpsSyncState.profileDirty();
            final ConfigManagerManager configManagerManager = ConfigManagerManager.getInstance();
            configManagerManager.forceConfigUpdateOnNextAppStart();
            MeshControlJobIntentService.enqueueWork(context, MeshControlJobIntentService.getShutdownIntent(context));

            final Handler handler = new Handler(Looper.getMainLooper());
            // Runs 1500 ms after the broadcast, once the shutdown work above has been queued; a
            // backgrounded app is simply killed, a foreground app is restarted through
            // triggerRebirth.
            handler.postDelayed(() -> {
                if (AppUtils.isInBackground()) {
                    ProcessVulture.killCurrentProcess();
                } else {
                    ProcessVulture.triggerRebirth(context, false);
                }
            }, 1500L);
        } else {
            LogUtils.d("LocaleChangeReceiver", LoggingMetaTags.TWC_GENERAL, "onReceive: spurious. device locale=%s", Locale.getDefault());
        }
    }
}
