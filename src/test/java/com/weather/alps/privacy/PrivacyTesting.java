package com.weather.alps.privacy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.ups.ProfileKitManager;
import com.weather.util.app.AbstractTwcApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's privacy tests share: the application, the device's ad tracking setting, and the local
 * server whose app config points the privacy kit at it.
 */
final class PrivacyTesting {

    private PrivacyTesting() {
    }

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

    /**
     * Starts the local server on the data folder and loads the app config it serves.
     */
    static HttpServer serve(final File dataDir) throws Exception {
        ShadowAdvertisingIdClient.limitAdTracking = false;
        final HttpServer server = LocalServer.start(0, dataDir);
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.CONFIG_SERVER, "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        ConfigManagerManager.getInstance().updateAlpsConfig();
        // a first start: no consents yet (the profile kit, and so its consents, lives for the process)
        ProfileKitManager.getProfileKitUps(RuntimeEnvironment.getApplication()).getConsentRepository().clearConsents()
                .subscribeOn(Schedulers.io()).blockingAwait();
        return server;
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
