package com.weather.alps.tooltip;

/**
 * Creates {@link StandardCountingTooltipStore} instances for a given prefs file name.
 */
public final class StandardCountingTooltipStoreFactory implements CountingTooltipStoreFactory {
	/**
	 * The suffix becomes the whole prefs file name. Each distinct name keeps separate counts.
	 */
	@Override public StandardCountingTooltipStore create(final String filenameSuffix) {
		return new StandardCountingTooltipStore(filenameSuffix);
	}
}
