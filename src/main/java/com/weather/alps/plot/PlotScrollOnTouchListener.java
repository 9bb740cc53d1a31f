/*
 * Turns horizontal drags on an androidplot XYPlot into domain scrolling, with fling-like
 * deceleration and snapping so the domain cursor comes to rest on a whole x value. onTouch tracks
 * the finger and calls scroll, which converts pixels into domain units through the grid width,
 * moves the fixed domain bounds via PlotWrapper, and shifts four shaders by the same pixels so
 * fills and grid lines move with the data. On release, scrollWithDeceleration or
 * scrollToNearestPoint reposts itself on a Handler every 5 ms until the cursor passes
 * nearestPoint, then centerDotOnNearestPoint aligns the window start to an integer. scrollState,
 * autoScrollPix and nearestPoint are shared by the touch path and these callbacks, and a new drag
 * sets scrollState to 1, which makes a pending callback stop and snap.
 */
package com.weather.alps.plot;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

final class PlotScrollOnTouchListener implements View.OnTouchListener
{
    private final PlotWrapper plotWrapper;
    /**
     * Current domain window, copied from the plot bounds at construction; afterwards only the x
     * values change, and only in scroll.
     */
    private final PointF minXY;
    private final PointF maxXY;
    /**
     * Last seen finger x in view pixels; each move event scrolls by the difference from it.
     */
    private float firstFingerX;
    /**
     * Pixels per automated step; its sign is the direction, and negative counts as scrolling left
     * in isScrollingLeft.
     */
    private float autoScrollPix;
    /**
     * Each matrix keeps one shader's accumulated translation between scroll calls;
     * notAvailableMatrix's x translation is also read when clamping at the left edge.
     */
    private final Matrix notAvailableMatrix = new Matrix();
    private final Matrix forecastMatrix = new Matrix();
    private final Matrix gridLineMatrix = new Matrix();
    private final Matrix subGridLineMatrix = new Matrix();
    private int scrollState = 0;    // 0 -> no manual scroll yet, 1 -> manual scroll
    private final Handler scrollHandler;
    private final Runnable decelerationRunnable = this::scrollWithDeceleration;
    private final Runnable nearestScrollRunnable = this::scrollToNearestPoint;
    private int nearestPoint;
    private TwcTemperaturePlot.InteractionListener interactionListener;
    /**
     * Largest integer x over all series at construction; a scroll that would move the right edge
     * beyond it is refused.
     */
    private final int seriesMaxX;
    /**
     * Holds the last valid index, size minus one, used as the upper bound for nearestPoint.
     */
    private final int actualDataSize;

    PlotScrollOnTouchListener(PlotWrapper plotWrapper, int actualDataSize) {
        this.plotWrapper = plotWrapper;
        XYPlot plot = plotWrapper.plot;
        minXY = new PointF(plot.getBounds().getMinX().floatValue(), plot.getBounds().getMinY().floatValue());
        maxXY = new PointF(plot.getBounds().getMaxX().floatValue(), plot.getBounds().getMaxY().floatValue());
        int maxXTemp = Integer.MIN_VALUE;
        for(XYSeries series : plot.getRegistry().getSeriesList()){
            final int size = series.size();
            for(int i = 0; i < size; i++){
                maxXTemp = Math.max(maxXTemp, series.getX(i).intValue());
            }
        }
        seriesMaxX = maxXTemp;
        scrollHandler = new Handler();
        this.actualDataSize = actualDataSize - 1;
    }

    void setInteractionListener(TwcTemperaturePlot.InteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps enclosing views such as the recycler from taking over the gesture once it
                // starts on the plot.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                float firstFingerXTemp = event.getX();
                float gridLeft = plotWrapper.getGridLeft();
                // A finger starting left of the grid is treated as starting on its left edge, so
                // the first move does not jump by that gap.
                firstFingerX = firstFingerXTemp < gridLeft ? gridLeft : firstFingerXTemp;
                break;
            case MotionEvent.ACTION_MOVE:
                float lastFingerX = this.firstFingerX;
                this.firstFingerX = event.getX();
                // Positive when the finger moves left, which advances the window to higher x
                // values.
                float distance = lastFingerX - this.firstFingerX;
                scrollState = 1;//manual scroll as opposed to programmatic scroll
                interactionListener.onScroll();
                // Only positive steps are capped; a 200 px leftward finger move scrolls 150 px,
                // while the same move to the right is not limited.
                if(distance > 150f){
                    distance = 150f;//cap the scroll distance per move event
                }
                scroll(distance);
                // The last step becomes the starting speed for deceleration on release.
                this.autoScrollPix = distance;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // No move event since the last release means this gesture was a tap, not a drag.
                boolean wasInteractionStart = scrollState == 0;
                if (wasInteractionStart){
                    interactionListener.onTouch();
                }
                scrollState = 0;
                nearestPoint = -1;
                // A final step above 10 px in magnitude is treated as a fling; otherwise the plot
                // eases to the closer whole x value.
                if (Math.abs(autoScrollPix) > 10){
                    scrollWithDeceleration();
                } else {
                    startScrollToNearestPoint();
                }
                interactionListener.onEnd();
            }
        }
        return true;
    }

    /**
     *
     * @return the distance in pixels that was actually scrolled, or 0 if nothing was scrolled
     */
    private float scroll(float distance) {
        // Distances under one pixel truncate to zero and are ignored.
        if (Math.abs((int) distance) == 0){
            return 0;
        }
        final float plotWidth = maxXY.x - minXY.x;
        // Pixels convert to domain units as window width over grid width; a 4-unit window on a 400
        // px grid moves 0.5 units for 50 px.
        float domainDifference = plotWidth / plotWrapper.getGridWidth() * distance;
        float newMaxX = maxXY.x + domainDifference;

        //if there is no data to display on right, don't do anything
        if (newMaxX > seriesMaxX){
            // Returning 0 here lets callers that feed the result back, like
            // scrollWithDeceleration, see the movement stop.
            return 0;
        }

        float newMinX = minXY.x + domainDifference;
        // if there is no data to display on left, clamp to the left edge
        if (newMinX < 0){
            float[] values = new float[9];
            notAvailableMatrix.getValues(values);
            distance = values[Matrix.MTRANS_X];
            newMinX = 0;
            newMaxX = plotWidth;
        }

        // Shaders move by the same pixels as the data so gradients and grid lines stay aligned
        // with it; null shaders are skipped in scrollShader.
        Shader fillShader = plotWrapper.unknownBelowFormatter.getFillPaint().getShader();
        scrollShader(fillShader, distance, notAvailableMatrix);
        Shader fillShader2 = plotWrapper.unknownAboveFormatter.getFillPaint().getShader();
        scrollShader(fillShader2, distance, forecastMatrix);
        XYGraphWidget xyGraphWidget = plotWrapper.plot.getGraph();
        Shader domainGridLineShader = xyGraphWidget.getDomainGridLinePaint().getShader();
        scrollShader(domainGridLineShader, distance, gridLineMatrix);
        Shader domainSubGridLineShader = xyGraphWidget.getDomainSubGridLinePaint().getShader();
        scrollShader(domainSubGridLineShader, distance, subGridLineMatrix);

        minXY.x = newMinX;
        maxXY.x = newMaxX;
        // Writes the new window back to the plot, which redraws it.
        plotWrapper.updateDomainBoundaries(minXY.x, maxXY.x);

        return distance;
    }

    /**
     * Scrolls by the pixel equivalent of the gap between the window start and its nearest integer:
     * start 3.3 at 0.01 units per pixel gives -0.3 / 0.01 = -30 px, landing the start on 3.
     */
    private void centerDotOnNearestPoint() {
        float scrollT2 = ((maxXY.x - minXY.x) / plotWrapper.getGridWidth());
        float tx = (float) (Math.round(minXY.x) - minXY.x) / scrollT2;
        scroll(tx);
    }

    void scrollWithDeceleration() {
        // A new manual drag cancels pending steps and snaps at once.
        if(scrollState == 1) {
            scrollHandler.removeCallbacks(decelerationRunnable);
            centerDotOnNearestPoint();
            return;
        }
        autoScrollPix = scroll(autoScrollPix);
        if (Math.abs(autoScrollPix) > 10){
            // Speed shrinks by 8% per 5 ms step, so a 100 px fling drops under 10 px after 28
            // steps (100 × 0.92^28 ≈ 9.7).
            autoScrollPix = (autoScrollPix * .92f);
            scrollHandler.postDelayed(decelerationRunnable, 5);
            return;
        }
        double domainCursorVal = plotWrapper.plot.getGraph().getDomainCursorVal().doubleValue();
        // Once slow, the target is picked once per release (-1 marks it unset): floor of the
        // cursor when moving left, ceiling when moving right, kept within 0..actualDataSize.
        if (nearestPoint == -1) {
            if (isScrollingLeft()) {
                nearestPoint = (int)Math.floor(domainCursorVal);
                if (nearestPoint < 0){
                    nearestPoint = 0;
                }
            } else {
                nearestPoint = (int)Math.ceil(domainCursorVal);
                if (nearestPoint > actualDataSize){
                    nearestPoint = actualDataSize;
                }
            }
        }
        if (isDotPastNearestPoint()) {
            centerDotOnNearestPoint();
        } else {
            // Until the cursor passes the target, stepping continues at the current slow speed.
            scrollHandler.postDelayed(decelerationRunnable, 5);
        }
    }

    /**
     * Speeds up 10% per 5 ms step toward nearestPoint, starting from ±10 so the steps are 11,
     * 12.1, 13.31 px, until the cursor reaches it or a drag starts, then snaps.
     */
    void scrollToNearestPoint() {
        if (scrollState == 1 || isDotPastNearestPoint()) {
            scrollHandler.removeCallbacks(nearestScrollRunnable);
            centerDotOnNearestPoint();
        } else {
            autoScrollPix = autoScrollPix * 1.1f;
            scroll(autoScrollPix);
            scrollHandler.postDelayed(nearestScrollRunnable, 5);
        }
    }

    private boolean isDotPastNearestPoint() {
        double domainCursorVal = plotWrapper.plot.getGraph().getDomainCursorVal().doubleValue();
        if (isScrollingLeft()) {
            // Within 0.1 of either end the cursor counts as exactly at that end, so the last point
            // on each side still counts as reached.
            domainCursorVal = domainCursorVal - .1 < 0 ? 0 : domainCursorVal;
            return domainCursorVal <= nearestPoint;
        } else {
            domainCursorVal = domainCursorVal + .1 > actualDataSize ? actualDataSize : domainCursorVal;
            return domainCursorVal >= nearestPoint;
        }
    }

    /**
     * Picks the closer whole x value, with ties going to the floor, and a 10 px start speed toward
     * it; cursor 4.7 gives nearestPoint 5 and +10.
     */
    private void startScrollToNearestPoint() {
        double domainCursorVal = plotWrapper.plot.getGraph().getDomainCursorVal().doubleValue();
        int ceil = (int) Math.ceil(domainCursorVal);
        int floor = (int) Math.floor(domainCursorVal);
        if (ceil - domainCursorVal < domainCursorVal - floor) {
            nearestPoint = ceil;
            autoScrollPix = 10;
        } else {
            nearestPoint = floor;
            autoScrollPix = -10;
        }
        scrollToNearestPoint();
    }

    /**
     * Reads the shader's current local matrix into the reused one, prepends the shift and writes
     * it back; the shift is negative because content moves left on screen as the window advances.
     */
    private void scrollShader(Shader shader, float distance, Matrix matrix) {
        if(shader == null) return;
        shader.getLocalMatrix(matrix);
        matrix.preTranslate(-distance, 0);
        shader.setLocalMatrix(matrix);
    }

    private boolean isScrollingLeft(){
        return autoScrollPix < 0;
    }
}
