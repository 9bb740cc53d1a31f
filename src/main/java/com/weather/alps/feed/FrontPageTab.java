package com.weather.alps.feed;

import android.support.annotation.Nullable;

/**
 * The tabs of the front page, each with its index in the front page's pager.
 */
public enum FrontPageTab {
    TODAY(0),
    HOURLY(1),
    DAILY(2);

    public static final Static STATIC = new Static();

    private final int value;

    FrontPageTab(final int value) {
        this.value = value;
    }

    /**
     * @return the tab's pager index
     */
    public int toValue() {
        return value;
    }

    /**
     * Finds a tab from its pager index.
     */
    public static final class Static {
        private Static() {
        }

        /**
         * @return the tab at that pager index, or null when no tab has it
         */
        @Nullable
        public FrontPageTab fromValue(final int value) {
            for (final FrontPageTab tab : values()) {
                if (tab.value == value) {
                    return tab;
                }
            }
            return null;
        }
    }
}
