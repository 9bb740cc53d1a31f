/*
 * Checks that the background refresh job, scheduled by the app and then run through the job
 * library's platform service path, fetches weather for a saved location from a local test server
 * into the app's data manager. The test adds one saved location, schedules the job, runs its
 * pending request, and then polls the main looper until daily data appears before it checks
 * current and hourly data. The shared favorites list is cleaned at the end, and the server is
 * stopped in a finally block.
 */
package com.weather.alps.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.app.AppTesting;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.app.WorkKeepingJobScheduler;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.dal2.DalTesting;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.SavedLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkKeepingJobScheduler.class)
public class BackgroundRefreshJobTest {

    @After
    public void endProcess() {
        // JUnit runs @After methods even when a test fails, so a failed assertion does not skip
        // this cleanup.
        AppTesting.endProcess();
    }

    /**
     * The scheduled job, run as the platform runs it, refreshes the saved location's facades from
     * the server.
     */
    @Test
    public void scheduledJobRefreshesTheSavedLocations() throws Exception {
        final FlagshipApplication app = (FlagshipApplication) RuntimeEnvironment.getApplication();
        // The server is stopped in the finally block below, so its port is released even when an
        // assertion fails.
        final HttpServer server = DalTesting.startTurboServer();
        try {
            final SavedLocation atlanta = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");
            FixedLocations.getInstance().addLocation(atlanta);

            BackgroundRefreshJob.updateJob(app);
            // Takes the first request under the tag. If updateJob scheduled none, next() throws
            // and the test fails.
            final int id = JobManager.instance().getAllJobRequestsForTag(BackgroundRefreshJob.TAG).iterator().next().getJobId();
            // Wraps a Robolectric-built PlatformJobService and the scheduled job id in
            // JobProxy.Common, so the request runs through the job library's own execution path
            // instead of being called directly.
            final JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("test"), id);
            assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));

            final WeatherDataManager manager = app.getWeatherDataManager();
            // Polls up to 1000 times at 10 ms, about 10 seconds in all. Each pass idles the main
            // looper so that work posted there can run before the next check.
            for (int i = 0; i < 1000 && manager.getDailyWeatherFacade(atlanta) == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(70, (int) manager.getCurrentWeatherFacade(atlanta).getCurrentTempFahrenheit());
            assertTrue(manager.getHourlyWeatherFacade(atlanta).hourlyWeatherList.size() > 0);
            FixedLocations.getInstance().removeLocation(atlanta);
        } finally {
            server.stop(0);
        }
    }
}
