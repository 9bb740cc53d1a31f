/*
 * Binds one PlusThreeTile to a tile view's divider, icon and two text fields, or blanks them all
 * when given null. All four child views are looked up once and required non-null, so a layout
 * missing any of the ids fails at construction.
 */
package com.weather.alps.today.plusthree;

import android.support.design.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;

final class PlusThreeTileViewHolder {
    private final View tileView;

    private final View topDivider;

    private final ImageView image;

    private final TextView textStart;

    private final TextView textEnd;

    PlusThreeTileViewHolder(View tileView) {
        this.tileView = Preconditions.checkNotNull(tileView);
        this.topDivider = Preconditions.checkNotNull(tileView.findViewById(com.weather.alps.R.id.top_divider));
        this.image = Preconditions.checkNotNull(tileView.findViewById(R.id.image));
        this.textStart = Preconditions.checkNotNull(tileView.findViewById(com.weather.alps.R.id.text_left));
        this.textEnd = Preconditions.checkNotNull(tileView.findViewById(com.weather.alps.R.id.text_right));
    }

    /**
     * A null tile hides the view with INVISIBLE, which keeps its space in the row, and clears the
     * icon and texts so nothing stale remains.
     */
    void setTile(PlusThreeTile tile, boolean showTopDivider) {
        if (tile != null) {
            tileView.setVisibility(View.VISIBLE);
            // Hidden dividers also use INVISIBLE, so the first tile keeps the same height as the
            // others.
            topDivider.setVisibility(showTopDivider ? View.VISIBLE : View.INVISIBLE);
            image.setImageResource(tile.getImageId());
            textStart.setText(tile.getStartText());
            textEnd.setText(tile.getEndText());
        } else {
            tileView.setVisibility(View.INVISIBLE);
            topDivider.setVisibility(View.INVISIBLE);
            image.setImageDrawable(null);
            textStart.setText(null);
            textEnd.setText(null);
        }
    }
}
