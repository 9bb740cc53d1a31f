package com.weather.alps.analytics;

import android.support.v4.util.ArrayMap;

import com.localytics.android.Localytics;
import com.weather.alps.analytics.LocalyticsTags.ScreenName;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Map;

/**
 * The app's one way into Localytics: tags events and screens, and remembers the last screen tagged.
 */
public final class LocalyticsHandler {

    private static final String TAG = "LocalyticsHandler";
    private static final LocalyticsHandler INSTANCE = new LocalyticsHandler();

    /**
     * Until a screen is tagged the app is taken to be launching.
     */
    private volatile ScreenName lastScreen = ScreenName.LAUNCHED;

    private LocalyticsHandler() {
    }

    public static LocalyticsHandler getInstance() {
        return INSTANCE;
    }

    public void tagScreen(final ScreenName screenName) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "tagScreen: %s", screenName);
        lastScreen = screenName;
        Localytics.tagScreen(screenName.getName());
    }

    public ScreenName getLastScreen() {
        return lastScreen;
    }

    /**
     * Tags the event with each attribute under its name.
     */
    void tagEvent(final LocalyticsEvent event, final Map<Attribute, String> attributes) {
        final Map<String, String> namedAttributes = new ArrayMap<>(attributes.size());
        for (final Map.Entry<Attribute, String> entry : attributes.entrySet()) {
            namedAttributes.put(entry.getKey().getName(), entry.getValue());
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_LOCALYTICS, "tagEvent: %s %s", event.getName(), namedAttributes);
        Localytics.tagEvent(event.getName(), namedAttributes);
    }

    public void requestUpload() {
        Localytics.upload();
    }

    public void setCustomerId(final String customerId) {
        Localytics.setCustomerId(customerId);
    }
}
