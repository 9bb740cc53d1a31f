/*
 * Test screen that shows heap figures for the process and offers two buttons. One throws an
 * unchecked exception from its click handler. The other allocates a 50 MB int array, keeps it in a
 * static list and then refreshes the figures.
 */
package com.weather.alps.testmode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.List;

public final class MemoryTestModeFragment extends Fragment {
	/**
	 * Because the list is static, arrays added to it stay reachable after this fragment is
	 * destroyed.
	 */
	private static final List<int[]> LEAK_LIST = Lists.newArrayList();
	private TextView memInfo;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (getActivity()==null) {
			return null;
		}
		View rootView = inflater.inflate(2131427396, container, false);

		// The exception is not caught here, so it escapes the click handler.
		rootView.findViewById(2131296693).setOnClickListener(v -> {throw new CrashedOnPurposeException();
		});

		memInfo = (TextView)rootView.findViewById(2131296263);
		updateMemInfo(memInfo);
		setupLeakTrigger(rootView.findViewById(2131296694));
		return rootView;
	}

	private void setupLeakTrigger(final View leaker) {
		leaker.setOnClickListener(v -> {
			LogUtils.w("MemoryTestModeFragment", LoggingMetaTags.TWC_GENERAL, "Leaked 50MB on purpose using leak button");
			// 1024*1024*50/4 is 13,107,200 ints, which at 4 bytes each is 52,428,800 bytes, or 50
			// MB.
			LEAK_LIST.add(new int[1024 * 1024 * 50 / 4]);
			updateMemInfo(memInfo);
		});
	}

	private void updateMemInfo(final TextView textView) {
		Runtime runtime = Runtime.getRuntime();
		final long mb = 1024 * 1024;
		// Used is total minus free heap, and Max is the limit the heap may grow to. With two
		// arrays held, Leaked is 2 × 52,428,800 / 1,048,576 = 100.
		final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / mb;
		final long freeMemInMB = runtime.freeMemory() / mb;
		final long totalMemInMB = runtime.totalMemory() / mb;
		final long maxHeapSizeInMB = runtime.maxMemory() / mb;
		// each leaked array holds 4-byte ints
		final long leakedMemInMB = LEAK_LIST.size() * (1024 * 1024 * 50 / 4) * 4 / mb;
		textView.setText("Heap usage [MB]:\n"
				+ " Used: " + usedMemInMB + "\n"
				+ " Free: " + freeMemInMB + "\n"
				+ " Total: " + totalMemInMB + "\n"
				+ " Max: " + maxHeapSizeInMB + "\n"
				+ " Leaked: " + leakedMemInMB);
	}

	private static final class CrashedOnPurposeException extends RuntimeException {}
}
