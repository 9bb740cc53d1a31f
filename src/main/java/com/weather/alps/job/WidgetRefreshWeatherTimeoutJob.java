/*
 * Five seconds after scheduling, sends a refresh-timeout broadcast to the widget provider class
 * recorded in the job extras, passing along the widget ids. scheduleJob stores the class by name
 * and the ids in persistable extras; onRunJob resolves that name back to a class and builds an
 * explicit broadcast.
 */
package com.weather.alps.job;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.concurrent.TimeUnit;

/**
 * Sends a refresh-timeout broadcast to a widget provider shortly after a refresh was requested,
 * so it can check the result.
 */
public final class WidgetRefreshWeatherTimeoutJob extends Job {

    static final String TAG = "widget_refresh_weather_timeout_job_tag";

    @Override
    protected Result onRunJob(Params params) {
        PersistableBundleCompat data = params.getExtras();
        String className = data.getString("class_name", null);
        // Without a class name there is no target, so the job fails and sends nothing.
        if (className == null) return Result.FAILURE;

        final Class widgetClass;
        try {
            // Resolving by name lets the target class survive being stored in the job's extras; an
            // unknown name fails the job.
            widgetClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return Result.FAILURE;
        }
        Bundle bundle = new Bundle();
        // Ids are copied from the persistable extras into a regular Bundle for the intent.
        bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, data.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // An explicit intent delivers the broadcast only to the provider class named in the
        // extras.
        Intent intent = new Intent(getContext(), widgetClass);
        intent.setAction("com.weather.alps.widgets.action.REFRESH_WEATHER_TIMEOUT");
        intent.putExtras(bundle);

        getContext().sendBroadcast(intent);

        LogUtils.d("WidgetRefreshWTJob", LoggingMetaTags.TWC_WIDGET, "WidgetRefreshWeatherTimeoutJob onRunJob: className=%s", className);
        return Result.SUCCESS;
    }

    /**
     * Schedule job to check data loading result for provider id
     * send broadcast com.weather.alps.widgets.action.REFRESH_WEATHER_TIMEOUT with extra AppWidgetManager.EXTRA_APPWIDGET_IDS
     *
     * @param className provider class
     * @param ids       provider ids
     */
    public static void scheduleJob(Class<?> className, int... ids) {
        final PersistableBundleCompat extras = new PersistableBundleCompat();
        // Only the class name is stored, since extras hold plain values rather than Class objects.
        extras.putString("class_name", className.getName());
        extras.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // setExact below schedules the run this many milliseconds from now.
        final long timeoutMs = TimeUnit.SECONDS.toMillis(5); // 5 sec
        int jobId = new JobRequest.Builder(TAG)
                .setExact(timeoutMs)
                .setExtras(extras)
                .build()
                .schedule();
        LogUtils.d("WidgetRefreshWTJob", LoggingMetaTags.TWC_WIDGET, "WidgetRefreshWeatherTimeoutJob scheduleJob: id=%s className=%s", jobId, className.getName());
    }

}
