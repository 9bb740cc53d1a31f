/*
 * A line-and-point formatter whose renderer replaces vertex dots with bitmaps. For each point
 * index, the attached PointIconLabeler supplies an icon, which is drawn at the point's screen
 * position shifted by fixed x and y offsets. The formatter holds the offsets and the labeler, and
 * the renderer reads them back from the formatter passed to renderPoints.
 */
package com.weather.alps.widget.forecastgraph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.util.List;

final class WidgetGraphFormatter extends LineAndPointFormatter {

    /**
     * Set after construction; while it is null, this renderer draws neither icons nor the default
     * vertex dots.
     */
    PointIconLabeler pointIconLabeler;

    final int xOffset;
    final int yOffset;

    WidgetGraphFormatter(int xOffset, int yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        init();
    }

    private void init() {
        setPointLabelFormatter(new PointLabelFormatter());
    }

    void setPointIconLabeler(PointIconLabeler pointIconLabeler) {
        this.pointIconLabeler = pointIconLabeler;
    }

    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
        return WidgetGraphRenderer.class;
    }

    /**
     * Each call returns a new renderer bound to the given plot.
     */
    @Override
    public SeriesRenderer doGetRendererInstance(XYPlot plot) {
        return new WidgetGraphRenderer(plot);
    }

    private static class WidgetGraphRenderer extends LineAndPointRenderer<WidgetGraphFormatter> {
        WidgetGraphRenderer(XYPlot plot) {
            super(plot);
        }

        @Override
        protected void renderPoints(Canvas canvas, RectF plotArea, XYSeries series, int iStart, int iEnd, List<PointF> thesePoints,
                                    LineAndPointFormatter formatter) {
            // Other formatters, or a missing vertex paint, fall back to the default point drawing.
            if (!(formatter instanceof WidgetGraphFormatter) || formatter.getVertexPaint() == null) {
                super.renderPoints(canvas, plotArea, series, iStart, iEnd, thesePoints, formatter);
                return;
            }

            WidgetGraphFormatter widgetFormatter = (WidgetGraphFormatter) formatter;
            PointIconLabeler pointIconLabeler = widgetFormatter.pointIconLabeler;

            // Icons are drawn with a copy of the vertex paint, tinted white and partly transparent.
            Paint paint = new Paint(formatter.getVertexPaint());
            paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            // 153 out of 255 gives icons about 60% opacity over the white tint.
            paint.setAlpha(153);

            if (pointIconLabeler != null) {
                for (int i = iStart; i < iEnd; i++) {
                    PointF point = thesePoints.get(i);
                    Bitmap point_icon = pointIconLabeler.getIcon(i);
                    if (point_icon != null && point != null) {
                        // drawBitmap places the icon's top-left corner at these coordinates, so
                        // the offsets set where the icon sits relative to the point.
                        canvas.drawBitmap(point_icon, point.x + widgetFormatter.xOffset, point.y + widgetFormatter.yOffset, paint);
                    }
                }
            }
        }
    }

    /**
     * Returns the icon for a point index; a null return draws nothing at that point.
     */
    interface PointIconLabeler {
        Bitmap getIcon(int index);
    }
}
