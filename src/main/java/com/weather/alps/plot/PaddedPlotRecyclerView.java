/*
 * A RecyclerView that stops claiming touches that land on a registered plot view, so the plot's
 * own listener gets them, and that swallows IllegalArgumentException from its touch and click
 * handling. The plot view and the ancestor whose scale is checked are set separately, and until
 * both are set every touch is handled as in a plain RecyclerView. A touch counts as on the plot
 * only when that ancestor is not scaled below 1 on X and the raw screen coordinates fall inside
 * the plot's visible rectangle on screen.
 */
package com.weather.alps.plot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

public class PaddedPlotRecyclerView extends RecyclerView
{
    private View plot;
    private View plotTransformedAncestor;
    /**
     * Reused by every check to receive the plot's on-screen rectangle, so no Rect is allocated per
     * touch event.
     */
    private final Rect globalVisibleRectForPlot = new Rect();

    public PaddedPlotRecyclerView(Context context) {
        super(context);
    }

    public PaddedPlotRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaddedPlotRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlot(View plotView) {
        this.plot = plotView;
    }

    public void setPlotTransformedAncestor(View plotTransformedAncestor) {
        this.plotTransformedAncestor = plotTransformedAncestor;
    }

    private boolean isTouchEligibleForPlot(MotionEvent ev) {
        if (plot == null || plotTransformedAncestor == null) {
            return false;
        }
        // Only check eligibility if the ancestor view that has actually been transformed
        // is not scaled down.
        if (plotTransformedAncestor.getScaleX() < 1.0f) {
            return false;
        }
        // this call may return false for a plot that is rendered but off the screen
        if (!plot.getGlobalVisibleRect(globalVisibleRectForPlot)) {
            return false;
        }
        // Raw coordinates are screen-based, matching the global rectangle; getX/getY would be
        // relative to this view and not comparable.
        return globalVisibleRectForPlot.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // The superclass still sees every event first, so its own scroll tracking stays
            // consistent; only the returned value is overridden afterwards.
            boolean superVal = super.onTouchEvent(ev);
            if (isTouchEligibleForPlot(ev)) {
                // Returning false tells the dispatcher this view did not consume a touch that lies
                // on the plot.
                return false;
            }
            return superVal;
        } catch (IllegalArgumentException e) {
            LogUtils.w("PaddedPlotRecyclerView", LoggingMetaTags.TWC_UI, e, "unexpected exception");
            return false;
        }
    }

    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        } catch (IllegalArgumentException e) {
            LogUtils.w("PaddedPlotRecyclerView", LoggingMetaTags.TWC_UI, e, "unexpected exception");
            return false;
        }
    }
}
