/*
 * Maps a job tag to a new instance of the matching job class, so the job library can rebuild
 * scheduled work from its stored tag; unknown tags yield null and get no job.
 */
package com.weather.alps.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Creates all jobs.
 */
public final class AlpsJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case WidgetRefreshWeatherJob.TAG:
                return new WidgetRefreshWeatherJob();
            case BackgroundRefreshJob.TAG:
                return new BackgroundRefreshJob();
            case WidgetRefreshWeatherTimeoutJob.TAG:
                return new WidgetRefreshWeatherTimeoutJob();
            case ConfigRefreshJob.TAG:
                return new ConfigRefreshJob();
            // Each case must match a TAG constant used when that job is scheduled.
            default:
                return null;
        }
    }
}
