/*
 * Passes only FrontPageActivity, with no tab value, to FeedBounceActivity and supplies "hourly" as
 * its module id.
 */
package com.weather.alps.bounce;

import com.weather.alps.feed.FeedBounceActivity;
import com.weather.alps.front.FrontPageActivity;

public class Hourly extends FeedBounceActivity {

    public Hourly() {
        super(FrontPageActivity.class);
    }

    @Override
    protected String getModuleId() {
        return "hourly";
    }
}
