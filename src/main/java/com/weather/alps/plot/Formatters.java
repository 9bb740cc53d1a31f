/*
 * Builds and restyles androidplot line formatters for the plot series. createFormatter gives a
 * formatter with point labels off and a 40-point centripetal Catmull-Rom curve. The update methods
 * then make fill, line and vertices transparent and leave only white label text. For actual data
 * they also pick the daily interpolation params when the data type is DAILY.
 */
package com.weather.alps.plot;

import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.InterpolationParams;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;

public final class Formatters {
    public static LineAndPointFormatter createFormatter() {
        final LineAndPointFormatter fmt;
        fmt = new LineAndPointFormatter();
        fmt.setPointLabelFormatter(new PointLabelFormatter());
        // A null labeler means no text is drawn at data points, even though a label formatter is
        // set.
        fmt.setPointLabeler(null);
        fmt.setInterpolationParams(getInterpolatorBase());
        return fmt;
    }

    public static void updateFormatterActuals(final LineAndPointFormatter fmt, final SeriesData.DataType dataType) {
        updateLabelWhite(fmt);
        fmt.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(3));
        fmt.setPointLabeler(null);
        fmt.setInterpolationParams(getInterpolator(dataType));
    }

    private static InterpolationParams<?> getInterpolatorBase() {
        // 40 interpolated points per segment between two data points.
        return new CatmullRomInterpolator.Params(40, CatmullRomInterpolator.Type.Centripetal);
    }

    private static InterpolationParams<?> getInterpolator(SeriesData.DataType dataType) {
        if (dataType == SeriesData.DataType.DAILY) {
            return new DailyCatmullRomInterpolator.DailyParams(40, CatmullRomInterpolator.Type.Centripetal);
        }
        return getInterpolatorBase();
    }

    static void updateFormatterUnknownBelow(final LineAndPointFormatter fmt) {
        updateLabelWhite(fmt);
    }

    static void updateFormatterUnknownAbove(final LineAndPointFormatter fmt) {
        updateLabelWhite(fmt);
    }

    /**
     * All three paints become transparent, so the series itself draws nothing visible; only label
     * text, if any, shows in white.
     */
    private static void updateLabelWhite(final LineAndPointFormatter fmt) {
        fmt.getFillPaint().setColor(Color.TRANSPARENT);
        fmt.getLinePaint().setColor(Color.TRANSPARENT);
        fmt.getVertexPaint().setColor(Color.TRANSPARENT);

        final PointLabelFormatter plf = fmt.getPointLabelFormatter();
        final Paint textPaint = plf.getTextPaint();
        textPaint.setColor(Color.WHITE);
    }
}
