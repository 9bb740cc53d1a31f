/*
 * Stand-in for the Localytics SDK's analytics listener (the SDK is not served by any registry here):
 * told when a session opens and when an event is tagged.
 */
package com.localytics.android;

import java.util.Map;

public interface AnalyticsListener {

    /** A session is about to open: an activity of the app started while none was started. */
    void localyticsSessionWillOpen();

    /** An event was tagged, with its attributes. */
    void localyticsDidTagEvent(String eventName, Map<String, String> attributes);
}
