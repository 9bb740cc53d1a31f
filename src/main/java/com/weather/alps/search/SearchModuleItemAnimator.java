/*
 * An item animator for the module list that animates only additions and removals. Moves and
 * changes request no animation. animateAdd hides the view and shifts it up, and both adds and
 * removes are queued until runPendingAnimations runs the removals and then the additions.
 * Additions slide down and fade in with a delay staggered by adapter position; removals slide up
 * and fade out. Each finished animation removes its holder from its pending list and reports
 * completion to RecyclerView. Once both lists are empty, the optional listener fires once and is
 * then dropped.
 */
package com.weather.alps.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

final class SearchModuleItemAnimator extends SimpleItemAnimator {

    private final int animationDuration;
    /**
     * Holders stay in these lists until their animation ends, which is what isRunning reports.
     */
    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    /**
     * One-shot: it is cleared after firing, so it must be set again before each batch that needs
     * it.
     */
    private ItemAnimatorListener listener;

    SearchModuleItemAnimator(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    abstract static class ItemAnimatorListener {
        abstract void onAnimationFinished();
    }

    public void setListener(ItemAnimatorListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder viewHolder) {
        // Only records the holder; the view is left untouched until runPendingAnimations.
        return pendingRemovals.add(viewHolder);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
        final View holderView = viewHolder.itemView;
        holderView.setAlpha(0);
        // The view starts two heights above its place, so a 100 px tall row starts at a
        // translationY of -200.
        holderView.setTranslationY(-holderView.getMeasuredHeight() * 2);
        return pendingAdditions.add(viewHolder);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder viewHolder, int fromX, int fromY, int toX, int toY) {
        // Returning false means no later runPendingAnimations is requested for this move.
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        return false;
    }

    @Override
    public void runPendingAnimations() {
        runPendingDeletes();
        runPendingAdditions();
    }

    /**
     * Running animations are not cut short; each holder leaves the pending list only in its own
     * end callback.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        // Do nothing
    }

    @Override
    public void endAnimations() {
        // Do nothing
    }

    @Override
    public boolean isRunning() {
        return !(pendingAdditions.isEmpty() && pendingRemovals.isEmpty());
    }

    private void runPendingAdditions() {
        if (!pendingAdditions.isEmpty()) {
            // Iterates over a snapshot because the end callbacks remove entries from the live
            // list.
            List<RecyclerView.ViewHolder> additionsCopy = new ArrayList<>();
            additionsCopy.addAll(pendingAdditions);
            for (final RecyclerView.ViewHolder viewHolder : additionsCopy) {
                final View view = viewHolder.itemView;
                // With a 300 ms duration, the row at position 4 waits 300*4/10 = 120 ms. Math.max
                // turns a negative position into no delay.
                final int startDelay = Math.max(0, animationDuration * viewHolder.getPosition() / 10);
                view.animate()
                        .translationY(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setInterpolator(new AnticipateOvershootInterpolator())
                        .setStartDelay(startDelay)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pendingAdditions.remove(viewHolder);
                                dispatchAddFinished(viewHolder);
                                dispatchAllAnimationsFinishedIfDone();
                            }

                            @Override
                            public void onAnimationStart(Animator animator) {
                                // Do nothing
                            }
                        })
                        .start();
            }
        }
    }

    private void runPendingDeletes() {
        if (!pendingRemovals.isEmpty()) {
            // Snapshot for the same reason as the additions: the end callbacks shrink
            // pendingRemovals.
            List<RecyclerView.ViewHolder> pendingRemovalsCopy = new ArrayList<>();
            pendingRemovalsCopy.addAll(pendingRemovals);
            for (final RecyclerView.ViewHolder viewHolder : pendingRemovalsCopy) {
                final View target = viewHolder.itemView;
                target.animate()
                        .translationY(-target.getMeasuredHeight() * 2)
                        .alpha(0)
                        .setDuration(animationDuration)
                        .setInterpolator(new AnticipateOvershootInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pendingRemovals.remove(viewHolder);
                                dispatchRemoveFinished(viewHolder);
                                dispatchAllAnimationsFinishedIfDone();
                                // Alpha and translation are reset after dispatching so that a
                                // recycled holder is not reused faded and shifted.
                                target.setAlpha(1f);
                                target.setTranslationY(0);
                            }

                            @Override
                            public void onAnimationStart(Animator animator) {
                                // Do nothing
                            }
                        })
                        .start();
            }
        }
    }

    private void dispatchAllAnimationsFinishedIfDone() {
        // Fires only after the last pending add or remove has finished.
        if (listener != null && !isRunning()) {
            listener.onAnimationFinished();
            listener = null;
        }
    }

}
