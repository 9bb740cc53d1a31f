package com.weather.alps.plot;

import com.androidplot.xy.CatmullRomInterpolator;

/**
 * The Catmull-Rom interpolation of the daily series, whose points alternate highs and lows.
 */
public final class DailyCatmullRomInterpolator {

    private DailyCatmullRomInterpolator() {
    }

    /**
     * The daily series' interpolation parameters: a {@link CatmullRomInterpolator.Params}, so the
     * curve is drawn and sampled (GraphOverlayHolder) as the hourly one is.
     */
    public static final class DailyParams extends CatmullRomInterpolator.Params {
        public DailyParams(final int pointsPerSegment, final CatmullRomInterpolator.Type type) {
            super(pointsPerSegment, type);
        }
    }
}
