/*
 * Passes only FrontPageActivity, with no tab value, to FeedBounceActivity and supplies
 * "current-conditions" as its module id.
 */
package com.weather.alps.bounce;

import com.weather.alps.feed.FeedBounceActivity;
import com.weather.alps.front.FrontPageActivity;

public class RightNow extends FeedBounceActivity {

    public RightNow() {
        super(FrontPageActivity.class);
    }

    @Override
    protected String getModuleId() {
        return "current-conditions";
    }
}
