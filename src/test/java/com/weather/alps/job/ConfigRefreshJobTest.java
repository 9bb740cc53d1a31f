/*
 * Checks that scheduling config updates creates one periodic config refresh job with a four-hour
 * interval, a one-hour flex and any network type. It also checks that scheduling again keeps the
 * job that is already there. The test runs under a bare subclass of the app's base application
 * class.
 */
package com.weather.alps.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.util.app.AbstractTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = ConfigRefreshJobTest.App.class)
public class ConfigRefreshJobTest {

    /**
     * Robolectric needs a concrete application class, and this one adds nothing to the abstract
     * base.
     */
    public static final class App extends AbstractTwcApplication {
    }

    @Test
    public void configRefreshIsScheduledOnceWithItsInterval() {
        // Created first so that the scheduled request can be looked up through this manager
        // afterwards.
        final JobManager jobManager = JobManager.create(RuntimeEnvironment.getApplication());
        ConfigManagerManager.getInstance().scheduleUpdates();

        final Set<JobRequest> requests = jobManager.getAllJobRequestsForTag(ConfigRefreshJob.TAG);
        assertEquals(1, requests.size());
        final JobRequest request = requests.iterator().next();
        assertTrue(request.isPeriodic());
        // Four hours is 14,400,000 ms and the flex of one hour is 3,600,000 ms, so the job may run
        // in the last hour of each four-hour period.
        assertEquals(TimeUnit.HOURS.toMillis(4), request.getIntervalMs());
        assertEquals(TimeUnit.HOURS.toMillis(1), request.getFlexMs());
        assertEquals(JobRequest.NetworkType.ANY, request.requiredNetworkType());

        // scheduled again (each start): the good job is left as it is
        ConfigManagerManager.getInstance().scheduleUpdates();
        // An unchanged id shows that the first request was kept and was not replaced by the second
        // call.
        assertEquals(request.getJobId(), jobManager.getAllJobRequestsForTag(ConfigRefreshJob.TAG).iterator().next().getJobId());
    }
}
