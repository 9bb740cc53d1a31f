/*
 * Holds an XYPlot together with three fill formatters for its below, actual and above series, and
 * keeps the plot's gradient shaders and domain window in step with its grid. addData replaces all
 * series, recomputes the viewport count and marks gradients for rebuilding; updateWidths rebuilds
 * them only once the grid has a positive width, then clears the flag so later calls just redraw.
 * Scrolling code reads the grid geometry and moves the window through updateDomainBoundaries, and
 * the first item index and its fractional offset are derived from the domain minimum.
 */
package com.weather.alps.plot;

import android.graphics.Paint;
import android.graphics.RectF;

import com.androidplot.util.DisplayDimensions;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.common.base.Preconditions;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

final class PlotWrapper
{
    /**
     * These formatters are handed to the plot in addData, and their fill paints receive the
     * gradients built in updateWidths.
     */
    final LineAndPointFormatter actualsFormatter = Formatters.createFormatter();
    final LineAndPointFormatter unknownBelowFormatter = Formatters.createFormatter();
    final LineAndPointFormatter unknownAboveFormatter = Formatters.createFormatter();

    private final SeriesData.DataType dataType;
    private float viewportCount;
    /**
     * True until gradients are built for the current data; addData sets it again.
     */
    private boolean resetGradients = true;
    final XYPlot plot;

    PlotWrapper(SeriesData.DataType dataType, XYPlot plot) {
        this.dataType = Preconditions.checkNotNull(dataType);
        this.plot = Preconditions.checkNotNull(plot);
    }

    float getGridWidth() {
        RectF dimensions = plot.getGraph().getGridRect();
        // NOTE: this is zero while the grid dimensions are not available yet
        return dimensions == null ? 0 : dimensions.width();
    }

    float getGridLeft() {
        if (plot.getGraph() == null
            || plot.getGraph().getGridRect() == null) {
            return 0;
        }
        return plot.getGraph().getGridRect().left;
    }

    /**
     * Regenerates the gradient paints of the plot from the current grid width, if needed.
     */
    void updateWidths() {
        plot.redraw();
        final float gridWidth = getGridWidth();
        LogUtils.d("PlotWrapper", LoggingMetaTags.TWC_PLOT, "updateWidths gridWidth=%s", gridWidth);
        if(gridWidth <= 0) return; //grid not measured yet

        final float domainDisplay = dataType.displayCount;
        LogUtils.d("PlotWrapper", LoggingMetaTags.TWC_PLOT, "updateWidths domainDisplay=%s", domainDisplay);

        // A 700 px grid showing 7 domain units gives 100 px per unit, which sizes the fills for
        // the unknown regions.
        float widthPerDomain = gridWidth / domainDisplay;
        LogUtils.d("PlotWrapper", LoggingMetaTags.TWC_PLOT, "updateWidths widthPerDomain=%s", widthPerDomain);
        if(resetGradients) {
            XYGraphWidget xyGraphWidget = plot.getGraph();
            DisplayDimensions gridDimensions = xyGraphWidget.getWidgetDimensions();
            float scale = plot.getContext().getResources().getDimension(2131165363);

            Gradients.updateMainSeriesGradientPaint(actualsFormatter.getFillPaint(), gridDimensions);
            Gradients.updateDomainGridLineGradientPaint(xyGraphWidget.getDomainGridLinePaint(),
                    scale, gridDimensions, viewportCount);
            // The sub-grid paint is copied from the grid-line paint and then passed through the
            // same gradient update, giving it its own Paint whose shader the scroll listener
            // shifts separately.
            xyGraphWidget.setDomainSubGridLinePaint(new Paint(xyGraphWidget.getDomainGridLinePaint()));
            Gradients.updateDomainGridLineGradientPaint(xyGraphWidget.getDomainSubGridLinePaint(),
                    scale, gridDimensions, viewportCount);

            // once the grid has a width we generate shaders
            Gradients.updateUnknownBelowFillPaint(
                unknownBelowFormatter.getFillPaint(), gridDimensions, widthPerDomain, dataType.unknownCount);
            Gradients.updateUnknownAboveFillPaint(
                unknownAboveFormatter.getFillPaint(),
                gridDimensions,
                widthPerDomain,
                dataType.unknownCount, viewportCount);
            resetGradients = false;
        }
        plot.redraw();
    }

    void updateDomainBoundaries(float newMinX, float newMaxX) {
        // FIXED mode pins the domain to exactly these values instead of letting the plot fit it to
        // the data.
        plot.setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
        plot.redraw();
    }

    int getItemIndex() {
        // Index of the first item in the window, truncated toward zero; a window starting at 3.4
        // gives 3.
        return plot.getBounds().getMinX().intValue();
    }

    float getItemOffset(){
        final int calculatedMinIndex = plot.getBounds().getMinX().intValue();
        // Fraction of the window start past that item; a start of 3.4 gives about 0.4.
        return plot.getBounds().getMinX().floatValue() - calculatedMinIndex;
    }

    void addData(SeriesData seriesData) {
        // Clearing first keeps series from a previous call from piling up; the three series are
        // added in order below, actual, above.
        plot.clear();
        plot.addSeries(seriesData.belowSeries, unknownBelowFormatter);
        plot.addSeries(seriesData.actualSeries, actualsFormatter);
        plot.addSeries(seriesData.aboveSeries, unknownAboveFormatter);
        viewportCount = SeriesData.getViewportCount(
            seriesData.dataType.unknownCount, seriesData.dataType.displayCount, seriesData.actualSeries.size());
        // Gradients depend on viewportCount, so the next updateWidths must rebuild them.
        resetGradients = true;
    }
}
