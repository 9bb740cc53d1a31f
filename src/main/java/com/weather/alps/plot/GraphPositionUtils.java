package com.weather.alps.plot;

import android.graphics.PointF;
import android.graphics.RectF;

import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.XY;
import com.androidplot.xy.XYPlot;

import java.util.List;

final class GraphPositionUtils {
    static float getYPixPosition(float xVal, SeriesData.DataType dataType, XYPlot plot, List<XY> interpolatedPoints) {
        // start searching at the first interpolated point of the current segment
        int trackInt = (int)(xVal - dataType.unknownCount);
        final int trackInd = trackInt * 39;
        final float calcPix = convertXValToPix(plot, xVal);
        // If the start index is at or beyond the list size, or no point reaches calcPix, the
        // method returns 0.
        for (int i = trackInd; i < interpolatedPoints.size(); i++) {
            final PointF point = convertValueToPix(plot, interpolatedPoints.get(i));
            // The first point at or right of the target pixel supplies y, with no blending between
            // neighbours.
            if (point.x >= calcPix) {
                return point.y;
            }
        }
        return 0;
    }

    private static PointF convertValueToPix(final XYPlot plot, final XY val) {
        // Both axes map into paddedRect using the plot's current calculated bounds.
        RectF rect = plot.getGraphWidget().getGridDimensions().paddedRect;
        return ValPixConverter.valToPix(Double.valueOf(val.x.doubleValue()),
                                                          Double.valueOf(val.y.doubleValue()),
                                                          rect, Double.valueOf(plot.getCalculatedMinX().doubleValue()),
                                                          Double.valueOf(plot.getCalculatedMaxX().doubleValue()),
                                                          Double.valueOf(plot.getCalculatedMinY().doubleValue()),
                                                          Double.valueOf(plot.getCalculatedMaxY().doubleValue()));
    }

    static float convertXValToPix(final XYPlot plot, final float val) {
        RectF gridRect = plot.getGraphWidget().getGridDimensions().paddedRect;
        // The converter returns an offset within the grid width, and adding left turns it into a
        // view x coordinate. Example: min 0, max 10, width 500, left 30 and val 2 give 130.
        return ValPixConverter.valToPix(val,
                                                    plot.getCalculatedMinX().doubleValue(),
                                                    plot.getCalculatedMaxX().doubleValue(),
                                                    gridRect.width(),
                                                    false) + gridRect.left;
    }
}
