/*
 * Produces show and hide animators for a view. It uses a circular reveal when a center has been
 * set and the device runs API 21 or later, and falls back to an alpha fade otherwise. The returned
 * animators are not started, so the caller must start them. Showing makes the view VISIBLE before
 * animating, and hiding sets it to GONE when the animation ends.
 */
package com.weather.alps.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

final class SearchAnimator {

    private int revealX;
    private int revealY;
    /**
     * Stays false until setRevealCenter is called, and nothing resets it, so once a center is set,
     * later reveals and hides stay circular.
     */
    private boolean hasCenter;

    void setRevealCenter(int x, int y) {
        revealX = x;
        revealY = y;
        hasCenter = true;
    }

    Animator reveal(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasCenter) {
            return circularReveal(view);
        }
        return fadeIn(view);
    }

    private Animator fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
    }

    @TargetApi(21)
    private Animator circularReveal(View view){
        view.setVisibility(View.VISIBLE);
        // The radius is the larger dimension, so a 1080x600 view reveals out to 1080.
        final int radius = view.getWidth() > view.getHeight() ? view.getWidth() : view.getHeight();
        return ViewAnimationUtils.createCircularReveal(view, revealX, revealY, 0, radius);
    }

    Animator hide(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasCenter) {
            return circularHide(view);
        }
        return fadeOut(view);
    }

    private Animator fadeOut(final View view) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // Alpha is restored to 1 after hiding so a later reveal, circular or faded, does
                // not start from an invisible view.
                view.setAlpha(1f);
            }
        });
        return animator;
    }

    @TargetApi(21)
    private Animator circularHide(View view){
        final int radius = view.getWidth() > view.getHeight() ? view.getWidth() : view.getHeight();
        // Runs the reveal in reverse, shrinking from the full radius to 0.
        Animator animator = ViewAnimationUtils.createCircularReveal(view, revealX, revealY, radius, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        return animator;
    }

}
