/*
 * Forwards every log line from the job library to the app's file logger, marked as job-service
 * output.
 */
package com.weather.alps.job;

import com.evernote.android.job.util.JobLogger;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Alps logging for evernote android-job.
 */
public final class AlpsJobLogger implements JobLogger {

    @Override
    public void log(int level, String tag, String message, Throwable t) {
        LogUtils.logToFile(level, tag, LoggingMetaTags.TWC_JOB_SERVICE, t, message);
    }
}
