/*
 * A RecyclerView subclass that adds no behaviour of its own. Its constructors forward to
 * RecyclerView's, so it can be created in code or inflated from layout XML with attributes and a
 * style.
 */
package com.weather.alps.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SearchModulesRecyclerView extends RecyclerView {
    public SearchModulesRecyclerView(Context context) {
        super(context);
    }

    public SearchModulesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchModulesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
