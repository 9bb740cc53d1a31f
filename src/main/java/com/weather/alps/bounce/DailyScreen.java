/*
 * Passes FrontPageActivity and the DAILY tab value to FeedBounceActivity's constructor, and
 * supplies "top" as its module id.
 */
package com.weather.alps.bounce;

import com.weather.alps.feed.FeedBounceActivity;
import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.front.FrontPageActivity;

public class DailyScreen extends FeedBounceActivity {

    public DailyScreen() {
        super(FrontPageActivity.class, FrontPageTab.DAILY.toValue());
    }

    @Override
    protected String getModuleId() {
        return "top";
    }
}
