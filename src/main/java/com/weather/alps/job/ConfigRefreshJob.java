package com.weather.alps.job;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Config refresh job.
 *
 * {@link #updateJob()} schedules the periodic job or updates it to the configured interval and flex.
 */
public final class ConfigRefreshJob extends Job {

    static final String TAG = "config_refresh_job_tag";

    @Override
    protected Result onRunJob(Params params) {
        // doJob runs the config update synchronously and returns its elapsed milliseconds; the
        // result is always SUCCESS.
        long elapsedTimeMillis = doJob();
        LogUtils.logToFile(Log.DEBUG, "ConfigRefreshJob",
                LoggingMetaTags.TWC_CONFIG, "onRunJob: success. id=%s, tag=%s, isPeriodic=%s, requiredNetwork=%s, elapsed=%sms",
                params.getId(), params.getTag(), params.isPeriodic(), params.requiredNetworkType(), elapsedTimeMillis);
        return Result.SUCCESS;
    }

    /**
     * Forces a config update.
     *
     * @return the elapsed time in milliseconds.
     */
    long doJob() {
        long start = System.nanoTime();
        // Blocks until the update call returns; the measured time covers only this call.
        ConfigManagerManager.getInstance().updateAlpsConfig();
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    /**
     * Make sure a single job with the configured interval, flex and network type is scheduled.
     * An existing job with the right configuration is left untouched.
     */
    public static void updateJob() {
        final ConfigManagerManager configManager = ConfigManagerManager.getInstance();
        final long intervalMs = JobUtils.getIntervalMs(configManager.getConfigIntervalMs());
        // Flex is capped at the already clamped interval, then raised to MIN_FLEX if needed.
        final long flexMs = JobUtils.getFlexMs(configManager.getConfigFlexMs(), intervalMs);
        // Config refresh runs on any network, metered or not.
        final JobRequest.NetworkType networkType = JobRequest.NetworkType.ANY;

        final JobManager jobManager = JobManager.instance();
        Set<JobRequest> existingJobRequests = jobManager.getAllJobRequestsForTag(TAG);
        int jobCount = existingJobRequests.size();
        // Duplicates under TAG are all cancelled, so exactly one request remains once the new one
        // is created.
        if (jobCount > 1) {
            LogUtils.logToFile(Log.WARN, "ConfigRefreshJob",
                    LoggingMetaTags.TWC_CONFIG, "scheduleJob: jobCount=%s, cancelling and restarting", jobCount);
            jobManager.cancelAllForTag(TAG);
            // go on, creating job
        } else if (jobCount == 1) {
            // single existing job: keep it if its configuration matches, otherwise update it
            JobRequest jobRequest = existingJobRequests.iterator().next();
            if (isJobRequestCorrect(jobRequest, intervalMs, flexMs, networkType)) {
                LogUtils.logToFile(Log.DEBUG, "ConfigRefreshJob",
                        LoggingMetaTags.TWC_CONFIG, "scheduleJob: job already good, left untouched. id=%s, intervalMs=%ss, flexMs=%ss, networkType=%s",
                        jobRequest.getJobId(), intervalMs, flexMs, networkType);
                return;
            }
            // cancelAndEdit drops the stale request and reuses its builder; the new settings are
            // applied and it is scheduled again.
            int id = setUpStandardJob(jobRequest.cancelAndEdit(), intervalMs, flexMs, networkType);
            LogUtils.logToFile(Log.DEBUG, "ConfigRefreshJob", LoggingMetaTags.TWC_CONFIG,
                    "scheduleJob: updated job. id=%s, intervalMs=%ss, flexMs=%ss, networkType=%s", id, intervalMs, flexMs, networkType);

            return;
        }
        // no job scheduled (or all were just cancelled), create one

        createNewJob(intervalMs, flexMs, networkType);

    }

    private static void createNewJob(long intervalMs, long flexMs, JobRequest.NetworkType networkType) {
        int jobId = setUpStandardJob(new JobRequest.Builder(TAG), intervalMs, flexMs, networkType);
        LogUtils.logToFile(Log.DEBUG, "ConfigRefreshJob",
                LoggingMetaTags.TWC_CONFIG, "createNewJob: new job. id=%s, intervalMs=%s, flexMs=%ss, networkType=%s", jobId, intervalMs, flexMs, networkType);
    }

    private static boolean isJobRequestCorrect(JobRequest old, long newIntervalMs, long newFlexMs, JobRequest.NetworkType newNetworkType) {
        // Any mismatch, including a one-off request or unenforced requirements, causes the request
        // to be rebuilt.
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
        // Enforced requirements keep the job from running while the required network is missing.
        final JobRequest jobRequest = builder
                .setPeriodic(intervalMs, flexMs)
                .setRequiredNetworkType(networkType)
                .setRequirementsEnforced(true)
                .build();
        return jobRequest.schedule();
    }
}
