/*
 * Forwards each tooltip library callback to a TooltipTracker after logging the view, so tracking
 * code does not depend on the library's types.
 */
package com.weather.alps.tooltip;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import it.sephiroth.android.library.tooltip.Tooltip;

public final class TooltipCallback implements Tooltip.Callback {

	private final TooltipTracker tracker;

	/**
	 * The tracker is not checked for null, so a null tracker fails on the first callback.
	 */
	public TooltipCallback(final TooltipTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * fromUser and containsTouch are ignored, so every close reaches the tracker the same way,
	 * whether the user caused it or not.
	 */
	@Override public void onTooltipClose(final Tooltip.TooltipView view, final boolean fromUser, final boolean containsTouch) {
		LogUtils.d("TooltipCallback", LoggingMetaTags.TWC_TOOLTIPS, "onTooltipClose: view=%s", view);
		tracker.onTooltipClose();
	}

	@Override public void onTooltipFailed(final Tooltip.TooltipView view) {
		LogUtils.d("TooltipCallback", LoggingMetaTags.TWC_TOOLTIPS, "onTooltipFailed: view=%s", view);
		tracker.onTooltipFailed();
	}

	@Override public void onTooltipShown(final Tooltip.TooltipView view) {
		LogUtils.d("TooltipCallback", LoggingMetaTags.TWC_TOOLTIPS, "onTooltipShown: view=%s", view);
		tracker.onTooltipShown();
	}

	@Override public void onTooltipHidden(final Tooltip.TooltipView view) {
		LogUtils.d("TooltipCallback", LoggingMetaTags.TWC_TOOLTIPS, "onTooltipHidden: view=%s", view);
		tracker.onTooltipHidden();
	}
}
