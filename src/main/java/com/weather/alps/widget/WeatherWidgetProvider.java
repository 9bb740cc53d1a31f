/*
 * Base class for home-screen widget providers that routes framework and app broadcasts to
 * per-widget work done by subclasses. onReceive lets the superclass dispatch the standard actions
 * to onUpdate and onDeleted. For the app's own refresh, refresh-started, timeout and UI-update
 * actions, it narrows the broadcast's ids to those bound to this provider and calls the matching
 * handler. A refresh restores a lost location mapping from the intent, schedules the refresh job,
 * marks the widget as refreshing and restarts the timeout job. Subclasses supply drawing and
 * refresh-state rendering through the abstract methods.
 */
package com.weather.alps.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.weather.alps.job.WidgetRefreshWeatherJob;
import com.weather.alps.job.WidgetRefreshWeatherTimeoutJob;
import com.weather.alps.widget.config.WidgetSettings;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.locations.WidgetLocations;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Arrays;
import java.util.HashSet;

public abstract class WeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Built from the runtime class, so each subclass logs under its own tag.
     */
    protected final String TAG = LogUtils.getTag(getClass());

    public void onReceive(Context context, Intent intent) {
        // The superclass call dispatches the standard widget broadcasts; the custom actions below
        // pass through it unmatched.
        super.onReceive(context, intent);

        LogUtils.logToFile(Log.DEBUG, TAG, LoggingMetaTags.TWC_WIDGET, "onReceive: intent=%s", LogUtils.intentToString(intent));

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds == null || appWidgetIds.length <= 0) {
                // Broadcasts with no id list, or an empty one, are ignored.
                return;
            }

            ComponentName thisAppWidget = new ComponentName(context, getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // These are the ids currently bound to this concrete provider class; a broadcast sent
            // to every provider type also carries other types' ids.
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            appWidgetIds = intersect(appWidgetIds, ids); // only operate on ids that exist on this provider

            if (appWidgetIds.length > 0) {
                String action = intent.getAction();
                LogUtils.d(TAG, LoggingMetaTags.TWC_WIDGET, "%s for ids: %s", action, Arrays.toString(appWidgetIds));
                if (action != null) {
                    // Actions not listed here, including the standard ones already dispatched by
                    // the superclass, do nothing.
                    switch (action) {
                        case "com.weather.alps.widgets.action.REFRESH_WEATHER":
                            onWeatherDataRefresh(context, appWidgetManager, intent, appWidgetIds);
                            break;
                        case "com.weather.alps.widgets.action.REFRESH_WEATHER_STARTED":
                            onWeatherDataRefreshStarted(context, appWidgetManager, appWidgetIds);
                            break;
                        case "com.weather.alps.widgets.action.REFRESH_WEATHER_TIMEOUT":
                            onWeatherDataRefreshTimedOut(context, appWidgetManager, appWidgetIds);
                            break;
                        case "com.weather.alps.widgets.action.UPDATE_UI":
                            onWidgetUpdateUi(context, appWidgetManager, appWidgetIds);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loads each widget's stored settings and redraws it; the UPDATE_UI action takes the same
        // path.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, WidgetSettings.load(context, appWidgetId), appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            WidgetLocations.getInstance().removeLocation(appWidgetId);
        }
    }

    protected void onWidgetUpdateUi(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, WidgetSettings.load(context, appWidgetId), appWidgetId);
        }
    }

    protected void onWeatherDataRefresh(Context context, AppWidgetManager appWidgetManager, Intent intent, int[] appWidgetIds) {
        // After the intersection in onReceive the array is non-empty, so index 0 exists; any
        // further ids are ignored.
        int appWidgetId = appWidgetIds[0]; // always a single widget

        SavedLocation fallbackSavedLocation = null;

        try {
            // deserializing the extra may throw; log it and continue without a fallback location
            //noinspection ConstantConditions
            fallbackSavedLocation = (SavedLocation) intent.getSerializableExtra("locationFallback");
        } catch (RuntimeException e) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_WIDGET, e, "onWeatherDataRefresh: Failed to deserialize fallback location when refreshing. widgetId=%s", appWidgetId);
        }

        // restore the widget's location mapping if it was lost
        if (WidgetLocations.getInstance().getLocation(appWidgetId) == null && fallbackSavedLocation != null) {
            // An existing mapping is kept even when a fallback is present.
            WidgetLocations.getInstance().addLocation(fallbackSavedLocation, appWidgetId);
        }

        WidgetRefreshWeatherJob.scheduleJob();
        notifyRefreshStarted(context, appWidgetManager, appWidgetId);

        // restart the timeout job since we're starting a new job to refresh weather data
        JobManager.instance().cancelAllForTag("widget_refresh_weather_timeout_job_tag");
        WidgetRefreshWeatherTimeoutJob.scheduleJob(getClass(), appWidgetId);
    }

    protected void onWeatherDataRefreshStarted(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            notifyRefreshStarted(context, appWidgetManager, appWidgetId);
        }
    }

    protected void onWeatherDataRefreshTimedOut(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            notifyRefreshTimedOut(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Set intersection drops duplicates and does not keep order; for example, left {3, 5, 9} and
     * right {5, 9, 12} give 5 and 9 in set iteration order.
     */
    private int[] intersect(int[] left, int[] right) {
        return Ints.toArray(Sets.intersection(new HashSet<>(Ints.asList(left)), new HashSet<>(Ints.asList(right))));
    }

    public abstract void updateWidget(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, @NonNull WidgetSettings widgetSettings, int appWidgetId);

    public abstract WidgetType getWidgetType();

    /**
     * Called once per id, both from the direct refresh path and from the refresh-started
     * broadcast.
     */
    public abstract void notifyRefreshStarted(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Called once per id when the timeout broadcast reaches this provider.
     */
    public abstract void notifyRefreshTimedOut(Context context, AppWidgetManager appWidgetManager, int appWidgetId);
}
