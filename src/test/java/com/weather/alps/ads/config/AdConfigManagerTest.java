package com.weather.alps.ads.config;

import static org.junit.Assert.assertEquals;

import com.google.common.util.concurrent.MoreExecutors;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.config.ConfigSource;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.prefs.TwcPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AdConfigManagerTest.App.class)
public class AdConfigManagerTest {

    public static final class App extends AbstractTwcApplication {
    }

    @Test
    public void adSlotGetsPrefixAndSuffixOrTheTestModeOverride() throws Exception {
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        final ConfigManagerManager configs = ConfigManagerManager.getInstance();
        configs.updateConfig(MoreExecutors.newDirectExecutorService());
        final AdConfigManager ads = AdConfigManager.create();

        assertEquals("/1000/weather.alps/feed", ads.getAdUnitId(configs.getAlpsAdSlotName(), "hourly", 1));
        assertEquals(2, ads.getAdSizes(configs.getAlpsAdSlotName(), "hourly", 1).length);

        // test mode on: its prefix and the test slot; off again (an empty override stored): the config's
        configs.setAdTestModeEnabled(true);
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "/9999/").apply();
        assertEquals("/9999/test", ads.getAdUnitId(configs.getAlpsAdSlotName(), "hourly", 1));
        configs.setAdTestModeEnabled(false);
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();
        assertEquals("/1000/weather.alps/feed", ads.getAdUnitId(configs.getAlpsAdSlotName(), "hourly", 1));
    }
}
