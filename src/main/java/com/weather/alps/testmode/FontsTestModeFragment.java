/*
 * Inflates the test-mode fonts layout and fills its list with one new TextView for each pair of
 * family and style. Each of the six families appears twice, plain and then bold, in the order the
 * array lists them.
 */
package com.weather.alps.testmode;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.alps.R;

/**
 * Test-mode screen that shows a sample line in each system font family, plain and bold, as this
 * device draws them.
 */
@SuppressLint("SetTextI18n") public final class FontsTestModeFragment extends Fragment {
	/**
	 * These names go to Typeface.create; on a device that lacks a family, it falls back to the
	 * default font.
	 */
	private static final String[] FAMILIES = {"sans-serif", "sans-serif-light", "sans-serif-medium", "sans-serif-condensed", "serif", "monospace"};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.test_mode_fonts, container, false);
		final LinearLayout list = rootView.findViewById(R.id.fonts_list);
		for (final String family : FAMILIES) {
			for (final int style : new int[]{Typeface.NORMAL, Typeface.BOLD}) {
				final TextView sample = new TextView(inflater.getContext());
				sample.setTypeface(Typeface.create(family, style));
				// Each label starts with the family and, for bold, " bold", e.g. "serif bold: 72°F
				// 22°C Thunderstorms 0123456789".
				sample.setText(family + (style == Typeface.BOLD ? " bold" : "") + ": 72°F 22°C Thunderstorms 0123456789");
				list.addView(sample);
			}
		}
		return rootView;
	}
}
