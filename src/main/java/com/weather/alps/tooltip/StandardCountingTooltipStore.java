/*
 * Keeps one tooltip's shown count and completed flag in a Prefs file named by the caller, so each
 * tip's counts stay separate. Every method locks on Keys.class, a lock shared by all instances,
 * and missing values read as 0 and false.
 */
package com.weather.alps.tooltip;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;

final class StandardCountingTooltipStore implements CountingTooltipStore {

	private final String fileName;
	private final Prefs<Keys> prefs;

	/**
	 * Note package access to constructor here. You must use the CountingTooltipStoreFactory
	 */
	StandardCountingTooltipStore(String fileName) {
		this.fileName = Preconditions.checkNotNull(fileName);
		prefs = new Prefs<Keys>(fileName);
	}


	@VisibleForTesting
	public int getShownCount() {
		// The lock is reentrant, so incrementShownCount can call this while it already holds the
		// lock.
		synchronized (Keys.class) {
			final int count = prefs.getInt(Keys.TOOLTIP_SHOWN_COUNT, 0);
			LogUtils.d("StandardCountingTS", LoggingMetaTags.TWC_TOOLTIPS, "getShownCount: fileName=%s, count=%s", fileName, count);
			return count;
		}
	}

	@Override
	public int incrementShownCount() {
		// The read and the write happen under one lock, so two concurrent increments cannot read
		// the same count. For example, a stored 2 is written back as 3 and 3 is returned.
		synchronized (Keys.class) {
			int currentCount = getShownCount();
			int nextCount = currentCount + 1;
			prefs.edit().putInt(Keys.TOOLTIP_SHOWN_COUNT, nextCount).apply();
			LogUtils.d("StandardCountingTS", LoggingMetaTags.TWC_TOOLTIPS, "incrementShownCount: fileName=%s, count=%s", fileName, nextCount);
			return nextCount;
		}
	}

	@Override public boolean isCompleted() {
		synchronized (Keys.class) {
			boolean completed = prefs.getBoolean(Keys.TOOLTIP_COMPLETED, false);
			LogUtils.d("StandardCountingTS", LoggingMetaTags.TWC_TOOLTIPS, "isCompleted: fileName=%s, completed=%s", fileName, completed);
			return completed;
		}
	}

	@Override public boolean setCompleted(final boolean completed) {
		synchronized (Keys.class) {
			prefs.edit().putBoolean(Keys.TOOLTIP_COMPLETED, completed).apply();
			LogUtils.d("StandardCountingTS", LoggingMetaTags.TWC_TOOLTIPS, "setCompleted: fileName=%s, completed=%s", fileName, completed);
			return completed;
		}
	}

	@Override public void clear() {
		synchronized (Keys.class) {
			// Once both keys are removed, the tip reads as never shown and not completed.
			prefs.edit()
				.remove(Keys.TOOLTIP_SHOWN_COUNT)
				.remove(Keys.TOOLTIP_COMPLETED)
				.apply();
			LogUtils.d("StandardCountingTS", LoggingMetaTags.TWC_TOOLTIPS, "clear: fileName=%s", fileName);
		}
	}
}
