package com.weather.alps.tooltip;

/**
 * This class provides requirements for a typical "Counting" tooltip. A "counting" tooltip must be viewed a certain
 * number of times. After it is viewed that many times, it is marked "complete" and won't be shown anymore. <br/>
 * <br/>
 * You use this by simply creating instances from objects that implement the interfaces here:
 * <ul>
 * <li>{@link CountingTooltip}
 * <li>{@link TooltipTracker}
 * </ul>
 *
 * @see CountingTooltipTracker
 * @see StandardCountingTooltipStore
 */
public interface CountingTooltip {

	/**
	 * You must provide one so you can uniquely identify the tooltips so they can have their own counts.
	 * Selecting another name will keep the counts separate between tooltips.
	 */
	String getName();


	/**
	 * Defines the max number of times to show the tip.
	 * Ex: return 3 if you want a tip to be shown a maximum of three times.
	 */
	int getMaxShowTimes();


	/**
	 * Make sure each is viewed at least this many milliseconds
	 * before it will be registered as a real view. If they close before this, nothing will be counted.
	 */
	int getMinVisibleMs();
}
