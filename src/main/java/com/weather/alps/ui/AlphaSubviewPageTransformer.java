package com.weather.alps.ui;

import android.support.annotation.IdRes;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades one view of each page as the page slides: opaque when centred, clear one page away. The
 * rest of the page (its background) does not fade.
 */
public final class AlphaSubviewPageTransformer implements ViewPager.PageTransformer {
    @IdRes
    private final int viewId;

    public AlphaSubviewPageTransformer(@IdRes final int viewId) {
        this.viewId = viewId;
    }

    @Override
    public void transformPage(final View page, final float position) {
        final View view = page.findViewById(viewId);
        if (view != null) {
            view.setAlpha(Math.max(0f, 1f - Math.abs(position)));
        }
    }
}
