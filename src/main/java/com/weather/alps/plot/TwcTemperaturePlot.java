package com.weather.alps.plot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.ui.Insets;
import com.androidplot.ui.LayoutManager;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.widget.Widget;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.StepMode;
import com.weather.alps.R;

import java.text.NumberFormat;

/**
 * Class to present Temperature data from the TWC API as either
 * a list of Hourly forecasts or Daily forecasts
 */
@SuppressWarnings({ "MagicNumber" })
public final class TwcTemperaturePlot {
    // Zero absolute size so hidden widgets reserve no layout space.
    private static final Size SIZE_NOTHING = new Size(0, SizeMode.ABSOLUTE, 0, SizeMode.ABSOLUTE);

    PlotWrapper plotWrapper;
    GraphOverlayHolder graphOverlayHolder;
    InteractionListener interactionListener;
    ItemChangeListener weatherChangeListener;
    private PlotListener drawListener;

    /**
     * Updates the appearance of the plot
     * @param seriesData - data used to power the plot
     */
    public void update(SeriesData seriesData) {
        // setPlotDataType must run first; it creates plotWrapper and graphOverlayHolder, which
        // this uses.
        setupPlot(plotWrapper, seriesData);
    }

    /**
     * @param view - the parent {@link View} containing the {@link XYPlot}
     * @param dataType - the type of data being presented
     */
    public void setPlotDataType(View view, SeriesData.DataType dataType) {
        final XYPlot plot = (XYPlot) view.findViewById(R.id.plot);
        final FrameLayout overlayLayout = (FrameLayout) view.findViewById(R.id.plot_overlay_layout);
        final ImageView maskView = (ImageView) view.findViewById(R.id.mask);
        // The plot is first drawn with PlotUtils.getDummySeriesData for this type until update is
        // called.
        final SeriesData emptySeriesData = PlotUtils.getDummySeriesData(dataType);

        plotWrapper = new PlotWrapper(dataType, plot);
        graphOverlayHolder = new GraphOverlayHolder(plot, overlayLayout, maskView, emptySeriesData);
        setupPlot(plotWrapper, emptySeriesData);
    }

    /**
     * @param plotWrapper - {@link PlotWrapper} containing the {@link XYPlot} being used
     * @param seriesData  - data used to power the plot
     */
    private void setupPlot(final PlotWrapper plotWrapper, SeriesData seriesData) {
        final XYPlot plot = plotWrapper.plot;
        // Every update rebuilds the whole plot, so the previous series and overlay are dropped
        // first.
        plot.clear();
        graphOverlayHolder.clear();

        Formatters.updateFormatterActuals(plotWrapper.actualsFormatter, seriesData.dataType);
        Formatters.updateFormatterUnknownBelow(plotWrapper.unknownBelowFormatter);
        Formatters.updateFormatterUnknownAbove(plotWrapper.unknownAboveFormatter);

        setupGrid(plot);
        plotWrapper.addData(seriesData);
        graphOverlayHolder.setInterpolatedPoints(seriesData, plotWrapper.actualsFormatter);
        setupDomain(plot, seriesData);
        // Must follow addData because calculateMinMaxVals reads the series just added.
        setupRange(plot, seriesData);
        // Count of actual points, which for daily data is two per day.
        setupScrollListener(seriesData.actualDates.size());
        // Runs on every update, so each call registers new layout and scroll listeners and
        // replaces the draw listener.
        finishSetup();
    }

    private void setupGrid(XYPlot plot) {
        LayoutManager manager = plot.getLayoutManager();
        manager.setMarkupEnabled(false);
        manager.setDrawMarginsEnabled(false);
        manager.setDrawPaddingEnabled(false);
        manager.setDrawOutlineShadowsEnabled(false);
        removeAndHide(plot, plot.getLegend());
        removeAndHide(plot, plot.getTitle());
        removeAndHide(plot, plot.getDomainTitle());
        removeAndHide(plot, plot.getRangeTitle());

        final XYGraphWidget graphWidget = plot.getGraph();

        graphWidget.setSize(Size.FILL);
        graphWidget.getGridInsets().setLeft(0);   // remove this extra whitespace
        plot.setPlotMarginLeft(0);
        plot.setPlotMarginRight(0);
        plot.setPlotMarginTop(0);
        plot.setPlotMarginBottom(0);
        graphWidget.setGridInsets(new Insets(0, 0, -1, 0));
        graphWidget.setMarginTop(0);
        graphWidget.setMarginRight(0);
        graphWidget.setMarginLeft(0);
        Context context = plot.getContext();
        float bottomMargin = context.getResources().getDimension(R.dimen.dens_plot_bottom_gridline_margin);
        graphWidget.setMarginBottom(bottomMargin);
        setupCursor(graphWidget);

        Paint transparent = new Paint();
        // Color 0 is fully transparent ARGB, so whatever is behind the plot shows through.
        transparent.setColor(0);
        graphWidget.setBackgroundPaint(transparent);
        graphWidget.setGridBackgroundPaint(transparent);
        plot.setBackgroundPaint(transparent);
        plot.setBackgroundColor(0x0);
    }

    private void removeAndHide(XYPlot plot, Widget widget) {
        widget.setVisible(false);
        widget.setSize(TwcTemperaturePlot.SIZE_NOTHING);
        plot.getLayoutManager().remove(widget);
    }

    private void setupDomain(XYPlot plot, SeriesData seriesData) {
        plot.setLinesPerDomainLabel(seriesData.dataType.ticks);
        XYGraphWidget graph = plot.getGraph();
        // No built-in line labels; the overlay adds its own labels on the first draw.
        graph.setLineLabelEdges(XYGraphWidget.Edge.NONE);
        // Fixed window of displayCount x units starting at 0, with a tick every unit and a label
        // every ticks ticks.
        plot.setDomainBoundaries(0, seriesData.dataType.displayCount, BoundaryMode.FIXED);
        plot.setUserDomainOrigin(0);
        plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1.0);
    }

    private void setupRange(XYPlot plot, SeriesData seriesData) {
        plot.setLinesPerRangeLabel(1);
        final XYGraphWidget graph = plot.getGraph();
        graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(NumberFormat.getIntegerInstance());
        // range lines are not drawn
        graph.setRangeGridLinePaint(null);
        graph.setRangeOriginLinePaint(null);

        plot.setRangeStep(StepMode.INCREMENT_BY_VAL, 5.0);
        plot.calculateMinMaxVals();
        float max = seriesData.getActualMax();
        float min = seriesData.getActualMin();
        // Keeps the range at least from min - 2 to max plus the top padding; the step of 5 sets
        // gridline spacing.
        plot.getInnerLimits().setMaxY(max + getTopPadding(max, min));
        plot.getInnerLimits().setMinY(min - 2);
    }

    private float getTopPadding(float max, float min) {
        // 3 units, plus one for every 10 of spread beyond 20. Example: max 90 and min 40 give 3 +
        // 3 = 6, so the top reaches at least 96.
        float padding = 3;
        final float diff = max - min;
        if (diff >= 20) {
            padding += (diff - 20) / 10;
        }
        return padding;
    }

    private void setupHourlyOverlay() {
        graphOverlayHolder.addHourlyDomainLabels();
        graphOverlayHolder.addSunriseSunsetMarkers();
    }

    private void setupDailyOverlay() {
        graphOverlayHolder.addDailyDomainLabels();
    }

    private void setupCursor(XYGraphWidget graphWidget) {
        graphWidget.setCursorLabelFormatter(null); // do not show the default cursors
        // the domain cursor stays at the left edge (0.9's default), where getDomainCursorVal is read
        graphWidget.setDomainCursorPosition(0f);
        graphWidget.setDomainCursorPaint(null);
        graphWidget.setRangeCursorPaint(null);
    }

    void setupOverlayView() {
        // The overlay's own data type decides the layout; it was set when setPlotDataType created
        // the overlay holder.
        @SuppressWarnings("ConstantConditions")
        boolean isHourly = graphOverlayHolder.getDataType() == SeriesData.DataType.HOURLY;
        if (isHourly) {
            setupHourlyOverlay();
        } else {
            setupDailyOverlay();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupScrollListener(int actualDataCount) {
        // Replaces any earlier touch listener on the plot, since a view holds only one.
        PlotScrollOnTouchListener touchListener = new PlotScrollOnTouchListener(plotWrapper, actualDataCount);
        touchListener.setInteractionListener(new InternalListener());

        plotWrapper.plot.setOnTouchListener(touchListener);
    }

    /**
     * Does the legwork necessary to insure that the Plot renders accurately
     * including turning off listeners where appropriate.
     */
    private void finishSetup() {
        // add a listener to detect a change in layout (when the plot
        // is finally laid out and ready to render)
        plotWrapper.plot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Grid dimensions stay null until the graph widget is laid out; widths are
                // computed then, and the listener removes itself so this runs once.
                if (plotWrapper.plot.getGraph().getGridRect() != null) {
                    plotWrapper.plot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    plotWrapper.updateWidths();
                }
            }
        });

        plotWrapper.plot.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Same rule as the layout listener: the first scroll with known grid dimensions
                // computes widths once.
                if (plotWrapper.plot.getGraph().getGridRect() != null) {
                    plotWrapper.plot.getViewTreeObserver().removeOnScrollChangedListener(this);
                    plotWrapper.updateWidths();
                }
            }
        });

        // add a listener to detect when the entire plot has been drawn
        // and apply the appropriate X axis labels
        if (drawListener != null) {
            plotWrapper.plot.removeListener(drawListener);
        }
        drawListener = new PlotListener() {
            @Override
            public void onBeforeDraw(final Plot source, final Canvas canvas) {
            }

            @Override
            public void onAfterDraw(final Plot source, final Canvas canvas) {
                GraphOverlayHolder overlayHolder = graphOverlayHolder;
                // Overlay setup and domain labels are added once, on the first draw; later draws
                // only reposition.
                if (!overlayHolder.isInitialized()) {
                    overlayHolder.setup();
                    setupOverlayView();
                }
                overlayHolder.updateDotPosition();
                overlayHolder.updateOverlayView();
                overlayHolder.updateXLabels();

                if (weatherChangeListener != null) {
                    // The right index is always the left plus one; the offset places the split
                    // between those two items.
                    int idx = plotWrapper.getItemIndex();
                    float offset = plotWrapper.getItemOffset();
                    weatherChangeListener.onItemChanged(idx, idx + 1, offset);
                }
            }
        };
        plotWrapper.plot.addListener(drawListener);
    }

    /**
     * Sets an {@link InteractionListener} so that its {@link InteractionListener#onTouch()},
     * {@link InteractionListener#onScroll()}, {@link InteractionListener#onEnd()}
     * fires when the user is interacting with the plot
     *
     * @param listener - listener to fire when the user interacts with the plot
     */
    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    /**
     * Sets an {@link ItemChangeListener} so that its {@link ItemChangeListener#onItemChanged(int, int, float)}
     * is fired when the plot is redrawn.
     *
     * To determine whether or not an update should occur, the item indices that are currently
     * on screen are passed
     *
     * @param listener - listener to fire when the plot is redrawn
     */
    public void setItemChangeListener(ItemChangeListener listener) {
        this.weatherChangeListener = listener;
    }

    /**
     * Interface used when listening to interactions occurring on the plot
     */
    public interface InteractionListener {
        /**
         * User has touched the plot
         */
        void onTouch();
        /**
         * User has panned around the plot
         */
        void onScroll();
        /**
         * User has stopped all interaction with the plot
         */
        void onEnd();
    }

    /**
     *
     * Interface used when listening to interactions occurring with weather data points on the plot
     */
    public interface ItemChangeListener {
        /**
         * The plot presented to the user has changed, and user might be interacting with a new forecast
         * item
         *
         * @param leftIndex - index of the visually-leftmost item
         * @param rightIndex - index of the visually-rightmost item
         * @param offset - the offset to either index that represents where the screen divides one
         *                 forecast item from another
         */
        void onItemChanged(int leftIndex, int rightIndex, float offset);
    }

    /**
     * Forwards plot interactions to the external {@link InteractionListener}, if one is set
     */
    final class InternalListener implements InteractionListener {

        @Override
        public void onTouch() {
            // The field is read on each call, so the external listener can be set or cleared at
            // any time, including to null.
            if (interactionListener != null) {
                interactionListener.onTouch();
            }
        }

        @Override
        public void onScroll() {
            if (interactionListener != null) {
                interactionListener.onScroll();
            }
        }

        @Override
        public void onEnd() {
            if (interactionListener != null) {
                interactionListener.onEnd();
            }
        }
    }
}
