/*
 * Exercises how ConfigManagerManager loads the app config: from the bundled JSON resource, from a
 * copy served over HTTP out of a temporary folder, and with test-mode overrides kept in prefs.
 * setUp points the config server pref at a local server on a free port that serves the temp
 * folder, so serve writes config/alps_config.json there and the next update fetches it. Tests
 * start from bundledConfig, edit the first group's appConfig, and call updateConfig on a direct
 * executor so the work is done before the asserts.
 */
package com.weather.alps.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.weatherconnections.RefreshRatePreference;
import com.weather.privacy.PrivacyKitConfig;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.prefs.TwcPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ConfigManagerManagerTest.App.class)
public class ConfigManagerManagerTest {

    /**
     * An empty subclass gives Robolectric a concrete application of the abstract base type.
     */
    public static final class App extends AbstractTwcApplication {
    }

    /**
     * A fresh folder for each test, deleted afterwards by the rule; the local server serves its
     * root.
     */
    @Rule
    public final TemporaryFolder data = new TemporaryFolder();
    private final ConfigManagerManager configs = ConfigManagerManager.getInstance();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The config folder must exist before serve writes alps_config.json into it.
        data.newFolder("config");
        server = LocalServer.start(0, data.getRoot());
        // Points config fetches at the local server on the port it was given.
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.CONFIG_SERVER, "http://127.0.0.1:" + server.getAddress().getPort()).apply();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void firstStartParsesTheBundledConfig() throws Exception {
        // The default source makes updateConfig use the bundled config; no file is served in this
        // test.
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        configs.updateConfig(MoreExecutors.newDirectExecutorService());

        assertEquals("https://weather.example/terms", configs.getAppConfig().termsUrl);
        assertEquals(RefreshRatePreference.ONE_HOUR, AppConfig.getDefaultRefreshRate());
        assertTrue(AppConfig.isMapCtaEnabled());
        assertEquals(MeshMode.BOTH, configs.getMeshMode());
        // Using the manager as the data config provider checks that its DAL section carries the
        // turbo URL.
        DalConfigManager.INSTANCE.setDalConfigProvider(configs);
        assertEquals("https://api.example/v2/turbo/", DalConfigManager.INSTANCE.getDalConfig().getTurboUrl());
        assertEquals("/1000/weather.alps/", configs.getAdConfig().getAdPrefix().getAdUnitPrefix());
    }

    @Test
    public void serverConfigReplacesTheBundledOneUnlessUnusable() throws Exception {
        final JsonObject config = bundledConfig();
        appConfig(config).addProperty("termsUrl", "https://weather.example/terms-2");
        // The first served config differs from the bundled one only in its terms URL.
        serve(config);
        configs.updateConfig(MoreExecutors.newDirectExecutorService());
        assertEquals("https://weather.example/terms-2", configs.getAppConfig().termsUrl);

        // a required key missing: the app config is refused and the one before kept
        appConfig(config).addProperty("termsUrl", "https://weather.example/terms-3");
        appConfig(config).remove("privacyUrl");
        serve(config);
        configs.updateAlpsConfig();
        assertEquals("https://weather.example/terms-2", configs.getAppConfig().termsUrl);

        // no file on the server: the config stays
        assertTrue(new File(data.getRoot(), "config/alps_config.json").delete());
        configs.updateAlpsConfig();
        assertEquals("https://weather.example/terms-2", configs.getAppConfig().termsUrl);
    }

    @Test
    public void aSectionMissingFromTheServerConfigKeepsThatConfigAndUpdatesTheOthers() throws Exception {
        final JsonObject config = bundledConfig();
        appConfig(config).addProperty("termsUrl", "https://weather.example/terms-2");
        // Removing dalConfig from the first group leaves the served file without that section; the
        // app config still updates while the turbo URL keeps the bundled value.
        config.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonObject("values").remove("dalConfig");
        serve(config);
        configs.updateConfig(MoreExecutors.newDirectExecutorService());

        assertEquals("https://weather.example/terms-2", configs.getAppConfig().termsUrl);
        DalConfigManager.INSTANCE.setDalConfigProvider(configs);
        assertEquals("https://api.example/v2/turbo/", DalConfigManager.INSTANCE.getDalConfig().getTurboUrl());
    }

    @Test
    public void updateAtStartOnlyWhenDueOrForced() throws Exception {
        // The first update is the start update; the next one is not due, so the served
        // mapCtaEnabled of false is ignored until forceConfigUpdateOnNextAppStart makes the
        // following update fetch.
        configs.updateConfig(MoreExecutors.newDirectExecutorService());
        final JsonObject config = bundledConfig();
        appConfig(config).addProperty("mapCtaEnabled", false);
        serve(config);

        configs.updateConfig(MoreExecutors.newDirectExecutorService());
        assertTrue(AppConfig.isMapCtaEnabled());
        configs.forceConfigUpdateOnNextAppStart();
        configs.updateConfig(MoreExecutors.newDirectExecutorService());
        assertFalse(AppConfig.isMapCtaEnabled());
    }

    @Test
    public void conditionedGroupsOverrideTheDefaultWhenTheyMatch() throws Exception {
        final JsonObject config = bundledConfig();
        // listed before the default group, so merged after it
        final JsonArray groups = new JsonArray();
        // This group does not match, so its privacyUrl is never applied and the default one stays.
        groups.add(JsonParser.parseString("{\"name\":\"nobody\",\"condition\":{\"cutoff1\":0},"
                + "\"values\":{\"appConfig\":{\"privacyUrl\":\"https://weather.example/privacy-none\"}}}"));
        // The en-US group with cutoff1 of 100 matches here, so its terms URL overrides the default
        // group's.
        groups.add(JsonParser.parseString("{\"name\":\"en\",\"condition\":{\"locales\":[\"en-US\"],\"cutoff1\":100},"
                + "\"values\":{\"appConfig\":{\"termsUrl\":\"https://weather.example/terms-en\"}}}"));
        // The original groups follow, so the default group ends up last in the array.
        groups.addAll(config.getAsJsonArray("groups"));
        config.add("groups", groups);
        serve(config);
        configs.updateConfig(MoreExecutors.newDirectExecutorService());

        assertEquals("https://weather.example/terms-en", configs.getAppConfig().termsUrl);
        assertEquals("https://weather.example/privacy", configs.getAppConfig().privacyUrl);
    }

    @Test
    public void testModeMeshOverridesWinOverTheConfig() throws Exception {
        configs.updateConfig(MoreExecutors.newDirectExecutorService());
        // The forced mesh mode replaces the config's mode; UNDEFINED power leaves the config's
        // HIGH_POWER in force.
        ConfigPrefs.getInstance().edit().putInt(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.OFF.getValue())
                .putInt(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.UNDEFINED.getValue()).apply();

        assertEquals(MeshMode.OFF, configs.getMeshMode());
        assertEquals(MeshPower.HIGH_POWER, configs.getMeshPower());
    }

    @Test
    public void privacyConfigIsCheckedInItsOwnUnits() throws Exception {
        configs.updateConfig(MoreExecutors.newDirectExecutorService());
        final Context context = RuntimeEnvironment.getApplication();
        // Outside test mode the cache ages are in days.
        assertEquals(TimeUnit.DAYS, configs.getAppConfig().getAppPrivacyConfig(context).getPrivacyKitConfig().getCacheAgeUnits());

        // test mode reads the ages as seconds and may turn the cache off, which only its validator allows
        TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.TEST_MODE, true).putBoolean(TwcPrefs.Keys.TEST_DISABLE_PRIVACYKIT_CACHE, true).apply();
        final PrivacyKitConfig testMode = configs.getAppConfig().getAppPrivacyConfig(context).getPrivacyKitConfig();
        assertEquals(TimeUnit.SECONDS, testMode.getCacheAgeUnits());
        assertEquals(0, testMode.getMaxCacheAge());
        // Test mode's config, with a max age of 0, is refused by the standard validator, as is the
        // hand-built config below.
        assertRefused(testMode);
        assertRefused(new PrivacyKitConfig(1, 7, TimeUnit.DAYS, 365, "https://cms-stage.example/cms/v4/", null));
    }

    /**
     * Passes only if validate throws IllegalArgumentException; any other exception propagates and
     * fails the test.
     */
    private static void assertRefused(final PrivacyKitConfig config) {
        try {
            new StandardPrivacyKitConfigValidator().validate(config);
            fail("accepted " + config);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    /**
     * Reads the bundled resource from the source tree, relative to the working directory, and
     * returns a new mutable JsonObject on each call.
     */
    private static JsonObject bundledConfig() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/main/res/raw/alps_config.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject appConfig(final JsonObject config) {
        // Takes the first group as the one to edit; changes to the returned object alter the
        // config in place.
        return config.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonObject("values").getAsJsonObject("appConfig");
    }

    private void serve(final JsonObject config) throws Exception {
        // Overwrites the served file, so the next update fetches the new contents.
        Files.write(new File(data.getRoot(), "config/alps_config.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }
}
