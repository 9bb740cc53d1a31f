/*
 * Checks how the current unit type is chosen: from the default locale's country until a type is
 * set, then the set type whatever the locale. It also checks each type's one-letter Turbo code.
 * The default locale is saved and restored after each test, since the test changes it.
 */
package com.weather.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class DataUnitsTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void unitTypeDefaultsByCountryUntilChosenAndMapsToTurboCodes() {
        Locale.setDefault(Locale.US);
        assertEquals(UnitType.ENGLISH, DataUnits.getCurrentUnitType());
        Locale.setDefault(Locale.FRANCE);
        assertEquals(UnitType.METRIC, DataUnits.getCurrentUnitType());

        // After this call, switching back to a US locale no longer gives ENGLISH.
        DataUnits.setCurrentUnitType(UnitType.HYBRID);
        Locale.setDefault(Locale.US);
        assertEquals(UnitType.HYBRID, DataUnits.getCurrentUnitType());

        assertEquals("e", UnitType.ENGLISH.getTurboUnit());
        assertEquals("m", UnitType.METRIC.getTurboUnit());
        assertEquals("h", UnitType.HYBRID.getTurboUnit());
    }
}
