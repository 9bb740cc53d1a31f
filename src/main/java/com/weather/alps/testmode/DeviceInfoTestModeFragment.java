/*
 * Shows a test screen listing six build identifiers of the running device: onCreateView inflates
 * the layout, then updateDeviceInfo writes one labelled Build field into each of its text views.
 */
package com.weather.alps.testmode;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

@SuppressLint("SetTextI18n") public final class DeviceInfoTestModeFragment extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Without an attached activity no view is created, so the fragment shows nothing.
		if (getActivity()==null) {
			return null;
		}
		View rootView = inflater.inflate(2131427393, container, false);
		updateDeviceInfo(rootView);
		return rootView;
	}


	/**
	 * Each text is a label followed by the raw Build value, such as "Model: " plus Build.MODEL,
	 * and is read once when the view is created.
	 */
	private void updateDeviceInfo(final View rootView) {
		((TextView)rootView.findViewById(2131296367)).setText("Device: " + Build.DEVICE);
		((TextView)rootView.findViewById(2131296560)).setText("Product: " + Build.PRODUCT);
		((TextView)rootView.findViewById(2131296508)).setText("Model: " + Build.MODEL);
		((TextView)rootView.findViewById(2131296484)).setText("Manufacturer: " + Build.MANUFACTURER);
		((TextView)rootView.findViewById(2131296319)).setText("Brand: " + Build.BRAND);
		((TextView)rootView.findViewById(2131296373)).setText("Display: " + Build.DISPLAY);
	}
}
