package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.app.WorkKeepingJobScheduler;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.config.DalConfigManager;
import com.weather.privacy.PrivacyManager;
import com.weather.privacy.Purpose;
import com.weather.util.prefs.TwcPrefs;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The start command (README, "Start"): the host's part only. Robolectric plays the device; this
 * class starts the local server, lays the device's storage (stubs/start/device: the test-mode config
 * source pointed at the local server, one saved location), lets Robolectric create the Application
 * from the manifest (its onCreate runs), then plays the system for the work the app handed it (its
 * JobIntentService work and its scheduled jobs, each run once) and prints what the start did, read
 * from the app's own state.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = WorkKeepingJobScheduler.class)
public class AppStart {
    private static final long WAIT_SECONDS = 20;

    @Test
    public void start() throws Exception {
        final HttpServer server = LocalServer.start(0, new File("stubs/server/data"));
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort();
            print("local server", url);
            layStorage(new File("stubs/start/device"), url);
            startApplication();
        } finally {
            server.stop(0);
        }
    }

    /** The device's storage before the start, each ${server} made the local server's address. */
    private static void layStorage(final File from, final String url) throws IOException {
        final Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.weather.alps-dataDir");
        final Path root = from.toPath();
        try (Stream<Path> files = Files.walk(root)) {
            for (final Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                final Path to = dataDir.resolve(root.relativize(file).toString());
                Files.createDirectories(to.getParent());
                Files.write(to, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${server}", url).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void startApplication() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final FlagshipApplication flagship = (FlagshipApplication) app;
        print("application", app.getClass().getName() + " (the manifest's), versionCode " + flagship.getVersionCode()
                + ", first launch " + flagship.isFirstTimeLaunch() + ", upgrade " + flagship.isUpgrade());

        waitFor("the config update", () -> TwcPrefs.getInstance().getLong(TwcPrefs.Keys.CONFIG_LAST_UPDATED, 0L) != 0L);
        final String source = TwcPrefs.getInstance().getString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, null);
        print("config source", source + ": " + ConfigSource.STATIC.fromPermanentString(source).getUrlString(app.getResources()));
        print("config loaded", "DAL " + DalConfigManager.INSTANCE.getDalConfig() + "; mesh " + ConfigManagerManager.getInstance().getMeshMode()
                + "/" + ConfigManagerManager.getInstance().getMeshPower() + "; ad slot " + ConfigManagerManager.getInstance().getAlpsAdSlotName());

        for (final JobRequest request : JobManager.instance().getAllJobRequests()) {
            print("job scheduled", request.getTag() + ", every " + TimeUnit.MILLISECONDS.toMinutes(request.getIntervalMs()) + " min");
        }
        // the device's battery, as the system broadcasts it
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        runEnqueuedWork(app);

        final AtomicReference<CurrentWeatherFacade> weather = new AtomicReference<>();
        DataAccessLayer.BUS.register(new Object() {
            @Subscribe
            public void onCurrentWeather(final CurrentWeatherFacade current) {
                weather.set(current);
                print("weather", current.getSavedLocation().getDisplayName() + ": " + current);
            }
        });
        runScheduledJobs();
        waitFor("the weather", () -> weather.get() != null);

        final PrivacyManager privacyManager = PrivacyKitManager.getInstance().getPrivacyManager().blockingGet();
        final StringBuilder purposes = new StringBuilder();
        for (final Purpose purpose : privacyManager.getPurposes().blockingGet()) {
            purposes.append(purposes.length() == 0 ? "" : ", ").append(purpose.getId()).append(' ').append(purpose.getTitle());
        }
        print("privacy manager", privacyManager.getClass().getSimpleName() + ", country " + privacyManager.getCountry().blockingGet()
                + ", purposes: " + purposes);
    }

    /** The system runs each JobIntentService's enqueued work, on a worker thread of its own. */
    private void runEnqueuedWork(final Application app) {
        while (!WorkKeepingJobScheduler.WORK.isEmpty()) {
            final Intent work = WorkKeepingJobScheduler.WORK.remove(0);
            print("work run", work.getComponent().getShortClassName() + (work.getExtras() == null ? "" : " " + work.getExtras()));
            final Service service = Robolectric.buildService(serviceClass(work)).create().get();
            runOnWorker(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work)));
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                print("service started", started.getComponent() != null ? started.getComponent().getShortClassName() : started.toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(final Intent work) {
        try {
            return (Class<? extends Service>) Class.forName(work.getComponent().getClassName());
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system runs each scheduled job once, as when its first interval ends, through android-job's job service. */
    private void runScheduledJobs() {
        final PlatformJobService jobService = Robolectric.buildService(PlatformJobService.class).create().get();
        for (final JobRequest request : JobManager.instance().getAllJobRequests()) {
            final JobProxy.Common common = new JobProxy.Common(jobService, new JobCat("start"), request.getJobId());
            final JobRequest pending = common.getPendingRequest(true, true);
            runOnWorker(() -> print("job run", request.getTag() + ": " + (pending == null ? "not pending" : common.executeJobRequest(pending, null))));
        }
    }

    private void runOnWorker(final Runnable runnable) {
        final Thread worker = new Thread(runnable, "start-worker");
        worker.start();
        waitFor(worker.getName(), () -> !worker.isAlive());
    }

    /** Lets the main looper run until done, or gives up after WAIT_SECONDS. */
    private static void waitFor(final String what, final BooleanSupplier done) {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                print("gave up waiting", what);
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void print(final String what, final Object value) {
        System.out.println("[start] " + what + ": " + value);
    }
}
