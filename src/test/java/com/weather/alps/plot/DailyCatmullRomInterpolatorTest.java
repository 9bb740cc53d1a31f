/*
 * Compares the app's daily Catmull-Rom interpolator with the library's own on five alternating
 * highs and lows. It also checks which interpolator the plot formatters pick for daily and for
 * hourly data.
 */
package com.weather.alps.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYCoords;
import com.androidplot.xy.XYSeries;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DailyCatmullRomInterpolatorTest {

    /**
     * Highs and lows from x 5: the curve goes through each, 39 points on from the last; its ends are
     * flat (a high or a low, as the padding series continue them) where the library's straight-line
     * ends slope; between the ends it is the library's curve. The daily plot draws with it, the
     * hourly one with the library's.
     */
    @Test
    public void dailyCurveKeepsTheHighLowAlternationAtItsEnds() {
        // The bare y values, used only to check that the curve passes through each input point.
        final XYSeries days = new SimpleXYSeries(Arrays.asList(23, 13, 24, 14, 25), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
        // The same values interleaved with x from 5 to 9, the series both interpolators actually
        // run on.
        final XYSeries shifted = new SimpleXYSeries(Arrays.asList(5, 23, 6, 13, 7, 24, 8, 14, 9, 25),
                SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED, "");
        // With 40 points per segment, consecutive segments share an end point, so each adds 39 new
        // ones: 4 segments give 4 × 39 + 1 = 157 points.
        final CatmullRomInterpolator.Params params = new DailyCatmullRomInterpolator.DailyParams(40, CatmullRomInterpolator.Type.Centripetal);
        final List<XYCoords> daily = new DailyCatmullRomInterpolator().interpolate(shifted, params);
        // The library's interpolator on the same series and params, as the reference for the
        // middle and for the ends.
        final List<XYCoords> plain = new CatmullRomInterpolator().interpolate(shifted, params);

        assertEquals(4 * 39 + 1, daily.size());
        for (int i = 0; i < days.size(); i++) {
            // Index 39 × i is the i-th input point; for example, i = 2 gives index 78 at x 7, y
            // 24.
            assertEquals(5 + i, daily.get(39 * i).x.doubleValue(), 1e-9);
            assertEquals(days.getY(i).doubleValue(), daily.get(39 * i).y.doubleValue(), 1e-9);
        }
        // Just after the first high the daily curve stays within 0.05 of 23, while the library's
        // falls more than 0.2 below it.
        assertEquals(23, daily.get(1).y.doubleValue(), 0.05);
        assertEquals(25, daily.get(daily.size() - 2).y.doubleValue(), 0.05);
        assertTrue(23 - plain.get(1).y.doubleValue() > 0.2);
        assertTrue(25 - plain.get(plain.size() - 2).y.doubleValue() > 0.2);
        // From index 39 (second point) to 117 (fourth point) both curves agree, so only the two
        // end segments differ.
        for (int i = 39; i <= 3 * 39; i++) {
            assertEquals(plain.get(i).x.doubleValue(), daily.get(i).x.doubleValue(), 1e-9);
            assertEquals(plain.get(i).y.doubleValue(), daily.get(i).y.doubleValue(), 1e-9);
        }

        PixelUtils.init(RuntimeEnvironment.getApplication());
        final LineAndPointFormatter fmt = Formatters.createFormatter();
        // The same formatter is updated twice, so the data type alone decides the interpolator
        // class.
        Formatters.updateFormatterActuals(fmt, SeriesData.DataType.DAILY);
        assertEquals(DailyCatmullRomInterpolator.class, fmt.getInterpolationParams().getInterpolatorClass());
        Formatters.updateFormatterActuals(fmt, SeriesData.DataType.HOURLY);
        assertEquals(CatmullRomInterpolator.class, fmt.getInterpolationParams().getInterpolatorClass());
    }
}
