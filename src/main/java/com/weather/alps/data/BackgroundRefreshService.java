/*
 * Runs a background weather refresh each time its alarm fires, and schedules the next alarm, so
 * the chain keeps itself going. Each run checks that refresh is not manual-only and that there is
 * at least one widget location or ongoing-temperature location. If so, it refreshes every saved
 * location through the shared WeatherRequestManager and sets a one-shot alarm for the next run.
 * Otherwise it returns without setting an alarm, and the chain stops until beginRefreshLoop is
 * called again. The delay between runs comes from a stored refresh-rate preference.
 */
package com.weather.alps.data;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.weather.alps.notifications.OngoingTempNotificationHelper;
import com.weather.commons.config.AppConfig;
import com.weather.commons.locations.LocationManager;
import com.weather.dal2.locations.SavedLocationsSnapshot;
import com.weather.dal2.weatherconnections.NetworkModePreference;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.RefreshRatePreference;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

import java.util.concurrent.TimeUnit;

/**
 * Periodically refreshes weather data for saved locations in the background.
 * <p/>
 * Network calls need to be done on a background thread; being an IntentService handles that for us.
 */
public class BackgroundRefreshService extends IntentService {
    private static final String LOG_TAG = "BackgroundRefreshService";

    /**
     * IntentService uses this name for its worker thread, so onHandleIntent runs off the main
     * thread.
     */
    public BackgroundRefreshService() {
        super(BackgroundRefreshService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // When the preference is manual-only, nothing is scheduled, so the alarm chain ends here.
        if (intent != null && !usingManualOnlyRefresh(getApplicationContext())) {
            // Ongoing temperature counts as off only when the helper returns no locations at all.
            final boolean ongoingTempOff = OngoingTempNotificationHelper.getOngoingTempLocations(LocationManager.getInstance()).isEmpty();
            final SavedLocationsSnapshot locations = new SavedLocationsSnapshot();
            // This branch sets no new alarm, which is what ends the loop.
            if (locations.getWidgetLocations().isEmpty() && ongoingTempOff) {
                // If the user doesn't have any widgets or ongoing temp locations configured, there is no reason to continue with the background
                // refresh loop.
                LogUtil.i(LOG_TAG, LoggingMetaTags.TWC_DAL_WXD, "Interrupting background refresh service alarm loop");
            } else {
                LogUtil.v(LOG_TAG, LoggingMetaTags.TWC_DAL_WXD, "onHandleIntent");
                final WeatherRequestManager manager = WeatherRequestManager.getInstance();
                // The refresh covers all saved locations, not only the widget ones checked above.
                manager.doRefresh(locations.getAllLocations(), new NetworkStatus(getApplicationContext()));
                // The next alarm is set only after doRefresh returns, so the interval counts from
                // the end of this refresh.
                scheduleNextRefresh(getRefreshInterval(AppConfig.getDefaultRefreshRate()));
            }
        }
    }

    /**
     * Use a non-repeating alarm, so we can change the repeat interval based on preference.
     */
    private void scheduleNextRefresh(final long intervalMillis) {
        final Context context = getApplicationContext();
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        final Intent refreshIntent = new Intent(context, BackgroundRefreshService.class);
        // Request code 0 and an intent for the same component match the PendingIntent built in
        // beginRefreshLoop. Cancelling it first leaves at most one alarm pending.
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME alarms do not wake the device, so a run can fire later than this time
        // if the device is asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMillis, pendingIntent);
    }

    /**
     * Starts the chain. The first refresh happens one interval from now, not right away, and any
     * alarm already pending is replaced.
     */
    public static void beginRefreshLoop(final Context context) {
        if (!usingManualOnlyRefresh(context)) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            final Intent refreshIntent = new Intent(context, BackgroundRefreshService.class);
            final PendingIntent pendingIntent = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + getRefreshInterval(AppConfig.getDefaultRefreshRate()), pendingIntent);
        }
    }

    private static boolean usingManualOnlyRefresh(final Context appContext) {
        // A new NetworkStatus is built on every call, so a change to the preference takes effect
        // on the next check.
        return NetworkModePreference.MANUAL_ONLY.equals(new NetworkStatus(appContext).getNetworkPreference());
    }

    /**
     * Maps the stored rate to milliseconds. For example, HOUR_3 gives 3 × 3,600,000 = 10,800,000
     * ms, and FIFTEEN_MINUTES gives 900,000 ms.
     */
    private static long getRefreshInterval(final RefreshRatePreference defaultRefreshRate) {
        long rv = TimeUnit.HOURS.toMillis(1);
        // The stored string is null when the preference was never set. The config default is
        // passed along with it to RefreshRatePreference.from.
        final RefreshRatePreference rate = RefreshRatePreference.from(
                TwcPrefs.getInstance().getString(TwcPrefs.Keys.ON_GOING_NOTIFICATION_REFRESH_RATE, null), defaultRefreshRate);
        // rv starts at one hour, so any rate without a case below keeps a one-hour interval.
        switch (rate) {
        case DAILY:
            rv = TimeUnit.HOURS.toMillis(24);
            break;
        case HOUR_12:
            rv = TimeUnit.HOURS.toMillis(12);
            break;
        case HOUR_6:
            rv = TimeUnit.HOURS.toMillis(6);
            break;
        case HOUR_3:
            rv = TimeUnit.HOURS.toMillis(3);
            break;
        case HOUR_1:
            rv = TimeUnit.HOURS.toMillis(1);
            break;
        case FIFTEEN_MINUTES:
            rv = TimeUnit.MINUTES.toMillis(15);
            break;
        }
        return rv;
    }
}
