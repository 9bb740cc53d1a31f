package com.weather.alps.tooltip;

/**
 * Creates {@link CountingTooltipStore} instances.
 */
public interface CountingTooltipStoreFactory {
	/**
	 * Create a store based on filename
	 */
	CountingTooltipStore create(String filename);
}
