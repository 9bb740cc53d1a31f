/*
 * Reserves space below a row in getItemOffsets and paints the divider into that space in onDraw.
 * The two methods must agree on which rows get a divider: every row except the one at the last
 * adapter position.
 */
package com.weather.alps.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider below every row but the last, starting where the row's view with the given id
 * starts (the whole row's width when the row has no such view).
 */
public final class SimpleItemDivider extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    @IdRes
    private final int alignToViewId;

    public SimpleItemDivider(final Drawable divider, @IdRes final int alignToViewId) {
        this.divider = divider;
        this.alignToViewId = alignToViewId;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            // The space equals the drawable's intrinsic height, the same height onDraw gives the
            // divider's bounds.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        final int lastPosition = state.getItemCount() - 1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            // The last row is skipped, matching the offset that getItemOffsets leaves out.
            if (parent.getChildAdapterPosition(child) >= lastPosition) {
                continue;
            }
            final View alignTo = child.findViewById(alignToViewId);
            // The alignment view's left is measured within the row, so it is added to the row's
            // left; e.g. a row at 0 whose text starts at 72 gets a divider from 72.
            final int left = child.getLeft() + (alignTo == null ? 0 : alignTo.getLeft());
            // Adding the translation keeps the divider under the row while the row is animated.
            final int top = child.getBottom() + Math.round(child.getTranslationY());
            divider.setBounds(left, top, child.getRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
