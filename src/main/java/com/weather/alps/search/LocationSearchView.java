/*
 * A SearchView specialised to LocationSearchItem results that adds no behaviour of its own. Its
 * constructors forward to the matching superclass ones, so it can be created in code or inflated
 * from XML.
 */
package com.weather.alps.search;

import android.content.Context;
import android.util.AttributeSet;

import com.weather.alps.search.model.LocationSearchItem;

public final class LocationSearchView extends SearchView<LocationSearchItem> {

    public LocationSearchView(Context context) {
        super(context);
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
