/*
 * Checks that an ad built for the config's slot gets the expected unit id, two ad sizes and the
 * targeting extras passed to the AdMob adapter. It also checks that ad test mode with a stored
 * unit override changes the unit id. The config source is set to the default and loaded on a
 * direct executor, so the config is ready before any ad is built. Each build call reads the slot
 * name afresh, so a change to test mode or to the override shows in the next ad.
 */
package com.weather.alps.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.common.util.concurrent.MoreExecutors;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.config.ConfigSource;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.prefs.TwcPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AlpsAdTest.App.class)
public class AlpsAdTest {

    /**
     * An empty subclass, so Robolectric starts this base application class instead of the one the
     * manifest names.
     */
    public static final class App extends AbstractTwcApplication {
    }

    @Test
    public void adSlotGetsItsUnitIdAndTargeting() {
        TwcPrefs.getInstance().edit().putString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.DEFAULT.toPermanentString()).apply();
        final ConfigManagerManager configs = ConfigManagerManager.getInstance();
        // A direct executor runs the update on this thread, so it has finished before the next
        // line.
        configs.updateConfig(MoreExecutors.newDirectExecutorService());

        final AlpsAd ad = build(configs);
        assertEquals("/1000/weather.alps/feed", ad.adView.getAdUnitId());
        assertEquals(2, ad.adView.getAdSizes().length);
        final Bundle targeting = ad.adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("alps", targeting.getString("par"));
        assertEquals("en", targeting.getString("lang"));
        assertEquals("en_US", targeting.getString("locale"));
        assertFalse(targeting.containsKey("npa"));

        // test mode on: its prefix and the test slot; off again (an empty override stored): the config's
        configs.setAdTestModeEnabled(true);
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "/9999/").apply();
        // With test mode on, the unit id is the override prefix followed by test: "/9999/" gives
        // "/9999/test".
        assertEquals("/9999/test", build(configs).adView.getAdUnitId());
        configs.setAdTestModeEnabled(false);
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();
        assertEquals("/1000/weather.alps/feed", build(configs).adView.getAdUnitId());
    }

    private static AlpsAd build(final ConfigManagerManager configs) {
        // Only the slot name comes from the config; the section is hourly and the count is one.
        return new AlpsAd.Builder(RuntimeEnvironment.getApplication()).setSlotName(configs.getAlpsAdSlotName())
                .setSectionName("hourly").setAdCount(1).build();
    }
}
