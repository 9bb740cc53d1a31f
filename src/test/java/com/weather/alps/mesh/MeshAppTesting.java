package com.weather.alps.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.google.common.util.concurrent.MoreExecutors;
import com.ibm.research.jugaadmesh.api.MeshTesting;
import com.ibm.research.jugaadmesh.service.dns.WifiMeshService;
import com.weather.alps.app.WorkKeepingJobScheduler;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigSource;
import com.weather.util.prefs.TwcPrefs;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The app's mesh as the tests drive it: the bundled config, a charged battery, the work that
 * JobIntentService enqueues run as its worker thread runs it, and the Wi-Fi service brought up.
 */
public final class MeshAppTesting {

    private static final List<Intent> work = WorkKeepingJobScheduler.WORK;

    /** A fresh mesh: no controller or running mesh from earlier tests, bundled config, battery at 80 %. */
    public static void setUp(Application app) {
        MeshTesting.reset();
        ReflectionHelpers.setStaticField(MeshControlJobIntentService.class, "mesh", null);
        work.clear();
        // JobIntentService keeps each service's enqueuer, with the job scheduler of the first test's app
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // no Wi-Fi power cycle: Robolectric's Wi-Fi is on without a Wi-Fi network
        app.getSharedPreferences("wifimeshservice", 0).edit().putBoolean("powerCycle", false).commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
    }

    /**
     * Runs the mesh work enqueued so far, one item at a time on a worker thread without a Looper, as
     * JobIntentService does.
     *
     * @return the first failure, or null
     */
    public static Throwable runMeshWork() throws InterruptedException {
        final MeshControlJobIntentService service = Robolectric.buildService(MeshControlJobIntentService.class).create().get();
        final Throwable[] failure = new Throwable[1];
        while (!work.isEmpty()) {
            final Intent intent = work.remove(0);
            final Thread worker = new Thread(() -> {
                try {
                    service.onHandleWork(intent);
                } catch (Throwable t) {
                    failure[0] = failure[0] == null ? t : failure[0];
                }
            });
            worker.start();
            worker.join();
        }
        return failure[0];
    }

    /** The app start's mesh startup, then the Wi-Fi DNS-SD service it asked for, up and running. */
    public static WifiMeshService startMesh(Application app) throws InterruptedException {
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntent(app));
        runMeshWork();
        final Intent started = shadowOf(app).getNextStartedService();
        final WifiMeshService service = Robolectric.buildService(WifiMeshService.class, started).create().startCommand(0, 1).get();
        run(0);
        return service;
    }

    /** Lets the Wi-Fi service thread and then the main thread work for the given seconds. */
    public static void run(int seconds) {
        shadowOf(WifiMeshService.serviceHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(WifiMeshService.serviceHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
