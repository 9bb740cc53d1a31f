/*
 * Draws the forecast temperature graph off screen into a bitmap with androidplot. The constructor
 * reads the graph size and prepares the shared paints. createGraph builds a fresh XYPlot, makes it
 * transparent apart from faint range grid lines and adds temperature labels. It then adds a filled
 * below series and the actual series with weather icons at its points, fixes the axis bounds and
 * draws everything into a new ARGB_8888 bitmap. Right-to-left locales move labels to the right
 * edge, reverse the domain and mirror the icons.
 */
package com.weather.alps.widget.forecastgraph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

import com.androidplot.ui.Insets;
import com.androidplot.ui.Size;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.plot.Formatters;
import com.weather.alps.plot.Gradients;
import com.weather.alps.plot.SeriesData;
import com.weather.alps.util.BitmapUtils;
import com.weather.util.device.LocaleUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.List;

final class GraphGenerator {
    /**
     * Drawable resource ids matched by the labeler to point indices of the actual series; points
     * past the end of the list get no icon.
     */
    final List<Integer> weatherIcons;

    private final int width;
    private final int height;
    private final SeriesData data;

    /**
     * Null until createGraph runs; each createGraph call replaces both with a new plot.
     */
    private XYPlot plot;
    private XYGraphWidget graphWidget;

    private Paint backgroundPaint;
    private Paint labelPaint;
    private Paint rangeTickPaint;

    GraphGenerator(@NonNull Context context, @NonNull SeriesData data,
                   @NonNull List<Integer> weatherIcons) {
        this.data = Preconditions.checkNotNull(data);
        this.weatherIcons = Preconditions.checkNotNull(weatherIcons);

        Resources resources = context.getResources();
        width = resources.getDimensionPixelSize(R.dimen.graph_width);
        height = resources.getDimensionPixelSize(R.dimen.graph_height);

        setupGraphPaints(context);
    }

    private void setupGraphPaints(@NonNull Context context) {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.TRANSPARENT);

        int textSize = context.getResources().getDimensionPixelSize(R.dimen.graph_text_size);

        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(textSize);
        labelPaint.setTypeface(Typeface.create(labelPaint.getTypeface(), Typeface.BOLD));
        // 0x7f is 127 of 255, about half opacity. The same paint also draws the actual series'
        // vertices.
        labelPaint.setAlpha(0x7f);

        rangeTickPaint = new Paint();
        rangeTickPaint.setColor(Color.WHITE);
        // 0x20 is 32 of 255, so the grid lines stay faint.
        rangeTickPaint.setAlpha(0x20);
        rangeTickPaint.setStrokeWidth(1.0f);
    }

    /**
     * createPlot must run first, because every later step uses plot and graphWidget.
     * addWeatherTempData also reads the display dimensions set by that layout pass. The caller
     * owns the returned bitmap.
     */
    @NonNull
    Bitmap createGraph(@NonNull Context context) {
        createPlot(context);
        setGraphBackground();
        setupRangeTickLines();
        setupRangeLabels(context);
        addWeatherTempData(context);
        setupGraphBounds();

        Bitmap graphBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        plot.draw(new Canvas(graphBitmap));

        return graphBitmap;
    }

    private void createPlot(@NonNull Context context) {
        int vertMargin = context.getResources().getDimensionPixelSize(R.dimen.graph_margin);
        plot = new XYPlot(context, "");
        graphWidget = plot.getGraph();
        graphWidget.setSize(Size.FILL);

        plot.setPlotMargins(0, 0, 0, 0);
        graphWidget.setPaddingTop(vertMargin);

        // The plot is never attached to a window, so it is measured and laid out by hand at the
        // graph size before its dimensions are read or it is drawn.
        plot.measure(width, height);
        plot.layout(0, 0, width, height);
    }

    private void setGraphBackground() {
        plot.setBackgroundColor(Color.TRANSPARENT);

        plot.setBackgroundPaint(backgroundPaint);
        plot.setBorderPaint(backgroundPaint);

        graphWidget.setBackgroundPaint(backgroundPaint);
        graphWidget.setGridBackgroundPaint(backgroundPaint);
        graphWidget.setDomainGridLinePaint(backgroundPaint);
        graphWidget.setDomainOriginLinePaint(backgroundPaint);
        graphWidget.setBorderPaint(backgroundPaint);

        graphWidget.setCursorLabelFormatter(null);
        graphWidget.setDomainCursorPaint(null);
        graphWidget.setRangeCursorPaint(null);
    }

    private void setupRangeTickLines() {
        graphWidget.setRangeOriginLinePaint(rangeTickPaint);
        graphWidget.setRangeGridLinePaint(rangeTickPaint);
    }

    private void setupRangeLabels(@NonNull Context context) {
        int horizOffset = context.getResources().getDimensionPixelSize(R.dimen.graph_horiz_offset);
        // Divides the fixed range set later in setupGraphBounds into 5 evenly spaced steps, each
        // with a label and a grid line.
        plot.setRangeStep(StepMode.SUBDIVIDE, 5);
        final XYGraphWidget.Edge labelEdge = LocaleUtils.isRtl() ? XYGraphWidget.Edge.RIGHT : XYGraphWidget.Edge.LEFT;
        graphWidget.setLineLabelEdges(labelEdge);
        graphWidget.setLineLabelInsets(new Insets(0, 0, horizOffset, horizOffset));
        graphWidget.getLineLabelStyle(labelEdge).setPaint(labelPaint);
        graphWidget.getLineLabelStyle(labelEdge).setFormat(new TemperatureFormat());
    }

    private void addWeatherTempData(@NonNull Context context) {
        Resources resources = context.getResources();
        int weatherIconSize = resources.getDimensionPixelSize(R.dimen.weather_icon_size);
        int graphLineWidth = resources.getDimensionPixelSize(R.dimen.graph_line_width);
        int graphPointWidth = resources.getDimensionPixelSize(R.dimen.graph_point_width);

        WidgetGraphFormatter actualSeriesFormatter = new WidgetGraphFormatter(graphLineWidth,
                                                                              graphPointWidth);
        Formatters.updateFormatterActuals(actualSeriesFormatter, SeriesData.DataType.DAILY);
        Gradients.updateMainSeriesGradientPaint(actualSeriesFormatter.getFillPaint(),
                                                plot.getDisplayDimensions());
        actualSeriesFormatter.setVertexPaint(labelPaint);
        // Returns null, meaning no icon, when the index has no entry in weatherIcons or the
        // drawable cannot be decoded. Otherwise the icon is scaled to a weatherIconSize square and
        // mirrored for right-to-left.
        actualSeriesFormatter.setPointIconLabeler(index -> {
            Bitmap[] icon = new Bitmap[1];
            if (index < weatherIcons.size()) {
                Bitmap bmIconBase = BitmapUtils.getBitmap(context, weatherIcons.get(index));
                if (bmIconBase != null) {
                    icon[0] = Bitmap.createScaledBitmap(bmIconBase, weatherIconSize, weatherIconSize,
                                                        false);
                    if (LocaleUtils.isRtl()) {
                        icon[0] = BitmapUtils.flipX(icon[0]);
                    }
                }
            }
            return icon[0];
        });

        LineAndPointFormatter belowSeriesFormatter = Formatters.createFormatter();
        Formatters.updateFormatterActuals(belowSeriesFormatter, SeriesData.DataType.DAILY);
        Gradients.updateMainSeriesGradientPaint(belowSeriesFormatter.getFillPaint(),
                                                plot.getDisplayDimensions());


        // The below series is added first so the actual series and its icons are drawn over it.
        plot.addSeries(data.getBelowSeries(), belowSeriesFormatter);
        plot.addSeries(data.getActualSeries(), actualSeriesFormatter);

        if (LogUtils.isLoggable(LoggingMetaTags.TWC_PLOT, 3)) {
            LogUtils.d("GraphGenerator", LoggingMetaTags.TWC_PLOT,
                    "addWeatherTempData: data=%s, weatherIcons=%s",
                    data, weatherIcons);
        }
    }

    /**
     * Example: min 10 and max 30 give a fixed range of 10 to 30 + 20 × 0.28 = 35.6. Left-to-right,
     * the domain runs from 4 to the data maximum; right-to-left, it runs from the data maximum
     * down to -4.
     */
    private void setupGraphBounds() {
        float max = data.getActualMax();
        float min = data.getActualMin();
        // extra headroom above the highest temperature
        plot.setRangeBoundaries(min, max + (max - min) * 0.28f, BoundaryMode.FIXED);

        // domain runs in reverse for right-to-left locales
        if (LocaleUtils.isRtl()) {
            plot.setDomainBoundaries(data.getActualDomainMax(), -4, BoundaryMode.FIXED);
        } else {
            plot.setDomainBoundaries(4, data.getActualDomainMax(), BoundaryMode.FIXED);
        }
    }
}
