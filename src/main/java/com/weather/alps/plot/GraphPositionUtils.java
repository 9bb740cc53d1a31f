package com.weather.alps.plot;

import android.graphics.PointF;

import com.androidplot.xy.XYCoords;
import com.androidplot.xy.XYPlot;

import java.util.List;

final class GraphPositionUtils {
    static float getYPixPosition(float xVal, SeriesData.DataType dataType, XYPlot plot, List<XYCoords> interpolatedPoints) {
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

    private static PointF convertValueToPix(final XYPlot plot, final XYCoords val) {
        // Both axes map into the grid rect using the plot's current calculated bounds.
        return plot.seriesToScreen(val);
    }

    static float convertXValToPix(final XYPlot plot, final float val) {
        // An offset within the grid width plus the grid's left, a view x coordinate. Example: min
        // 0, max 10, width 500, left 30 and val 2 give 130.
        return plot.seriesToScreenX(val);
    }
}
