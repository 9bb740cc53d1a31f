/*
 * Stand-in for Play Services Ads' AdSize (play-services-ads is not served by any registry here): an ad
 * slot's width and height in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(final Context context) {
        // Only multiplies dp by density; in Play Services Ads a width of FULL_WIDTH (-1) gives the
        // full screen width instead.
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(final Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
