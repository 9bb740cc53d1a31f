/*
 * Checks how GradientUtils maps a sky code and day or night to gradient colors, blends two
 * backgrounds by a fraction, and samples a gradient between its color stops. A plain Application
 * is enough for the app's color resources to load.
 */
package com.weather.alps.gradient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.weather.alps.R;
import com.weather.alps.util.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GradientUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gradientOfASkyCodeAndTheBlendOfTwo() {
        // thunderstorms (4), by day and by night; an unmapped code (32) is clear
        final WeatherGradient storm = GradientUtils.getWeatherGradient(context.getResources(), 4, true);
        assertArrayEquals(context.getResources().getIntArray(R.array.gradient_storm_day), storm.getColors());
        assertEquals(0xFF311B92, storm.getFirstColor());
        assertEquals(0xFF795BD2, storm.getLastColor());
        assertEquals(0xFF12083A, GradientUtils.getBackgroundInfo(context, 4, false).getTopColor());

        // The blend runs from the first code's background to the second's: at 0.5 it is each
        // color's halfway mix, and at 0.999 it gives the storm top color exactly.
        final BackgroundInfo halfway = GradientUtils.getLerpBackgroundInfo(context, 32, true, 4, true, 0.5f);
        assertEquals(ColorUtils.lerpColor(0xFF1565C0, 0xFF311B92, 0.5f), halfway.getTopColor());
        assertEquals(ColorUtils.lerpColor(0xFFE3F2FD, 0xFF795BD2, 0.5f), halfway.getBottomColor());
        assertEquals(0xFF311B92, GradientUtils.getLerpBackgroundInfo(context, 32, true, 4, true, 0.999f).getTopColor());

        // samples between the stops: 0.625 is halfway from 0.5 to 0.75
        final int[] colors = storm.getColors();
        assertEquals(ColorUtils.lerpColor(colors[5], colors[6], 0.5f), storm.sampleColorAtBand(0.625f));
        // Fractions outside 0 to 1 clamp to the end colors, and index 8 shows that the storm
        // gradient has nine colors.
        assertEquals(colors[0], storm.sampleColorAtBand(-1f));
        assertEquals(colors[8], storm.sampleColorAtBand(1f));
    }

    @Test
    public void partlyCloudyCodeTakesThePartlyCloudyGradient() {
        // code 30 is partly cloudy by day, not fully cloudy
        assertEquals(0xFF1976D2, GradientUtils.getBackgroundInfo(context, 30, true).getTopColor());
    }
}
