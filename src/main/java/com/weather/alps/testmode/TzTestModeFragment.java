/*
 * Test screen that lists every time zone ID known to java.util.TimeZone, one per line, in a single
 * text view.
 */
package com.weather.alps.testmode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.TimeZone;

public final class TzTestModeFragment extends Fragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(2131427397, container, false);
		TextView textView = (TextView)rootView.findViewById(2131296710);
		String[] ids = TimeZone.getAvailableIDs();
		// The IDs appear in the order getAvailableIDs returns them, with no sorting.
		String dds = Joiner.on('\n').join(ids);
		textView.setText(dds);
		return rootView;
	}
}
