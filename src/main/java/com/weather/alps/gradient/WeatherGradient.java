package com.weather.alps.gradient;

import com.weather.alps.util.ColorUtils;

import java.util.Arrays;

/**
 * A vertical gradient: colors and their positions (0 = top, 1 = bottom), one position per color.
 */
public final class WeatherGradient {

    private final int[] colors;
    private final float[] positions;

    public WeatherGradient(final int[] colors, final float[] positions) {
        this.colors = colors;
        this.positions = positions;
    }

    public int getFirstColor() {
        return colors[0];
    }

    public int getLastColor() {
        return colors[colors.length - 1];
    }

    public int[] getColors() {
        return colors;
    }

    public float[] getPositions() {
        return positions;
    }

    /**
     * @param target   a gradient with as many colors, at the same positions
     * @param fraction how far toward target, 0 to 1
     * @return each color interpolated fraction of the way toward the target's color
     */
    public WeatherGradient lerp(final WeatherGradient target, final float fraction) {
        final int[] blended = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            blended[i] = ColorUtils.lerpColor(colors[i], target.colors[i], fraction);
        }
        return new WeatherGradient(blended, positions);
    }

    /**
     * Interpolates between the stops around band. With the standard positions, 0.2 falls between
     * 0.18 and 0.25, about 0.29 of the way. A band before the first position gives the first color,
     * one at or past the last position the last color.
     */
    public int sampleColorAtBand(final float band) {
        int lower = positions.length - 1;
        int upper = positions.length - 1;
        for (int i = 0; i < positions.length; i++) {
            if (band < positions[i]) {
                lower = Math.max(0, i - 1);
                upper = i;
                break;
            }
        }
        final float span = positions[upper] - positions[lower];
        final float factor = span == 0 ? 0f : (band - positions[lower]) / span;
        return ColorUtils.lerpColor(colors[lower], colors[upper], factor);
    }

    @Override
    public String toString() {
        return "WeatherGradient{colors=" + Arrays.toString(colors) + ", positions=" + Arrays.toString(positions) + '}';
    }
}
