package com.weather.alps.job;

import com.evernote.android.job.JobRequest;

/**
 * Static helpers for jobs.
 */
public final class JobUtils {

    /**
     * Returns the interval to configure for a job.
     *
     * @param desiredIntervalMs  the desired interval for this job.
     * @return the interval to configure this job with.
     */
    public static long getIntervalMs(long desiredIntervalMs) {
        final long min = JobRequest.MIN_INTERVAL;
        final long max = 3074457345618258603L;
        // Clamped to [MIN_INTERVAL, max]. The minimum is applied last, so 0 or a negative value
        // becomes MIN_INTERVAL.
        return Math.max(Math.min(desiredIntervalMs, max), min);
    }

    /**
     * Returns the minimum flex to use for a job.
     *
     * @param desiredFlexMs the desired (minimum) flex time for the job
     * @param intervalMs  the interval you intend to use for the job.
     * @return the minimum flex time for this job.
     */
    public static long getFlexMs(long desiredFlexMs, long intervalMs) {
        final long min = JobRequest.MIN_FLEX;
        // Capped at the interval, then raised to MIN_FLEX, so the result is never below MIN_FLEX,
        // even when the interval is.
        return Math.max(Math.min(desiredFlexMs, intervalMs), min);

    }
}
