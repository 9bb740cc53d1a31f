package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.app.SplashScreenActivity;
import com.weather.alps.app.WorkKeepingJobScheduler;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.R;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.onboard.OnBoardActivity;
import com.weather.alps.privacy.LiteGdprOnboardingActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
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
 * from the app's own state. Then it launches the manifest's MAIN/LAUNCHER activity and follows each
 * activity that a screen starts, playing the user where a screen waits for a tap, and prints each
 * screen's activity and visible texts, saving a PNG of it under target/. The device is in Germany,
 * where the served privacy config asks for GDPR onboarding.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WorkKeepingJobScheduler.class, qualifiers = "de-rDE-w400dp-h800dp")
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
            followLauncher(RuntimeEnvironment.getApplication());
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

    /** Launches the launcher activity, then each activity that a screen starts, until a screen starts none. */
    private void followLauncher(final Application app) throws IOException {
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; next != null; screen++) {
            final Activity activity = Robolectric.buildActivity(componentClass(next), next).setup().get();
            if (activity instanceof LiteGdprOnboardingActivity) {
                waitFor("the privacy status", () -> visibleTexts(activity.getWindow().getDecorView(), new LinkedHashSet<>()).size() > 3);
            } else if (activity.findViewById(R.id.location) != null) {
                waitFor("the location", () -> ((TextView) activity.findViewById(R.id.location)).length() > 0);
                waitFor("the today data", () -> !activity.findViewById(R.id.tab_no_data).isShown());
            }
            show(screen, activity);
            actAsUser(activity);
            if (activity.isFinishing()) {
                waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
            }
            // a screen that stays is where the start lands, unless it started another
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** The user's part: swipes to onboarding's last page and taps OK; taps next on each GDPR step. */
    private void actAsUser(final Activity activity) {
        if (activity instanceof SplashScreenActivity) {
            waitFor("the splash time", activity::isFinishing);
        } else if (activity instanceof OnBoardActivity) {
            final ViewPager pager = activity.findViewById(R.id.onboard_container);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            waitFor("the OK button", () -> activity.findViewById(R.id.onboard_ok).isShown());
            activity.findViewById(R.id.onboard_ok).performClick();
            waitFor("onboarding's end", activity::isFinishing);
        } else if (activity instanceof LiteGdprOnboardingActivity) {
            final ViewPager pager = activity.findViewById(com.weather.privacy.R.id.onboarding_pager);
            while (!activity.isFinishing()) {
                final int step = pager.getCurrentItem();
                pager.getChildAt(step).findViewById(com.weather.privacy.R.id.onboarding_next_button).performClick();
                waitFor("the next step", () -> activity.isFinishing() || pager.getCurrentItem() != step);
            }
        }
    }

    /** Prints the screen's activity and visible texts, and saves it drawn as target/screen-N-Activity.png. */
    private static void show(final int screen, final Activity activity) throws IOException {
        final View root = activity.getWindow().getDecorView();
        print("screen " + screen, activity.getClass().getName() + ": " + String.join(" | ", visibleTexts(root, new LinkedHashSet<>())));
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File png = new File("target", "screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("saved", png.getPath());
    }

    private static Set<String> visibleTexts(final View view, final Set<String> texts) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** The class of the activity or service that the intent names. */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> componentClass(final Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The system runs each JobIntentService's enqueued work, on a worker thread of its own. */
    private void runEnqueuedWork(final Application app) {
        while (!WorkKeepingJobScheduler.WORK.isEmpty()) {
            final Intent work = WorkKeepingJobScheduler.WORK.remove(0);
            print("work run", work.getComponent().getShortClassName() + (work.getExtras() == null ? "" : " " + work.getExtras()));
            final Service service = Robolectric.buildService(componentClass(work)).create().get();
            runOnWorker(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work)));
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                print("service started", started.getComponent() != null ? started.getComponent().getShortClassName() : started.toString());
            }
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
