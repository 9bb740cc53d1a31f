package com.weather.alps.analytics.feed;

import com.weather.alps.analytics.Attribute;

/**
 * Attributes about the main feed's follow-me location.
 */
public enum LocalyticsMainFeedTag implements Attribute {
    FOLLOW_ME_ZIP_CODE("follow me zip code"),
    FOLLOW_ME_STATE("follow me state");

    private final String name;

    LocalyticsMainFeedTag(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
