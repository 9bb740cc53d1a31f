package com.weather.alps.tooltip;

import com.google.common.base.Preconditions;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.time.UptimeProvider;

/**
 * This class is a dedicated tooltip-tracker.  It takes a "tooltip events" and takes action on
 * the supplied "CountingTooltip" implementation. It also
 * uses the "CountingTooltipStore" to do the "counting" for you.
 * <br/>
 * It implements {@link TooltipTracker}, so you get tooltip events as a stream and this does the
 * dirty work on these events.
 */
public final class CountingTooltipTracker implements CountingTooltipStore, TooltipTracker {
	private final CountingTooltip tip;
	private final UptimeProvider uptimeProvider;
	private final CountingTooltipStore store;
	/**
	 * Uptime in ms when the tip was last shown, or Long.MAX_VALUE when no show is pending.
	 */
	private long shownTime;

	public CountingTooltipTracker(CountingTooltip tip,
								  UptimeProvider uptimeProvider,
								  CountingTooltipStore store) {
		this.tip = Preconditions.checkNotNull(tip);
		this.uptimeProvider = Preconditions.checkNotNull(uptimeProvider);
		this.store = Preconditions.checkNotNull(store);
		initShownTime();
	}

	private final static String TAG = "CountingTooltipTracker";

	private void initShownTime() {
		// to prevent cases where nothing is shown, we set this first so duration is never long enough
		shownTime = Long.MAX_VALUE;
	}

	/**
	 * When tip is viewed long enough the counter is incremented.
	 * When the target max is reached the tip is marked as complete.
	 * May be called even if {@link #onTooltipShown()} was not called first.
	 */
	@Override public void onTooltipClose() {
		if (store.isCompleted()) {
			LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onTooltipClose: tip.name=%s, already completed", tip.getName());
		} else {
			// If shownTime is still Long.MAX_VALUE, this difference is negative, so a close with
			// no prior show is never counted.
			long shownDuration = uptimeProvider.uptimeMillis() - shownTime;
			boolean shownLongEnough = shownDuration >= tip.getMinVisibleMs();

			LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onTooltipClose: tip.name=%s, shownDuration=%s, shownLongEnough=%s", tip.getName(), shownDuration, shownLongEnough);
			if (shownLongEnough) {
				int newCount = store.incrementShownCount();
				// did we reach our max yet?
				if (newCount >= tip.getMaxShowTimes()) {
					// Uses >= rather than ==, so a count that has already reached or passed the
					// max still marks the tip complete.
					store.setCompleted(true);
				}
			}
		}
		// Reset after every close, so a second close without a new show is not counted again.
		initShownTime();
	}

	@Override public void onTooltipFailed() {
		LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onTooltipFailed: tip.name=%s", tip.getName());
		// A failed tip was never seen, so any pending show time is discarded.
		initShownTime();
	}


	@Override public void onTooltipShown() {
		shownTime = uptimeProvider.uptimeMillis();
		LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onTooltipShown: tip.name=%s, shownTime=%s", tip.getName(), shownTime);
	}

	/**
	 * Hiding does not end a view; only a close counts it.
	 */
	@Override public void onTooltipHidden() {
		LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onTooltipHidden: tip.name=%s", tip.getName());
	}


	// CountingTooltipStore interface, delegating to the store


	@Override public int incrementShownCount() {
		return store.incrementShownCount();
	}

	@Override public boolean isCompleted() {
		return store.isCompleted();
	}

	@Override public boolean setCompleted(final boolean b) {
		return store.setCompleted(b);
	}

	@Override public void clear() {
		store.clear();
	}
}
