/*
 * Builds a test screen that lays out every weather icon code at five sizes and lets the tester
 * cycle the scroll view's background through a fixed set of vertical gradients. onCreateView first
 * loads the shared band positions and builds one WeatherGradient per color-array resource. It then
 * shows the first gradient, and each click on the scroll view's child applies the next one and
 * names it in a Snackbar. onActivityCreated fills the grid with icon rows once an activity is
 * attached.
 */
package com.weather.alps.testmode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weather.alps.facade.WxIcons;
import com.weather.privacy.R;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.ui.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class IconsTestModeFragment extends Fragment {
	private View view;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(2131427395, container, false);

		//update gradient on each click
		ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollView);
		// Positions are stored as whole percentages and scaled to the 0 to 1 range LinearGradient
		// expects, so 25 becomes 0.25. This must run before the gradients are built, because each
		// one keeps a reference to this array.
		int[] posArray = getResources().getIntArray(2130903040);
		bandPositions = new float[posArray.length];
		for (int i = 0; i < posArray.length; i++) {
			bandPositions[i] = (float)(posArray[i] / 100.0);
		}
		for (int weatherGradientResource : weatherGradientResources) {
			weatherGradients.add(getWeatherGradient(weatherGradientResource));
		}

		// Clicks step through the list via nextGradient, and the direct call below shows the first
		// gradient before any click.
		scrollView.getChildAt(0).setOnClickListener(v -> setBackgroundDrawable(scrollView));
		setBackgroundDrawable(scrollView);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			GridLayout grid = (GridLayout) view.findViewById(2131296407);
			// Each call appends the whole table again, so the grid receives three copies of every
			// icon row.
			addTheIcons(activity, grid);
			addTheIcons(activity, grid);
			addTheIcons(activity, grid);
		}
	}

	/**
	 * Adds seven cells for each code from 0 up to but not including WxIcons.MAX_CODE: the number,
	 * the drawable name from its last underscore on, and the icon at 96, 48, 36, 24 and 20 dp.
	 */
	private void addTheIcons(Context context, GridLayout grid) {
			for (int id = 0; id < WxIcons.MAX_CODE; id++) {
				TextView code = new TextView(context);
				code.setText(String.valueOf(id));
				grid.addView(code);

				int drawableId = WxIcons.getDrawableId(id);
				TextView name = new TextView(context);
				String fullName = context.getResources().getResourceName(drawableId);
				// The substring keeps the underscore, so a name ending in "wx_rain" shows as
				// "_rain". A name with no underscore would make lastIndexOf return -1 and
				// substring throw.
				name.setText(fullName.substring(fullName.lastIndexOf('_')));
				grid.addView(name);

				addIcon(context, grid, drawableId, 96);
				addIcon(context, grid, drawableId, 48);
				addIcon(context, grid, drawableId, 36);
				addIcon(context, grid, drawableId, 24);
				addIcon(context, grid, drawableId, 20);
			}
	}

	private void addIcon(Context context, GridLayout grid, int drawableId, int size) {
		ImageView iconView = new AppCompatImageView(context);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		// The size is given in dp and converted to pixels, so icons keep the same physical size
		// across screen densities.
		params.width = UIUtils.convertDpToIntPixel(context,size);
		params.height = UIUtils.convertDpToIntPixel(context, size);

		iconView.setLayoutParams(params);
		iconView.setImageResource(drawableId);
		grid.addView(iconView);
	}

	/**
	 * Pairs a resource entry name with its color array and the shared band positions; toString
	 * supplies the text for the debug log.
	 */
	private static final class WeatherGradient {

		final String name;
		final int[] colors;
		final float[] positions;

		WeatherGradient(final String name, final int[] colors, final float[] positions) {
			this.name = name;
			this.colors = colors;
			this.positions = positions;
		}

		@Override public String toString() {
			return "WeatherGradient{" +
				"name='" + name + '\'' +
				", colors=" + Arrays.toString(colors) +
				", positions=" + Arrays.toString(positions) +
				'}';
		}
	}
	private final List<WeatherGradient> weatherGradients = new ArrayList<>();

	private WeatherGradient getWeatherGradient(final int resource) {
		Resources resources = getResources();
		return new WeatherGradient(resources.getResourceEntryName(resource), resources.getIntArray(resource), bandPositions);
	}

	private float[] bandPositions;
	/**
	 * Index of the gradient that the next setBackgroundDrawable call applies.
	 */
	private int nextGradient;
	private final int[] weatherGradientResources = new int[] {
			2130903041,
			2130903042,
			2130903043,
			2130903044,
			2130903045,
			2130903046,
			2130903047,
			2130903048,
			2130903049,
			2130903050,
			2130903051,
			2130903052,
			2130903053,
			2130903054,
			2130903057,
			2130903058,
			2130903059,
			2130903060};

	private void setBackgroundDrawable(View backgroundView) {
		// The list must be non-empty here. With 18 gradients the index runs from 0 to 17 and wraps
		// back to 0 after the last one.
		setLinearGradientDrawable(backgroundView, weatherGradients.get(nextGradient));
		nextGradient++;
		if (nextGradient >= weatherGradients.size()) {
			nextGradient = 0;
		}
	}

	private void setLinearGradientDrawable(final View backgroundView, final WeatherGradient weatherGradient) {
		LogUtils.d("IconsTestModeFragment", LoggingMetaTags.TWC_UI, "setLinearGradientDrawable: view=%s, view.getHeight()=%s, weatherGradient=%s", backgroundView, backgroundView.getHeight(), weatherGradient);
		ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(final int width, final int height) {
				// The shader spans from the top of the drawable down to its current height, so it
				// is rebuilt on each resize. LinearGradient requires the colors and positions
				// arrays to be the same length.
				return new LinearGradient(0, 0, 0, height, weatherGradient.colors, weatherGradient.positions, Shader.TileMode.REPEAT);
			}
		};
		PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.setShape(new RectShape());
		paintDrawable.setShaderFactory(shaderFactory);
		backgroundView.setBackground(paintDrawable);
		showGradientName(backgroundView, weatherGradient);
	}

	private void showGradientName(final View backgroundView, final WeatherGradient weatherGradient) {
		// LENGTH_INDEFINITE keeps the name on screen until the Snackbar is dismissed or replaced
		// on the next click.
		Snackbar snackbar = Snackbar.make(backgroundView, weatherGradient.name, Snackbar.LENGTH_INDEFINITE);
		snackbar.getView().setBackgroundColor(getResources().getColor(2131099773));
		snackbar.show();
	}

}
