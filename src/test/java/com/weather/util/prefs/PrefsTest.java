/*
 * Checks Prefs, a store keyed by enum constants, and the alert set kept by TwcPrefs. The first
 * test writes four kinds of value in one chained edit, then removes one key and writes null to
 * another, and checks what each read gives back.
 */
package com.weather.util.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weather.util.TestTwcApplication;
import com.weather.util.enums.AlertType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class PrefsTest {
    private enum Keys { NAME, COUNT, SINCE, ON }

    @Test
    public void valuesRoundTripAndRemoveOrNullClearsThem() {
        final Prefs<Keys> prefs = new Prefs<>("test_prefs");
        prefs.edit().putString(Keys.NAME, "Atlanta").putInt(Keys.COUNT, 3).putLong(Keys.SINCE, 1L << 40).putBoolean(Keys.ON, true).apply();
        // 1L << 40 is beyond int range, so this shows the long is stored whole.
        assertEquals(1L << 40, prefs.getLong(Keys.SINCE, 0));
        assertTrue(prefs.toString().contains("NAME=Atlanta"));

        // After this edit, COUNT reads as the caller's default 7, NAME reads null, and ON keeps
        // true.
        prefs.edit().remove(Keys.COUNT).putString(Keys.NAME, null).apply();
        assertEquals(7, prefs.getInt(Keys.COUNT, 7));
        assertNull(prefs.getString(Keys.NAME, null));
        assertTrue(prefs.getBoolean(Keys.ON, false));
    }

    @Test
    public void enablingSignificantWeatherAlertsLeavesTheTemperatureAlertOff() {
        assertTrue(TwcPrefs.getEnabledAlerts().isEmpty());
        TwcPrefs.enableAllSignificantWeatherForecastAlerts();
        // Every AlertType except TEMPERATURE is expected to be enabled.
        assertEquals(EnumSet.complementOf(EnumSet.of(AlertType.TEMPERATURE)), TwcPrefs.getEnabledAlerts());
    }
}
