/*
 * Turns a numeric sky code and a day/night flag into a vertical color gradient taken from
 * resources, cuts it into one piece per view in proportion to the views' heights, and installs
 * each piece as that view's background while tinting the window status bar with a top color. A
 * code goes through a static table to a ConditionGradient, then to a WeatherGradient whose colors
 * sit at fixed band positions. splitAndLighten does the cutting and lightens the header pieces.
 * The public methods either paint or cross-fade backgrounds on the UI queue through postOnViews,
 * or return GradientColors that applyBackground and applyLerpBackground apply later, the latter
 * blending two sets by a fraction t. ColorMath supplies the per-channel blending used throughout.
 */
package com.weather.alps.today;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;

import com.weather.alps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class generates the vertical gradients in the background of stacked views. The views
 * themselves are used as the source of truth for the heights the gradient is split over.
 * <p>
 * A gradient (WeatherGradient) is a list of colors and a corresponding list of positions 0-1
 * <p>
 * The position of a color describes its position in a gradient before rendering. Example (for a
 * vertical gradient):
 * Position 0 -> RGB(255, 255, 255)
 * Position 0.5 -> RGB(0, 0, 0)
 * Position 1 -> RGB(127, 127, 127)
 * would produce a gradient of white-black-dark gray from top to bottom
 * <p>
 * Colors are linearly interpolated between adjacent positions
 * <p>
 * Given the height of each view, we can get the relative heights of the views and split the
 * gradient colors accordingly (splitAndScaleAt). Each part is drawn with a ShaderFactory that
 * creates a LinearGradient the size of its view.
 */
@SuppressLint("NewApi") public final class BackgroundGenerator {
	/**
	 * Stands in for "no top-color views" in the two-argument applyBackground overload.
	 */
	private static final View[] EMPTY = {};
	/**
	 * Codes absent from this table fall back to PARTLY_CLOUDY in getGradient.
	 */
	private static final SparseArray<ConditionGradient> mapping = createConditionMapping();
	/**
	 * Stop positions shared by every resource gradient, ascending from 0 to 1; colors are paired
	 * with them by index, so each color array needs exactly this many entries (nine).
	 */
	private static final float[] bandPositions;
	static {
		// Whole percentages, converted once below; for example 16 becomes 0.16.
		int[] bandPercentages = {
				0,
				16,
				18,
				25,
				28,
				50,
				75,
				90,
				100
		};

		bandPositions = new float[bandPercentages.length];
		for(int i = 0; i < bandPositions.length; i++) {
			bandPositions[i] = (float)(bandPercentages[i] / 100.0);
		}
	}

	private static SparseArray<ConditionGradient> createConditionMapping() {
		SparseArray<ConditionGradient> mapping = new SparseArray<>();

		mapping.put(3, ConditionGradient.THUNDERSTORM);
		mapping.put(4, ConditionGradient.THUNDERSTORM);
		mapping.put(17, ConditionGradient.THUNDERSTORM);
		mapping.put(35, ConditionGradient.THUNDERSTORM);
		mapping.put(37, ConditionGradient.THUNDERSTORM);
		mapping.put(38, ConditionGradient.THUNDERSTORM);
		mapping.put(47, ConditionGradient.THUNDERSTORM);

		mapping.put(5, ConditionGradient.RAIN);
		mapping.put(6, ConditionGradient.RAIN);
		mapping.put(9, ConditionGradient.RAIN);
		mapping.put(11, ConditionGradient.RAIN);
		mapping.put(12, ConditionGradient.RAIN);
		mapping.put(39, ConditionGradient.RAIN);
		mapping.put(40, ConditionGradient.RAIN);
		mapping.put(45, ConditionGradient.RAIN);

		mapping.put(7, ConditionGradient.SNOW);
		mapping.put(13, ConditionGradient.SNOW);
		mapping.put(14, ConditionGradient.SNOW);
		mapping.put(15, ConditionGradient.SNOW);
		mapping.put(16, ConditionGradient.SNOW);
		mapping.put(41, ConditionGradient.SNOW);
		mapping.put(42, ConditionGradient.SNOW);
		mapping.put(43, ConditionGradient.SNOW);
		mapping.put(46, ConditionGradient.SNOW);

		mapping.put(8, ConditionGradient.ICE);
		mapping.put(10, ConditionGradient.ICE);
		mapping.put(18, ConditionGradient.ICE);
		mapping.put(25, ConditionGradient.ICE);

		mapping.put(19, ConditionGradient.FOG);
		mapping.put(20, ConditionGradient.FOG);
		mapping.put(21, ConditionGradient.FOG);
		mapping.put(22, ConditionGradient.FOG);

		mapping.put(26, ConditionGradient.CLOUDY);
		mapping.put(27, ConditionGradient.MOSTLY_CLOUDY);
		mapping.put(28, ConditionGradient.MOSTLY_CLOUDY);
		mapping.put(29, ConditionGradient.PARTLY_CLOUDY);
		mapping.put(30, ConditionGradient.PARTLY_CLOUDY);
		mapping.put(44, ConditionGradient.CLOUDY);

		mapping.put(23, ConditionGradient.CLEAR);
		mapping.put(24, ConditionGradient.CLEAR);
		mapping.put(31, ConditionGradient.CLEAR);
		mapping.put(33, ConditionGradient.CLEAR);
		mapping.put(32, ConditionGradient.CLEAR);
		mapping.put(36, ConditionGradient.CLEAR);
		mapping.put(34, ConditionGradient.CLEAR);
		return mapping;
	}

	/**
	 * Returns, for each boundary between adjacent views, the fraction of the total height above it.
	 */
	private static float[] calculateSplitPoints(final View[] views) {
		final float[] splits;
		// Zero or one view needs no cut, so the empty result leaves the gradient whole.
		if(views.length <= 1) {
			splits = new float[0];
		}
		else {
			final int[] heights = new int[views.length];
			// A float total makes the division below a fraction rather than integer division.
			float totalHeight = 0;
			for(int i = 0; i < views.length; i++) {
				heights[i] = views[i].getHeight();
				totalHeight += views[i].getHeight();
			}

			// One point per boundary, so the last view's height only enters through the total;
			// heights 100, 300 and 600 give a total of 1000 and the splits 0.1 and 0.4.
			splits = new float[views.length - 1];
			float offset = 0;

			for(int i = 0; i < splits.length; i++) {
				final float split = heights[i] / totalHeight;
				splits[i] = split + offset;
				offset += split;
			}
		}

		return splits;
	}

	/**
	 * Runs inside postOnViews, so heights are read only after every view has run a posted task.
	 * The status bar gets the top slice's first color, lightened another 15% on top of any header
	 * lightening.
	 */
	public static void setBackgroundColors(final Context context, final View[] views, final int headers, final int skyCode, final
	boolean isDay) {
		postOnViews(views, new Runnable() {
			public void run() {
				final WeatherGradient[] split = splitAndLighten(context, views, headers, skyCode, isDay);
				final int topColor = ColorMath.lightenColor(split[0].colors[0], 0.15f);
				setBackgrounds(views, split, topColor);
			}
		});
	}

	/**
	 * Cross-fades each view from the hi gradient to the nextHi gradient, and animates the status
	 * bar between the two conditions' colors.
	 */
	public static void transitionGradients(final Context c, final View[] views, final int headers, final int hi, final boolean isDay,
			final int nextHi,
			final boolean isNextDay) {
		postOnViews(views, new Runnable() {
			public void run() {
				final WeatherGradient[] hiGradient = splitAndLighten(c, views, headers, hi, isDay);
				final WeatherGradient[] nextGradient = splitAndLighten(c, views, headers, nextHi, isNextDay);
				final TransitionDrawable[] transitionDrawables = new TransitionDrawable[views.length];
				for(int i = 0; i < transitionDrawables.length; i++) {
					final TransitionDrawable transitionDrawable =
							new TransitionDrawable(new Drawable[]{getLinearGradientDrawable(hiGradient[i]), getLinearGradientDrawable(nextGradient[i])});
					transitionDrawables[i] = transitionDrawable;
				}

				setBackgrounds(views, transitionDrawables);

				for(final TransitionDrawable transitionDrawable : transitionDrawables) {
					// 600 ms matches the status-bar animation in transitionStatusBarColor, so both
					// finish together.
					transitionDrawable.startTransition(600);
				}

				if(views.length > 0) {
					// The status bar uses each condition's raw first resource color, without the
					// header lightening or the extra 15% used in setBackgroundColors.
					final ConditionGradient hiCondition = getGradient(nextHi);
					final WeatherGradient weatherGradient = getWeatherGradient(c.getResources(), hiCondition.getColorArrayId(isNextDay));
					final int newColor = weatherGradient.colors[0];

					final ConditionGradient loCondition = getGradient(hi);
					final WeatherGradient weatherGradient1 = getWeatherGradient(c.getResources(), loCondition.getColorArrayId(isDay));
					final int currentColor = weatherGradient1.colors[0];

					transitionStatusBarColor(views[0], currentColor, newColor);
				}
			}
		});
	}

	/**
	 * last and next must each hold at least as many drawables as there are views, indexed in view
	 * order.
	 */
	public static void transitionColors(final View[] views, final View[] topColorViews, final GradientColors last,
			final GradientColors next) {
		postOnViews(views, new Runnable() {
			public void run() {
				final TransitionDrawable[] transitionDrawables = new TransitionDrawable[views.length];
				for(int i = 0; i < transitionDrawables.length; i++) {
					final TransitionDrawable transitionDrawable =
							new TransitionDrawable(new Drawable[]{last.drawables[i], next.drawables[i]});
					transitionDrawables[i] = transitionDrawable;
				}

				setBackgrounds(views, transitionDrawables);

				for(final TransitionDrawable transitionDrawable : transitionDrawables) {
					transitionDrawable.startTransition(600);
				}

				if(views.length > 0) {
					// Top-color views and the status bar fade between the stored top colors over
					// the same 600 ms as the backgrounds.
					transitionViewColor(topColorViews, last.topColor, next.topColor);
					transitionStatusBarColor(views[0], last.topColor, next.topColor);
				}
			}
		});
	}

	/**
	 * Unlike the posted methods, this runs on the calling thread and reads current view heights,
	 * so the views should already be laid out. Each returned drawable stacks next's slice over
	 * hi's at opacity t, so t=0 shows only hi and t=1 shows next fully.
	 */
	public static GradientColors getLerpDrawables(
			final Context c, final View[] views, final int headers,
			final int hi, final boolean isDay,
			final int nextHi, final boolean isNextDay, final float t) {
		// More headers than views would index past the split array in splitAndLighten.
		if(headers > views.length) {
			throw new IllegalArgumentException("There can't be more headers than views provided!");
		}

		final WeatherGradient[] hiGradient = splitAndLighten(c, views, headers, hi, isDay);
		final WeatherGradient[] nextGradient = splitAndLighten(c, views, headers, nextHi, isNextDay);
		final FixedLayerDrawable[] transitionDrawables = new FixedLayerDrawable[views.length];

		final Drawable[] hiLinearDrawables = getLinearGradientDrawables(hiGradient);
		final Drawable[] nextLinearDrawables = getLinearGradientDrawables(nextGradient);

		for(int i = 0; i < views.length; i++) {
			final Drawable hiDrawable = hiLinearDrawables[i];
			final Drawable nextDrawable = nextLinearDrawables[i];
			final FixedLayerDrawable transitionDrawable =
					new FixedLayerDrawable(new Drawable[]{hiDrawable, nextDrawable});
			// Only layer 1 (next) fades; layer 0 stays opaque underneath.
			transitionDrawable.setLayerAlpha(1, t);
			transitionDrawables[i] = transitionDrawable;
		}

		//The first color of the top gradient is used for the status bar
		final int newColor = hiGradient[0].colors[0];
		// lerpColor gives hi's color at t=0 and next's at t=1, matching the layer blend; the mix
		// is then lightened 15%.
		final int currentColor = nextGradient[0].colors[0];

		//Doesn't need to get applied to views here, returns the appropriate mix for the given t
		final int finalColor = ColorMath.lightenColor(ColorMath.lerpColor(newColor, currentColor, t), 0.15f);

		return new GradientColors(transitionDrawables, finalColor);
	}

	/**
	 * Builds the per-view drawables and the top color without touching the views; the top color is
	 * the top slice's first color lightened a further 15%.
	 */
	public static GradientColors getDrawables(final Context context, final View[] views, final int headers, final int hi,
			final boolean isDay) {
		if(headers > views.length) {
			throw new IllegalArgumentException("Passed in fewer views than header argument requires");
		}

		final WeatherGradient[] split = splitAndLighten(context, views, headers, hi, isDay);
		final Drawable[] linearGradientDrawables = getLinearGradientDrawables(split);
		final int topColor = ColorMath.lightenColor(split[0].colors[0], 0.15f);

		return new GradientColors(linearGradientDrawables, topColor);
	}

	private static Drawable[] getLinearGradientDrawables(WeatherGradient[] gradients) {

		final Drawable[] outputs = new Drawable[gradients.length];

		for(int i = 0; i < gradients.length; i++) {
			outputs[i] = getLinearGradientDrawable(gradients[i]);
		}

		return outputs;
	}

	public static void applyLerpBackground(
			final View[] views, final View[] topColorViews,
			final GradientColors last, final GradientColors next,
			final float t) {
		final FixedLayerDrawable[] transitionDrawables = new FixedLayerDrawable[views.length];
		// getDrawables copies only the array, so the layers wrapped here are the same Drawable
		// objects held by last and next, and setLayerAlpha below sets the alpha on next's
		// drawables themselves.
		final Drawable[] lastDrawables = last.getDrawables();
		final Drawable[] nextDrawables = next.getDrawables();
		for(int i = 0; i < views.length; i++) {
			final FixedLayerDrawable transitionDrawable =
					new FixedLayerDrawable(new Drawable[]{lastDrawables[i], nextDrawables[i]});
			transitionDrawable.setLayerAlpha(1, t);
			transitionDrawables[i] = transitionDrawable;
		}

		postOnViews(views, new Runnable() {
			public void run() {
				setBackgrounds(views, transitionDrawables);

				if(views.length > 0) {
					// A straight blend of the stored top colors with no further lightening,
					// applied to top-color views and the status bar alike.
					final int finalColor = ColorMath.lerpColor(last.getTopColor(), next.getTopColor(), t);
					setTopViewBackgrounds(topColorViews, finalColor);
					setStatusBarColor(views[0], finalColor);
				}
			}
		});
	}

	/**
	 * Each view gets a flat color that replaces any previous background.
	 */
	private static void setTopViewBackgrounds(final View[] views, int color) {
		for(View view : views) {
			view.setBackgroundColor(color);
		}
	}

	/*
	 * Splits the gradient by views and lightens the header parts by 15%
	 */
	private static WeatherGradient[] splitAndLighten(final Context c, final View[] views,
			final int headers,
			final int code,
			final boolean isDay) {
		final ConditionGradient conditionGradient = getGradient(code);

		final WeatherGradient weatherGradient = getWeatherGradient(c.getResources(), conditionGradient.getColorArrayId(isDay));
		final float[] splitPoints = calculateSplitPoints(views);
		// calculateSplitPoints yields one point fewer than views, so this gives exactly one part
		// per view, top to bottom.
		final WeatherGradient[] split = weatherGradient.splitAndScaleAt(splitPoints);

		// headers must not exceed the number of parts; getDrawables and getLerpDrawables check
		// this up front.
		for(int i = 0; i < headers; i++) {
			// Changes that slice's own color array.
			split[i].lightenInPlace(.15f);
		}

		return split;
	}

	/**
	 * Chains posts: view 0 posts a task that posts through view 1, and so on, so runnable runs
	 * from the last view's queue only after each view in turn has run a posted task. An empty
	 * array is rejected.
	 */
	private static void postOnViews(final View[] views, final Runnable runnable) {
		if(views.length == 0) {
			throw new IllegalArgumentException("postOnViews requires a non-0 list of views!");
		}
		else if(views.length == 1) {
			views[0].post(runnable);
		}
		else {
			final View[] lesserViews = new View[views.length - 1];
			// Drops the first view for the next level; three views give three nested posts.
			System.arraycopy(views, 1, lesserViews, 0, lesserViews.length);
			views[0].post(new Runnable() {
				public void run() {
					postOnViews(lesserViews, runnable);
				}
			});
		}
	}

	/**
	 * drawables needs at least views.length entries; any extra are ignored.
	 */
	private static void setBackgrounds(View[] views, final Drawable[] drawables) {
		for(int i = 0; i < views.length; i++) {
			final Drawable transitionDrawable = drawables[i];
			views[i].setBackground(transitionDrawable);
		}
	}

	/**
	 * Reached only from a runnable passed through postOnViews, which rejects an empty array, so
	 * views[0] exists.
	 */
	private static void setBackgrounds(View[] views, final WeatherGradient[] split, int topColor) {
		for(int i = 0; i < views.length; i++) {
			final Drawable linearGradientDrawable = getLinearGradientDrawable(split[i]);
			views[i].setBackground(linearGradientDrawable);
		}

		setStatusBarColor(views[0], topColor);
	}


	private static ConditionGradient getGradient(final int code) {
		ConditionGradient res = mapping.get(code);
		if(res == null) {
			res = ConditionGradient.PARTLY_CLOUDY;
		}
		return res;
	}

	/**
	 * Pairs a condition's color array with the fixed band positions; the entry name only labels
	 * the gradient in toString.
	 */
	private static WeatherGradient getWeatherGradient(Resources resources, int resId) {
		return new WeatherGradient(resources.getResourceEntryName(resId), resources.getIntArray(resId), bandPositions);
	}

	/**
	 * Samples the whole, unsplit and unlightened condition gradient at fraction f of its height.
	 */
	public static int getWeatherGradientColorSample(final Resources resources, final int code, final boolean isDay, final float f) {
		final ConditionGradient conditionGradient = getGradient(code);

		return getWeatherGradient(resources, conditionGradient.getColorArrayId(isDay)).sampleColorAtBand(f);
	}

	private static Drawable getLinearGradientDrawable(final WeatherGradient weatherGradient) {
		// A ShapeDrawable asks its factory for a shader when its size changes, so the gradient
		// spans the top to the bottom edge of whichever view it backs.
		final ShapeDrawable.ShaderFactory staticShaderFactory = new ShapeDrawable.ShaderFactory() {
			public Shader resize(final int width, final int height) {
				return
						new LinearGradient(0, 0, 0, height, weatherGradient.colors, weatherGradient.positions, Shader.TileMode.REPEAT);
			}
		};

		final PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.setShape(new RectShape());
		paintDrawable.setShaderFactory(staticShaderFactory);
		return paintDrawable;
	}

	/**
	 * Applies at once on the calling thread, not through postOnViews.
	 */
	public static void applyBackground(View[] views, View[] topColorViews, final GradientColors last) {
		setBackgrounds(views, last.getDrawables());
		if(views.length > 0) {
			setTopViewBackgrounds(topColorViews, last.getTopColor());
			setStatusBarColor(views[0], last.getTopColor());
		}
	}

	public static void applyBackground(View[] views, final GradientColors last) {
		applyBackground(views, EMPTY, last);
	}

	/**
	 * Each view fades from a flat startColor to endColor over 600 ms, replacing its background.
	 */
	private static void transitionViewColor(View[] views, final int startColor, final int endColor) {
		for(View view : views) {
			final ColorDrawable[] colors = {
					new ColorDrawable(startColor),
					new ColorDrawable(endColor)
			};

			TransitionDrawable transitionDrawable = new TransitionDrawable(colors);
			view.setBackground(transitionDrawable);
			transitionDrawable.startTransition(600);
		}
	}

	/**
	 * The status bar is set to startColor first so the animation starts from it; ofArgb then
	 * interpolates the ARGB channels. Does nothing before Lollipop or without an Activity window.
	 */
	private static void transitionStatusBarColor(final View view, final int startColor, final int endColor) {
		final Window w = getWindowFromView(view);
		if(w != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setStatusBarColor(view, startColor);
			final ObjectAnimator statusColorAnim = ObjectAnimator.ofArgb(w, "statusBarColor", startColor, endColor);
			statusColorAnim.setDuration(600);
			statusColorAnim.start();
		}
	}

	/**
	 * Only a view whose context is itself an Activity yields a window; any other context gives
	 * null, and callers then leave the status bar alone.
	 */
	private static Window getWindowFromView(final View view) {
		Window w = null;
		final Context context = view.getContext();
		if(context instanceof Activity) {
			w = ((Activity)context).getWindow();
		}

		return w;
	}

	private static void setStatusBarColor(final View view, final int color) {
		final Window w = getWindowFromView(view);
		if(w != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			w.setStatusBarColor(color);
		}
	}

	/**
	 * LayerDrawable that remembers a per-layer opacity fraction, so setting the overall alpha
	 * scales each layer instead of wiping out the blend between them.
	 */
	private static final class FixedLayerDrawable extends LayerDrawable {
		/**
		 * One fraction per layer, starting at 1 (opaque).
		 */
		private final List<Float> layerAlphas = new ArrayList<>();

		private FixedLayerDrawable(final Drawable... layers) {
			super(layers);
			for(int i = 0, z = layers.length; i < z; i++) {
				layerAlphas.add(1f);
			}
		}

		/**
		 * Example: with layer 1 at 0.4, setAlpha(128) gives 128/255≈0.502, so layer 0 gets 128 and
		 * layer 1 gets (int)(0.4*0.502*255)=51.
		 */
		@Override public void setAlpha(final int alpha) {
			final int count = getNumberOfLayers();
			final float floatAlpha = alpha / 255.0f;
			for(int i = 0; i < count; i++) {
				final int alphaByte = (int)(layerAlphas.get(i) * floatAlpha * 255);
				getDrawable(i).setAlpha(alphaByte);
			}
		}

		/**
		 * Records the fraction and applies it at once; 0.5 gives alpha 127 after truncating 127.5.
		 */
		public void setLayerAlpha(final int i, final float alpha) {
			layerAlphas.set(i, alpha);
			getDrawable(i).setAlpha((int)(255.0f * alpha));
		}
	}

	/**
	 * Each weather category holds a day and a night color array resource; UNKNOWN uses the
	 * partly-cloudy arrays.
	 */
	private enum ConditionGradient {
		CLEAR(R.array.colors_day_sunny, R.array.colors_night_clear),
		CLOUDY(R.array.colors_day_cloudy, R.array.colors_night_cloudy),
		FOG(R.array.colors_day_fog, R.array.colors_night_fog),
		ICE(R.array.colors_day_ice, R.array.colors_night_ice),
		MOSTLY_CLOUDY(R.array.colors_day_mostly_cloudy, R.array.colors_night_mostly_cloudy),
		PARTLY_CLOUDY(R.array.colors_day_partly_cloudy, R.array.colors_night_partly_cloudy),
		RAIN(R.array.colors_day_rain, R.array.colors_night_rain),
		SNOW(R.array.colors_day_snow, R.array.colors_night_snow),
		THUNDERSTORM(R.array.colors_day_thunder, R.array.colors_night_thunder),
		UNKNOWN(R.array.colors_day_partly_cloudy, R.array.colors_night_partly_cloudy);

		private final int dayArrayId;
		private final int nightArrayId;

		ConditionGradient(int dayArrayId, int nightArrayId) {
			this.dayArrayId = dayArrayId;
			this.nightArrayId = nightArrayId;
		}

		public int getColorArrayId(boolean isDay) {
			return isDay ? dayArrayId : nightArrayId;
		}
	}

	/**
	 * Colors at ascending positions from 0 (top) to 1 (bottom), with colors[i] at positions[i];
	 * the constructor keeps the given arrays rather than copying them.
	 */
	public static final class WeatherGradient {
		final int[] colors;
		final float[] positions;
		final String name;

		WeatherGradient(String name, int[] colors, float[] positions) {
			this.name = name;
			this.colors = colors;
			this.positions = positions;
		}

		/**
		 * Blends the first stop above band with the stop before it; with the band positions, 0.2
		 * falls between 0.18 and 0.25 with factor (0.2-0.18)/0.07≈0.29. A band below the first
		 * stop gives the first color.
		 */
		public int sampleColorAtBand(float band) {
			int lowerPosition = positions.length - 1; //Default to last position
			int upperPosition = positions.length - 1;

			for(int i = 0; i < positions.length; i++) {
				if(band < positions[i]) {
					lowerPosition = Math.max(0, i - 1);
					upperPosition = i;
					break;
				}
			}

			float leastPosition = positions[lowerPosition];
			float highestPosition = positions[upperPosition];

			//Outside the range both ends are the same position; use that color as is
			final float factor = highestPosition == leastPosition ? 0f :
					(band - leastPosition) / (highestPosition - leastPosition);

			return ColorMath.lerpColor(colors[lowerPosition], colors[upperPosition], factor);
		}

		/**
		 * Splits the gradient at all given points at once; each point is relative to the whole gradient.
		 */
		public WeatherGradient[] splitAndScaleAt(float... splits) {
			// Points must ascend and stay below 1. Each cut is made on the bottom remainder, which
			// the single-point split rescales to 0..1, so 0.1 and 0.4 become 0.1 and
			// (0.4-0.1)/0.9≈0.333.
			float[] normalizedSplits = new float[splits.length];

			float previousSplit = 0;
			for(int i = 0; i < splits.length; i++) {
				//Rescale to the part of the gradient left after the previous split
				normalizedSplits[i] = (splits[i] - previousSplit) / (1f - previousSplit);
				previousSplit = splits[i];
			}

			// One more part than cut points; with no points the only part is this gradient itself.
			WeatherGradient[] result = new WeatherGradient[splits.length + 1];
			WeatherGradient last = this;

			for(int i = 0; i < normalizedSplits.length; i++) {
				// A single float argument resolves to the private splitAndScaleAt(float), because
				// Java prefers an exact match over a varargs call.
				WeatherGradient[] weatherGradients = last.splitAndScaleAt(normalizedSplits[i]);
				result[i] = weatherGradients[0];
				last = weatherGradients[1];
			}

			result[splits.length] = last;

			return result;
		}

		/**
		 * Splits the gradient into a top and a bottom part at the given position.
		 */
		private WeatherGradient[] splitAndScaleAt(float split) {

			//Target position is between "leastPosition" and "highestPosition"
			int lowerPosition = positions.length - 1; //Default to last position
			// The first stop strictly above split and the stop before it bracket the cut; with the
			// band positions, 0.4 finds 0.5 at index 5, so lower is 4 (0.28). If split lands
			// exactly on a stop, the bracket is that stop and the next, with factor 0.
			int upperPosition = positions.length - 1;

			for(int i = 0; i < positions.length; i++) {
				if(split < positions[i]) {
					lowerPosition = Math.max(0, i - 1);
					upperPosition = i;
					break;
				}
			}

			float leastPosition = positions[lowerPosition];
			float highestPosition = positions[upperPosition];

			//Get position (as fraction) of selection
			final float factor =
					(split - leastPosition) / (highestPosition - leastPosition);

			// The cut color ends the top half and starts the bottom one, so the two meet without a
			// seam; for 0.4 it is colors[4] and colors[5] blended at (0.4-0.28)/0.22≈0.545.
			final int splitColor = ColorMath.lerpColor(colors[lowerPosition], colors[upperPosition], factor);

			//Upper (topView)
			final int upperColorCount = upperPosition + 1;
			// The top half keeps stops 0..upper-1 plus the cut, then divides by split to span
			// 0..1; for 0.4 that gives 0, 0.4, 0.45, 0.625, 0.7, 1.
			final int upperColorLastIndex = upperColorCount - 1;
			final float[] topPositions = new float[upperColorCount];
			System.arraycopy(this.positions, 0, topPositions, 0, topPositions.length - 1);
			topPositions[upperColorLastIndex] = split;
			for(int i = 0; i < upperColorCount; i++) {
				topPositions[i] /= split;
			}

			final int[] topColors = new int[upperColorCount];
			System.arraycopy(this.colors, 0, topColors, 0, topColors.length - 1);
			topColors[upperColorLastIndex] = splitColor;

			//Lower (bottomView)
			final int bottomColorCount = positions.length - upperPosition + 1;
			// The bottom half is the cut plus stops upper..end, rescaled by (p-split)/(1-split);
			// for 0.4, the positions 0.4, 0.5, 0.75, 0.9 and 1 become 0, 0.167, 0.583, 0.833 and
			// 1.
			final float[] bottomPositions = new float[bottomColorCount];
			System.arraycopy(this.positions, upperPosition, bottomPositions, 1, bottomPositions.length - 1);
			bottomPositions[0] = split;
			for(int i = 0; i < bottomColorCount; i++) {
				bottomPositions[i] = (bottomPositions[i] - split) / (1f - split);
			}

			final int[] bottomColors = new int[bottomColorCount];
			System.arraycopy(this.colors, upperPosition, bottomColors, 1, bottomColors.length - 1);
			bottomColors[0] = splitColor;

			WeatherGradient topGradient = new WeatherGradient("partial top " + name, topColors, topPositions);
			WeatherGradient bottomGradient = new WeatherGradient("partial bottom " + name, bottomColors, bottomPositions);
			return new WeatherGradient[]{topGradient, bottomGradient};
		}

		/**
		 * Lightens every color of this gradient.
		 *
		 * @param weight The fraction by which each color is blended toward white
		 */
		public void lightenInPlace(float weight) {
			// Writes into the color array in place, so every holder of this array sees the change.
			for(int i = 0; i < colors.length; i++) {
				colors[i] = ColorMath.lightenColor(colors[i], weight);
			}
		}

		@Override public String toString() {
			return "WeatherGradient{" +
					"name='" + name + '\'' +
					", colors=" + Arrays.toString(colors) +
					", positions=" + Arrays.toString(positions) +
					'}';
		}
	}

	/**
	 * Per-channel linear blending of packed ARGB ints; results are always fully opaque.
	 */
	public static final class ColorMath {
		public static int lightenColor(final int color, final float weight) {
			// Blends toward white; black at 0.15 gives each channel (int)(255*0.15)=38, so
			// 0xFF262626.
			return lerpColor(color, Color.WHITE, weight);
		}

		static int lerpColor(final int start, final int end, final float factor) {
			// Offsets 2, 1 and 0 select the red, green and blue bytes; alpha is forced to 0xff
			// rather than blended.
			return 0xff000000 | lerpComponent(start, end, factor, 0b10) | lerpComponent(start, end, factor, 0b01) |
					lerpComponent(start, end, factor, 0);
		}

		static int lerpComponent(final int start, final int end, final float factor, final int position) {
			// The channel is blended at its own bit offset instead of shifted down, and the final
			// mask drops the bits below it; green from 0 to 0xff00 at 0.15 gives 9792 = 0x2640,
			// masked to 0x2600.
			final int componentMask = (0xff << 8 * position);
			final int startComponent = componentMask & start;
			final int endComponent = componentMask & end;
			return ((int)(
					(startComponent) * (1 - factor) + (endComponent) * factor)) & componentMask;
		}
	}
}
