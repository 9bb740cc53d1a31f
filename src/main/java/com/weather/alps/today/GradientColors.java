/*
 * Pairs per-view background drawables, in view order, with the status-bar and top-view color;
 * getDrawables returns a copy of the array.
 */
package com.weather.alps.today;

import android.graphics.drawable.Drawable;

public final class GradientColors {
	final Drawable[] drawables;
	final int topColor;

	GradientColors(final Drawable[] drawables, final int topColor) {
		this.drawables = drawables;
		this.topColor = topColor;
	}

	Drawable[] getDrawables() {
		return drawables.clone();
	}

	public int getTopColor() {
		return topColor;
	}
}
