package com.weather.alps.ads;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.weather.alps.R;
import com.weather.alps.ui.InsettableHolder;

/**
 * The row of an ad in a {@link PublisherAdRecyclerViewAdapter}: the container the ad view is
 * attached to, inset like the rows around it.
 */
final class RecyclerViewAdViewHolder extends RecyclerView.ViewHolder implements InsettableHolder {
    private final ViewGroup adContainer;
    private final boolean insetSides;
    private final TopBottomInsetBehavior insetTopBottom;

    RecyclerViewAdViewHolder(final View itemView, final boolean insetSides, final TopBottomInsetBehavior insetTopBottom) {
        super(itemView);
        adContainer = itemView.findViewById(R.id.ad_container);
        this.insetSides = insetSides;
        this.insetTopBottom = insetTopBottom;
    }

    ViewGroup getAdContainer() {
        return adContainer;
    }

    @Override
    public boolean shouldInsetSides() {
        return insetSides;
    }

    @Override
    public TopBottomInsetBehavior shouldInsetTopBottom() {
        return insetTopBottom;
    }
}
