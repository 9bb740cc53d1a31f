/*
 * Works out each row's offsets for a RecyclerView. If the row's holder implements
 * InsettableHolder, the holder chooses the top and bottom behavior and whether the sides get the
 * margin. Other rows use the constructor's default behavior and always get the side margin. The
 * behavior, together with whether the row is at the first or last adapter position, decides
 * whether its top and bottom get the padding.
 */
package com.weather.alps.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Insets the rows of a list: the padding above and below rows as their {@link InsettableHolder}
 * says (or as the default behavior for other rows), and the margin on the sides.
 */
public final class InsetItemDecoration extends RecyclerView.ItemDecoration {
    private final int padding;
    private final int margin;
    private final InsettableHolder.TopBottomInsetBehavior defaultBehavior;

    public InsetItemDecoration(final int padding, final int margin, final InsettableHolder.TopBottomInsetBehavior defaultBehavior) {
        this.padding = padding;
        this.margin = margin;
        this.defaultBehavior = defaultBehavior;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        final int position = parent.getChildAdapterPosition(view);
        final boolean first = position == 0;
        // Compared with the state's item count, so last means last in the whole list, not the last
        // row on screen.
        final boolean last = position == state.getItemCount() - 1;

        InsettableHolder.TopBottomInsetBehavior behavior = defaultBehavior;
        boolean insetSides = true;
        if (holder instanceof InsettableHolder) {
            behavior = ((InsettableHolder) holder).shouldInsetTopBottom();
            insetSides = ((InsettableHolder) holder).shouldInsetSides();
        }

        final int sides = insetSides ? margin : 0;
        int top = 0;
        int bottom = 0;
        switch (behavior) {
            case ALWAYS:
                top = padding;
                // With three rows, each gets padding above it and only the third also gets it
                // below, so no space between two rows is padded twice.
                bottom = last ? padding : 0;
                break;
            case TOP_ALL_BUT_FIRST:
                top = first ? 0 : padding;
                break;
            case TOP_FIRST_BOTTOM_LAST:
                top = first ? padding : 0;
                bottom = last ? padding : 0;
                break;
        }
        outRect.set(sides, top, sides, bottom);
    }
}
