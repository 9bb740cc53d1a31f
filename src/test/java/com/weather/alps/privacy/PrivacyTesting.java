package com.weather.alps.privacy;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.ups.ProfileKitManager;
import com.weather.privacy.ui.GdprOnboardingActivity;
import com.weather.util.app.AbstractTwcApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's privacy tests share: a first start in Germany (so under GDPR), with the local server
 * serving the app config that points the privacy kit at it, and the device's ad tracking setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyTesting.App.class, shadows = PrivacyTesting.ShadowAdvertisingIdClient.class,
        instrumentedPackages = "com.google.android.gms.ads.identifier")
public abstract class PrivacyTesting {

    public static final class App extends AbstractTwcApplication {
    }

    /**
     * The device's "limit ad tracking" setting, as Play services report it.
     */
    @Implements(AdvertisingIdClient.class)
    public static final class ShadowAdvertisingIdClient {
        static volatile boolean limitAdTracking;

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(final Context context) {
            return new AdvertisingIdClient.Info("ad-id", limitAdTracking);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final PrivacyKitManager kit = PrivacyKitManager.getInstance();
    HttpServer server;

    /**
     * The folder the local server serves.
     */
    File dataDir() throws Exception {
        return new File("stubs/server/data");
    }

    @Before
    public void startServer() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        ShadowAdvertisingIdClient.limitAdTracking = false;
        server = LocalServer.start(0, dataDir());
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.CONFIG_SERVER, "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        ConfigManagerManager.getInstance().updateAlpsConfig();
        // a new process: no purpose's about page registered yet (the registry keeps the first)
        GdprOnboardingActivity.Companion.getOnAboutAction().clear();
        // no consents yet (the profile kit, and so its consents, lives for the process)
        ProfileKitManager.getProfileKitUps(app).getConsentRepository().clearConsents().subscribeOn(Schedulers.io()).blockingAwait();
    }

    @After
    public void stopServer() {
        server.stop(0);
        Locale.setDefault(Locale.US);
    }

    /**
     * Runs the main looper until the condition holds (at most 10 s).
     */
    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
