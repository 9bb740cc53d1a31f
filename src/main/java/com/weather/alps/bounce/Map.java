/*
 * Passes only FrontPageActivity, with no tab value, to FeedBounceActivity and supplies "map" as
 * its module id.
 */
package com.weather.alps.bounce;

import com.weather.alps.feed.FeedBounceActivity;
import com.weather.alps.front.FrontPageActivity;

public class Map extends FeedBounceActivity {

    public Map() {
        super(FrontPageActivity.class);
    }

    @Override
    protected String getModuleId() {
        return "map";
    }
}
