package com.weather.alps.util;

import android.graphics.Color;

/**
 * various utility colors methods
 */
public final class ColorUtils {
    /**
     * Brighten a color.
     *
     * @param color the color to brighten
     * @param fraction between 0 and 1, 0 being the color unchanged, 1 being 100% white
     * @return brighter color
     */
    public static int lightenColor(int color, float fraction) {
        return lerpColor(color, Color.WHITE, fraction);
    }

    /**
     * Darken a color.
     *
     * @param color the color to darken
     * @param fraction between 0 and 1, 0 being the color unchanged, 1 being 100% black
     * @return darker color
     */
    public static int darkenColor(int color, float fraction) {
        return lerpColor(color, Color.BLACK, fraction);
    }

    /**
     * @param alpha the new alpha, 0 (transparent) to 255 (opaque)
     * @return color with its alpha replaced
     */
    public static int setAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** Interpolates between two colors; the result is always fully opaque. */
    public static int lerpColor(int c0, int c1, float alpha) {
        // The alpha byte is forced to 0xff, so any alpha in c0 or c1 is ignored.
        return 0xff000000 |
                lerpComponent(c0, c1, alpha, 2) |
                lerpComponent(c0, c1, alpha, 1) |
                lerpComponent(c0, c1, alpha, 0);
    }

    /** Interpolates a single byte of two colors; component 0 is the lowest byte. */
    public static int lerpComponent(int c0, int c1, float alpha, int component) {
        // The shift keeps the byte in place; for example, component 2 gives 0x00FF0000.
        int mask = 0xFF << component * 8;
        float value = (c0 & mask) * (1 - alpha) + (c1 & mask) * alpha;
        // The mask drops bits that spill below the byte. For example, 0xFF0000 toward 0 at 0.5
        // gives 0x7F8000, which masks to 0x7F0000.
        return ((int)value) & mask;
    }
}
