package com.weather.alps.plot;

import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.XYCoords;
import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.List;

/**
 * The Catmull-Rom interpolation of the daily series, whose points alternate highs and lows. The
 * library carries the curve past its ends in a straight line, so the first and last points sit on
 * a slope; here the alternation goes on past the ends instead, as in the series padding the data
 * ({@link SeriesData}): one step before the first point the second point's value, one step after
 * the last point the one before it. The first and last highs and lows are then peaks of the curve
 * like the others, and the curve meets the padding smoothly.
 */
public final class DailyCatmullRomInterpolator extends CatmullRomInterpolator {

    @Override
    public List<XYCoords> interpolate(final XYSeries series, final Params params) {
        final XYSeries extended = new AlternatingEndsSeries(series);
        final List<XYCoords> points = new ArrayList<>();
        // one segment between each two points; each segment starts where the last one ended
        for (int i = 0; i < series.size() - 1; i++) {
            final List<XYCoords> segment = interpolate(extended, i, params);
            if (!points.isEmpty()) {
                segment.remove(0);
            }
            points.addAll(segment);
        }
        return points;
    }

    /**
     * The series with a point added before its first and after its last (it needs two points).
     */
    private static final class AlternatingEndsSeries implements XYSeries {
        private final XYSeries series;

        AlternatingEndsSeries(final XYSeries series) {
            this.series = series;
        }

        @Override
        public int size() {
            return series.size() + 2;
        }

        @Override
        public Number getX(final int index) {
            final int last = series.size() - 1;
            if (index == 0) {
                return 2 * series.getX(0).doubleValue() - series.getX(1).doubleValue();
            }
            if (index > last + 1) {
                return 2 * series.getX(last).doubleValue() - series.getX(last - 1).doubleValue();
            }
            return series.getX(index - 1);
        }

        @Override
        public Number getY(final int index) {
            if (index == 0) {
                return series.getY(1);
            }
            if (index > series.size()) {
                return series.getY(series.size() - 2);
            }
            return series.getY(index - 1);
        }

        @Override
        public String getTitle() {
            return series.getTitle();
        }
    }

    /**
     * The daily series' interpolation parameters: a {@link CatmullRomInterpolator.Params}, so the
     * curve is sampled (GraphOverlayHolder) as the hourly one is, drawn by the daily interpolator.
     */
    public static final class DailyParams extends CatmullRomInterpolator.Params {
        public DailyParams(final int pointsPerSegment, final CatmullRomInterpolator.Type type) {
            super(pointsPerSegment, type);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public Class getInterpolatorClass() {
            return DailyCatmullRomInterpolator.class;
        }
    }
}
