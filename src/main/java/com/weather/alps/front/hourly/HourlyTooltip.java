package com.weather.alps.front.hourly;

import com.weather.alps.tooltip.CountingTooltip;

/**
 * The tips of the Hourly tab: the one over its temperature graph, shown until it has been seen
 * once.
 */
public enum HourlyTooltip implements CountingTooltip {
    HOURLY_TAB_GRAPH("HourlyTooltip.HOURLY_TAB_GRAPH", 1, 1000);

    private final String name;
    private final int maxShowTimes;
    private final int minVisibleMs;

    HourlyTooltip(final String name, final int maxShowTimes, final int minVisibleMs) {
        this.name = name;
        this.maxShowTimes = maxShowTimes;
        this.minVisibleMs = minVisibleMs;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMaxShowTimes() {
        return maxShowTimes;
    }

    @Override
    public int getMinVisibleMs() {
        return minVisibleMs;
    }
}
