package com.weather.alps.privacy;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.weather.alps.privacy.PrivacyTesting.ShadowAdvertisingIdClient;
import com.weather.privacy.PrivacyKit;
import com.weather.privacy.PrivacyManager;
import com.weather.privacy.PrivacyPolicy;
import com.weather.privacy.Purpose;
import com.weather.util.prefs.TwcPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrivacyKitManagerTest extends PrivacyTesting {

    @Rule
    public final TemporaryFolder data = new TemporaryFolder();

    /**
     * A copy of the server's data, whose purposes this test changes.
     */
    @Override
    File dataDir() throws Exception {
        final Path from = Paths.get("stubs/server/data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (final Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, data.getRoot().toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data.getRoot();
    }

    /**
     * The manager is built from the served config, with a consent per purpose taken from the device's
     * settings at each start; the ad check answers from them.
     */
    @Test
    public void buildsTheManagerWithConsentsFromTheDeviceSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        kit.buildPrivacyManagerSingle(app);
        final PrivacyManager manager = kit.getPrivacyManager().blockingGet();

        assertEquals("DE", manager.getCountry().blockingGet());
        assertEquals(PrivacyPolicy.GDPR, manager.getPrivacyPolicy().blockingGet());
        assertEquals(Arrays.asList("ads", "location"), Arrays.asList(manager.getPurposes().blockingGet().stream().map(Purpose::getId).toArray()));
        waitFor(() -> manager.isAuthorized(Arrays.asList("ads", "location")));
        assertTrue(kit.hasAdConsent());

        // ad tracking limited, and the permission without a location provider: neither consent at the next start
        ShadowAdvertisingIdClient.limitAdTracking = true;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        kit.buildPrivacyManagerSingle(app);
        final PrivacyManager next = kit.getPrivacyManager().blockingGet();
        waitFor(() -> !next.isAuthorized(Collections.singletonList("ads")) && !next.isAuthorized(Collections.singletonList("location")));
        assertFalse(kit.hasAdConsent());
    }

    /**
     * The served config is kept within its age; a stale one (test mode with the cache off) is fetched
     * again, and so is one that test mode cleared from the cache.
     */
    @Test
    public void configIsCachedRefreshedWhenStaleAndCleared() throws Exception {
        assertEquals("Standort", locationTitle());
        retitle("Standort", "Ort");
        assertEquals("Standort", locationTitle());

        TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.TEST_MODE, true)
                .putBoolean(TwcPrefs.Keys.TEST_DISABLE_PRIVACYKIT_CACHE, true).apply();
        Thread.sleep(1100); // test mode counts the ages in whole seconds
        assertEquals("Ort", locationTitle());
        TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.TEST_MODE, false).apply();

        retitle("Ort", "Lage");
        assertEquals("Ort", locationTitle());
        new PrivacyKit().getPrivacyConfigCacheClearer(app).clearCache();
        waitFor(() -> "Lage".equals(locationTitle()));
    }

    private String locationTitle() {
        kit.buildPrivacyManagerSingle(app);
        return kit.getPrivacyManager().blockingGet().getPurposes().blockingGet().get(1).getTitle();
    }

    private void retitle(final String title, final String newTitle) throws Exception {
        final Path file = new File(data.getRoot(), "privacy.json").toPath();
        Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace('"' + title + '"', '"' + newTitle + '"').getBytes("UTF-8"));
    }
}
