package com.weather.alps.gradient;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * This class describes a vertical gradient, to be used for backgrounds in TWC.
 *  It contains convenience methods for
 * generating the background {@link android.graphics.drawable.Drawable}, deriving status bar and
 * navigation bar colors, and interpolation.
 */
public final class BackgroundInfo {
    /**
     * gradient which defines this instance.
     */
    private final WeatherGradient gradient;

    /**
     * Color of the top-most gradient band, cached here for convenience
     */
    private final int topColor;

    /**
     * Color of the bottom-most gradient band, cached here for convenience.
     */
    private final int bottomColor;

    /**
     * The end colors are read once here; the getters below never consult the gradient again.
     */
    BackgroundInfo(WeatherGradient gradient) {
        this.gradient = gradient;
        topColor = gradient.getFirstColor();
        bottomColor = gradient.getLastColor();
    }

    /**
     * Create a background drawable from the weather gradient contained within.
     *
     * @return A ShapeDrawable with a {@link LinearGradient} for its shader.
     */
    Drawable getDrawable() {
        final int[] colors = gradient.getColors();
        final float[] positions = gradient.getPositions();

        // Each call builds a fresh drawable, so views given this background never share drawable
        // state.
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Called again on every size change, so the gradient always runs from the top edge
                // (y=0) to the bottom edge of the current bounds. LinearGradient needs at least
                // two colors and, with positions, arrays of equal length.
                return new LinearGradient(0, 0, 0, height, colors, positions, Shader.TileMode.REPEAT);
            }
        });
        drawable.setShape(new RectShape());
        return drawable;
    }

    /**
     * Return the top color of this BackgroundInfo, used for the heavier UI elements such as the status bar.
     *
     * @return The top color.
     */
    public int getTopColor() {
        return topColor;
    }

    /**
     * Return the bottom color of this BackgroundInfo, used for tinting of the navigation bar.
     *
     * @return The bottom color.
     */
    public int getBottomColor() {
        return bottomColor;
    }

    /**
     * Fractionally interpolate between another instance of BackgroundInfo to create a sort of hybrid.
     *
     * @param target   The instance to interpolate toward.
     * @param fraction The fraction that this BackgroundInfo is toward the target. Should be between 0 and 1.
     * @return This instance or the target when the fraction is close to 0 or 1, otherwise a new instance of
     * BackgroundInfo which is a fractional interpolation between this instance and the target.
     */
    public BackgroundInfo lerp(BackgroundInfo target, float fraction) {
        // Fractions within 0.005 of either end reuse an existing instance instead of building a
        // new gradient; values below 0 or above 1 likewise return this or target unchanged.
        if (fraction < 0.005f) {
            return this;
        } else if (fraction > 0.995f) {
            return target;
        }
        return new BackgroundInfo(gradient.lerp(target.gradient, fraction));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BackgroundInfo{");
        sb.append(", gradient=").append(gradient);
        sb.append(", topColor=0x").append(Integer.toHexString(topColor));
        sb.append(", bottomColor=0x").append(Integer.toHexString(bottomColor));
        sb.append('}');
        return sb.toString();
    }
}
