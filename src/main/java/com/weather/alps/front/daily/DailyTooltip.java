package com.weather.alps.front.daily;

import com.weather.alps.tooltip.CountingTooltip;

/**
 * The tips of the Daily tab: the one over its temperature graph, shown until it has been seen
 * once.
 */
public enum DailyTooltip implements CountingTooltip {
    DAILY_TAB_GRAPH("DailyTooltip.DAILY_TAB_GRAPH", 1, 1000);

    private final String name;
    private final int maxShowTimes;
    private final int minVisibleMs;

    DailyTooltip(final String name, final int maxShowTimes, final int minVisibleMs) {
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
