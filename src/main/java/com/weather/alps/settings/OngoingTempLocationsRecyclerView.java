/*
 * Declares a RecyclerView subclass for ongoing temperature locations that adds no behaviour and
 * only forwards each of the three standard view constructors.
 */
package com.weather.alps.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class OngoingTempLocationsRecyclerView extends RecyclerView {
    public OngoingTempLocationsRecyclerView(Context context) {
        super(context);
    }

    public OngoingTempLocationsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OngoingTempLocationsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
