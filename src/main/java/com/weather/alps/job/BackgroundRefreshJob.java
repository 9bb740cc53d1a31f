/*
 * Runs the periodic background weather refresh and keeps exactly one matching periodic request
 * scheduled under its tag. updateJob reads the saved network mode and refresh rate, then
 * reconciles them with the requests the job manager already holds. In manual-only mode it cancels
 * them all. Otherwise it keeps a single request whose settings already match, edits a single
 * mismatched one, or cancels duplicates and creates a fresh request, with all paths building
 * through setUpStandardJob.
 */
package com.weather.alps.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.config.AppConfig;
import com.weather.dal2.weatherconnections.NetworkModePreference;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.RefreshRatePreference;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Background refresh.
 */
public final class BackgroundRefreshJob extends Job {

    /**
     * Stored with each scheduled request and matched in AlpsJobCreator, so both places must agree.
     */
    static final String TAG = "background_refresh_job_tag";

    @Override
    protected Result onRunJob(Params params) {
        // System.nanoTime is monotonic, so the elapsed time is unaffected by wall-clock changes.
        long start = System.nanoTime();
        FlagshipApplication.getInstance().getWeatherDataManager().doBackgroundRefresh(new NetworkStatus(getContext()));
        long elapsedTimeMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        LogUtils.logToFile(Log.DEBUG, "BackgroundRefreshJob",
                LoggingMetaTags.TWC_WXD, "onRunJob: success. id=%s, tag=%s, isPeriodic=%s, requiredNetwork=%s, elapsed=%sms",
                params.getId(), params.getTag(), params.isPeriodic(), params.requiredNetworkType(), elapsedTimeMillis);
        // SUCCESS is returned whenever the refresh call returns normally.
        return Result.SUCCESS;
    }

    /**
     * Update this job when called.
     *
     * @param context a context
     */
    public static void updateJob(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("network_preferences", Context.MODE_PRIVATE);
        // A missing preference is passed to NetworkModePreference.from as an empty string.
        final String dataPreference = sharedPreferences.getString("data_preferences", "");
        final NetworkModePreference networkModePreference = NetworkModePreference.from(dataPreference);

        final JobManager jobManager = JobManager.instance();

        // Manual-only means no periodic refresh at all, so every request under this tag is
        // cancelled and nothing is rescheduled.
        if (networkModePreference == NetworkModePreference.MANUAL_ONLY) {
            int jobCount = jobManager.cancelAllForTag(TAG);
            LogUtils.logToFile(Log.DEBUG, "BackgroundRefreshJob",
                    LoggingMetaTags.TWC_WXD, "scheduleJob: cancel all. jobCount=%s", jobCount);
            return; // fast return.
        }

        // null is passed when the rate key is unset, alongside the app config default refresh
        // rate.
        final RefreshRatePreference refreshRatePreference = RefreshRatePreference.from(TwcPrefs
                        .getInstance().getString(TwcPrefs.Keys.ON_GOING_NOTIFICATION_REFRESH_RATE, null),
                AppConfig.getDefaultRefreshRate());

        // Seconds become milliseconds, and JobUtils raises the interval to at least
        // JobRequest.MIN_INTERVAL.
        final long intervalMs = JobUtils.getIntervalMs(TimeUnit.SECONDS.toMillis(refreshRatePreference.getIntervalSeconds()));
        // Flex is clamped between JobRequest.MIN_FLEX and the interval; for example a 2,400,000 ms
        // desired flex with a 1,800,000 ms interval becomes 1,800,000 ms.
        final long flexMs = JobUtils.getFlexMs(TimeUnit.SECONDS.toMillis(refreshRatePreference.getFlexSeconds()), intervalMs);

        final JobRequest.NetworkType networkType;
        // Only ALWAYS allows any network; every other mode reaching here requires an unmetered
        // connection.
        if (networkModePreference == NetworkModePreference.ALWAYS) {
            networkType = JobRequest.NetworkType.ANY;
        } else {
            networkType = JobRequest.NetworkType.UNMETERED;
        }

        Set<JobRequest> existingJobRequests = jobManager.getAllJobRequestsForTag(TAG);
        int jobCount = existingJobRequests.size();
        // More than one request under the tag is cancelled outright, then execution falls through
        // to create a single new one.
        if (jobCount > 1) {
            LogUtils.logToFile(Log.WARN, "BackgroundRefreshJob",
                    LoggingMetaTags.TWC_WXD, "scheduleJob: jobCount=%s, cancelling and restarting", jobCount);
            jobManager.cancelAllForTag(TAG);
            // go on, creating job
        } else if (jobCount == 1) {
            // single existing job: keep it if its configuration matches, otherwise update it
            JobRequest jobRequest = existingJobRequests.iterator().next();
            // Leaving a matching request alone avoids resetting its schedule on every call.
            if (isJobRequestCorrect(jobRequest, intervalMs, flexMs, networkType)) {
                LogUtils.logToFile(Log.DEBUG, "BackgroundRefreshJob",
                        LoggingMetaTags.TWC_WXD, "scheduleJob: job already good, left untouched. id=%s, intervalMs=%ss, flexMs=%ss, networkType=%s",
                        jobRequest.getJobId(), intervalMs, flexMs, networkType);
                return;
            }
            // cancelAndEdit cancels the old request and returns a builder from it, so rescheduling
            // yields a new id.
            int id = setUpStandardJob(jobRequest.cancelAndEdit(), intervalMs, flexMs, networkType);
            LogUtils.logToFile(Log.DEBUG, "BackgroundRefreshJob", LoggingMetaTags.TWC_WXD,
                    "scheduleJob: updated job. id=%s, intervalMs=%ss, flexMs=%ss, networkType=%s", id, intervalMs, flexMs, networkType);

            return;
        }
        // no job scheduled (or all were just cancelled), create one

        createNewJob(intervalMs, flexMs, networkType);

    }

    /**
     * Used when no request exists or duplicates were just cancelled.
     */
    private static void createNewJob(long intervalMs, long flexMs, JobRequest.NetworkType networkType) {
        int jobId = setUpStandardJob(new JobRequest.Builder(TAG), intervalMs, flexMs, networkType);
        LogUtils.logToFile(Log.DEBUG, "BackgroundRefreshJob",
                LoggingMetaTags.TWC_WXD, "createNewJob: new job. id=%s, intervalMs=%s, flexMs=%ss, networkType=%s", jobId, intervalMs, flexMs, networkType);
    }

    /**
     * Checks exactly the fields setUpStandardJob writes, so a request built there with the same
     * values always compares equal.
     */
    private static boolean isJobRequestCorrect(JobRequest old, long newIntervalMs, long newFlexMs, JobRequest.NetworkType newNetworkType) {
        return old.isPeriodic()
                && newIntervalMs == old.getIntervalMs()
                && newFlexMs == old.getFlexMs()
                && newNetworkType == old.requiredNetworkType()
                && old.requirementsEnforced();
    }

    /**
     * Apply standard configuration to our JobRequests. Always schedules and returns resulting
     * job id.
     *
     * @param builder     the JobRequest builder to apply settings (like network policy) to.
     * @param intervalMs  the (min) interval to configure for this job.
     * @param flexMs      the minimum flex for this job.
     * @param networkType network connectivity requirements for this job.
     * @return the resulting jobId, the job will be scheduled.
     */
    private static int setUpStandardJob(JobRequest.Builder builder, long intervalMs, long flexMs, JobRequest.NetworkType networkType) {
        // Enforcing requirements makes the job library hold the job until the required network
        // type is available.
        final JobRequest jobRequest = builder
                .setPeriodic(intervalMs, flexMs)
                .setRequiredNetworkType(networkType)
                .setRequirementsEnforced(true)
                .build();
        // schedule() hands the request to the job manager and returns its job id.
        return jobRequest.schedule();
    }

}
