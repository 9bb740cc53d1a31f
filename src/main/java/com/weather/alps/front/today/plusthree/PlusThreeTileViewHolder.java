/*
 * Binds one tile view's divider, image and two texts, and either shows a PlusThreeTile in them or
 * blanks the tile.
 */
package com.weather.alps.front.today.plusthree;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.privacy.R;

final class PlusThreeTileViewHolder {
    private final View tileView;
    private final View topDivider;
    private final ImageView image;
    private final TextView textStart;
    private final TextView textEnd;

    /**
     * The tile view must contain children with ids top_divider, image, text_start and text_end. A
     * missing one fails the not-null check here, at construction, rather than at the first update.
     */
    PlusThreeTileViewHolder(final View tileView) {
        Preconditions.checkNotNull(tileView);
        this.tileView = tileView;
        this.topDivider = Preconditions.checkNotNull(tileView.findViewById(R.id.top_divider));
        this.image = Preconditions.checkNotNull(tileView.findViewById(R.id.image));
        this.textStart = Preconditions.checkNotNull(tileView.findViewById(R.id.text_start));
        this.textEnd = Preconditions.checkNotNull(tileView.findViewById(R.id.text_end));
    }

    void setTile(@Nullable final PlusThreeTile plusThreeTile, final boolean visibleDivider) {
        if (plusThreeTile != null) {
            tileView.setVisibility(View.VISIBLE);
            topDivider.setVisibility(visibleDivider ? View.VISIBLE : View.INVISIBLE);
            image.setImageResource(plusThreeTile.getImageId());
            textStart.setText(plusThreeTile.getStartText());
            textEnd.setText(plusThreeTile.getEndText());
        } else {
            // INVISIBLE rather than GONE keeps the slot's space in the layout, and the image and
            // texts are cleared as well.
            tileView.setVisibility(View.INVISIBLE);
            topDivider.setVisibility(View.INVISIBLE);
            image.setImageDrawable(null);
            textStart.setText(null);
            textEnd.setText(null);
        }
    }
}
