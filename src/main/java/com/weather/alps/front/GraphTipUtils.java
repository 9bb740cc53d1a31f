package com.weather.alps.front;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.View;

import com.weather.alps.R;
import com.weather.alps.tooltip.TooltipUtils;
import com.weather.util.StringUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * The tip shown over a tab's temperature graph.
 */
public final class GraphTipUtils {
    private static final String TAG = "GraphTipUtils";

    private GraphTipUtils() {
    }

    /**
     * Builds a tip anchored at the top of the graph, closed by any touch.
     */
    public static Tooltip.TooltipView getGraphTipView(final Context context, final View anchor, final Tooltip.Callback callback,
                                                      @StringRes final int text) {
        return Tooltip.make(context,
                new Tooltip.Builder()
                        .anchor(anchor, Tooltip.Gravity.TOP)
                        .withStyleId(R.style.ToolTipLayoutStyleForTabs)
                        .withCallback(callback)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 0)
                        .text(StringUtils.preventLineWrapOnLastWord(context.getString(text)))
                        .maxWidth(context.getResources(), R.dimen.tab_tooltip_tip_max_width)
                        .withOverlay(false)
                        .withArrow(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.SLOW).build());
    }

    /**
     * Once the tip is on screen (posted, so it runs after a show in the same pass), moves it down by
     * half the graph's height so it sits over the graph, if the fragment is still added.
     */
    public static void moveGraphTipDown(final Tooltip.TooltipView tipView, final View plotView, final Handler handler, final Fragment fragment) {
        handler.post(() -> {
            LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "moveGraphTipDown: isAdded=%s, plotHeight=%s", fragment.isAdded(), plotView.getHeight());
            if (fragment.isAdded()) {
                TooltipUtils.safeOffsetBy(tipView, 0, plotView.getHeight() / 2);
            }
        });
    }
}
