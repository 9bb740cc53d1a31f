/*
 * Stand-in for the Localytics SDK (com.localytics.android), which no registry here serves. It sends
 * nothing anywhere: tagged events (name and attributes), tagged screens, custom dimensions and the
 * customer id are recorded in memory so they can be read back, and the analytics listener hears of
 * each session open and each tagged event. Only the members the app calls.
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    /** Where an in-app message puts its dismiss button. */
    public enum InAppMessageDismissButtonLocation { LEFT, RIGHT }

    /** One tagged event: its name and attributes. */
    public static final class TaggedEvent {
        private final String name;
        private final Map<String, String> attributes;

        TaggedEvent(final String name, final Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        @Override
        public String toString() {
            return name + attributes;
        }
    }

    private static final String TAG = "Localytics";
    private static final List<TaggedEvent> events = new ArrayList<>();
    private static final List<String> screens = new ArrayList<>();
    private static AnalyticsListener listener;
    private static final Map<Integer, String> customDimensions = new HashMap<>();
    private static String customerId;
    private static boolean loggingEnabled;

    private Localytics() {
    }

    public static synchronized void setLoggingEnabled(final boolean enabled) {
        loggingEnabled = enabled;
    }

    public static synchronized void setAnalyticsListener(final AnalyticsListener analyticsListener) {
        listener = analyticsListener;
    }

    /** No in-app messages are served here, so there is no button to place. */
    public static void setInAppMessageDismissButtonLocation(final InAppMessageDismissButtonLocation location) {
    }

    /** Records the event with a copy of its attributes (none when null) and tells the listener. */
    public static void tagEvent(final String eventName, final Map<String, String> attributes) {
        final Map<String, String> copy = Collections.unmodifiableMap(
                attributes == null ? new HashMap<>() : new HashMap<>(attributes));
        final AnalyticsListener current;
        synchronized (Localytics.class) {
            events.add(new TaggedEvent(eventName, copy));
            current = listener;
            if (loggingEnabled) {
                Log.d(TAG, "tagEvent: " + eventName + copy);
            }
        }
        if (current != null) {
            current.localyticsDidTagEvent(eventName, copy);
        }
    }

    public static synchronized void tagScreen(final String screenName) {
        screens.add(screenName);
        if (loggingEnabled) {
            Log.d(TAG, "tagScreen: " + screenName);
        }
    }

    public static synchronized void setCustomerId(final String id) {
        customerId = id;
    }

    public static synchronized void setCustomDimension(final int dimension, final String value) {
        customDimensions.put(dimension, value);
    }

    public static synchronized String getCustomDimension(final int dimension) {
        return customDimensions.get(dimension);
    }

    public static synchronized String getCustomerId() {
        return customerId;
    }

    /** There is no server to send to: what was tagged stays readable here. */
    public static void upload() {
    }

    /** No campaigns are served here, so an intent carries none to show. */
    public static void onNewIntent(final Activity activity, final Intent intent) {
    }

    /** No pushes come from Localytics here, so there is no open to track. */
    public static void handlePushNotificationOpened(final Intent intent) {
    }

    /** The events tagged so far, oldest first. */
    public static synchronized List<TaggedEvent> getTaggedEvents() {
        return new ArrayList<>(events);
    }

    /** The screens tagged so far, oldest first. */
    public static synchronized List<String> getTaggedScreens() {
        return new ArrayList<>(screens);
    }

    /** Called by {@link LocalyticsActivityLifecycleCallbacks} when an activity starts while none was started. */
    static void openSession() {
        final AnalyticsListener current;
        synchronized (Localytics.class) {
            current = listener;
        }
        if (current != null) {
            current.localyticsSessionWillOpen();
        }
    }
}
