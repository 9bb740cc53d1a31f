/*
 * A RecyclerView subclass that adds no behavior. Its three constructors pass straight to
 * RecyclerView's, so it can be created in code or inflated from XML, with or without a default
 * style.
 */
package com.weather.alps.search.modules;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DefaultSearchRecyclerView extends RecyclerView {
    public DefaultSearchRecyclerView(@NonNull Context context) {
        super(context);
    }

    public DefaultSearchRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultSearchRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
