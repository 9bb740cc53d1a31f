/*
 * A one-off job that forces a weather refresh for the widgets through the app's weather data
 * manager, requested to run as soon as possible.
 */
package com.weather.alps.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.weather.alps.app.FlagshipApplication;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Forces a weather refresh for the widgets.
 * Scheduled to start immediately.
 */
public final class WidgetRefreshWeatherJob extends Job {

    static final String TAG = "widget_refresh_weather_job_tag";

    @Override
    protected Result onRunJob(Params params) {
        // Network state is captured from the job's context at run time.
        FlagshipApplication.getInstance().getWeatherDataManager().doForcedWidgetRefresh(new NetworkStatus(getContext()));
        LogUtils.d("WidgetRefreshWJob", LoggingMetaTags.TWC_WIDGET, "WidgetRefreshWeatherJob onRunJob");
        return Result.SUCCESS;
    }

    public static void scheduleJob() {
        // Each call schedules a separate request; existing requests under the tag are neither
        // checked nor cancelled.
        int jobId = new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
        LogUtils.d("WidgetRefreshWJob", LoggingMetaTags.TWC_WIDGET, "WidgetRefreshWeatherJob scheduleJob: id=%s", jobId);
    }

}
