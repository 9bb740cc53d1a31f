package com.weather.alps.front;

import com.weather.alps.tooltip.CountingTooltip;

/**
 * The tips of the front page's tabs, shown on the Today tab: first the one pointing at the Hourly
 * tab, then the one pointing at the Daily tab.
 */
public enum FrontPageTooltip implements CountingTooltip {
    TODAY_TAB_HOURLY("FrontPageTooltip.TODAY_TAB_HOURLY", 2, 1000),
    TODAY_TAB_DAILY("FrontPageTooltip.TODAY_TAB_DAILY", 2, 1000);

    private final String name;
    private final int maxShowTimes;
    private final int minVisibleMs;

    FrontPageTooltip(final String name, final int maxShowTimes, final int minVisibleMs) {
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
