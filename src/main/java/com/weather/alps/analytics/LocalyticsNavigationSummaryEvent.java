package com.weather.alps.analytics;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import com.google.common.base.Joiner;
import com.weather.alps.analytics.LocalyticsTags.ScreenName;
import com.weather.alps.analytics.LocalyticsTags.ScreenNameProvider;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The front page screens shown while the activity was started: the one it opened on, the ones
 * navigated to, and how often the user swiped or tapped a tab to get there.
 */
public final class LocalyticsNavigationSummaryEvent extends LocalyticsBaseEvent {

    private ScreenName defaultScreen;
    private final Set<String> screensViewed = new LinkedHashSet<>();
    private int swipeCount;
    private int tapCount;

    private enum SummaryAttribute implements Attribute {
        DEFAULT_SCREEN("default screen"),
        SCREENS_VIEWED("screens viewed"),
        SWIPE_COUNT("swipe count"),
        TAP_COUNT("tab tap count");

        private final String name;

        SummaryAttribute(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * The page the activity opened on. A page that names no screen is not counted.
     */
    public void setScreenDefault(final Fragment fragment) {
        defaultScreen = getScreen(fragment);
        if (defaultScreen != null) {
            screensViewed.add(defaultScreen.getName());
        }
    }

    /**
     * A page navigated to, by a manual swipe or otherwise (a tab tap).
     */
    public void setScreenNavigation(final Fragment fragment, final boolean manualSwipe) {
        if (manualSwipe) {
            swipeCount++;
        } else {
            tapCount++;
        }
        final ScreenName screen = getScreen(fragment);
        if (screen != null) {
            screensViewed.add(screen.getName());
        }
    }

    @Nullable
    private static ScreenName getScreen(final Fragment fragment) {
        return fragment instanceof ScreenNameProvider ? ((ScreenNameProvider) fragment).getLocalyticsScreen() : null;
    }

    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.NAVIGATION_SUMMARY;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        final Map<Attribute, String> eventMap = new ArrayMap<>();
        if (defaultScreen != null) {
            eventMap.put(SummaryAttribute.DEFAULT_SCREEN, defaultScreen.getName());
        }
        eventMap.put(SummaryAttribute.SCREENS_VIEWED, Joiner.on(",").join(screensViewed));
        eventMap.put(SummaryAttribute.SWIPE_COUNT, String.valueOf(swipeCount));
        eventMap.put(SummaryAttribute.TAP_COUNT, String.valueOf(tapCount));
        return eventMap;
    }
}
