/*
 * Passes FrontPageActivity and the HOURLY tab value to FeedBounceActivity's constructor, and
 * supplies "top" as its module id.
 */
package com.weather.alps.bounce;

import com.weather.alps.feed.FeedBounceActivity;
import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.front.FrontPageActivity;

public class HourlyScreen extends FeedBounceActivity {
    public HourlyScreen() {
        super(FrontPageActivity.class, FrontPageTab.HOURLY.toValue());
    }

    @Override
    protected String getModuleId() {
        return "top";
    }
}
