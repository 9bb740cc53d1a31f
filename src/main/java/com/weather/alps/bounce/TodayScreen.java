/*
 * Passes FrontPageActivity and the TODAY tab value to FeedBounceActivity's constructor, and
 * supplies "top" as its module id.
 */
package com.weather.alps.bounce;

import com.weather.alps.feed.FeedBounceActivity;
import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.front.FrontPageActivity;

public class TodayScreen extends FeedBounceActivity {
    public TodayScreen() {
        super(FrontPageActivity.class, FrontPageTab.TODAY.toValue());
    }

    @Override
    protected String getModuleId() {
        return "top";
    }
}
