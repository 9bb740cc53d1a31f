package com.weather.alps.onboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weather.alps.R;
import com.weather.util.device.LocaleUtils;
import com.weather.util.log.LogUtils;

import static com.weather.util.log.LoggingMetaTags.TWC_ONBOARDING;

/**
 * A fragment showing a single onboarding section.
 */
public final class OnBoardFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The section number is kept in the arguments so the fragment still knows its page when the
     * system recreates it.
     */
    public static OnBoardFragment newInstance(final int sectionNumber) {
        final OnBoardFragment fragment = new OnBoardFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Lookup the section layout name based on the "section_number".
        int layoutId = R.layout.fragment_onboard_default;
        final Activity activity = getActivity();
        if (activity != null) {
            final Bundle args = getArguments();
            if (args != null) {
                // This yields 0 if the key is missing, which selects the first section's layout.
                int sectionNumber = args.getInt(ARG_SECTION_NUMBER);
                // Positions are zero-based, so the first page looks for
                // fragment_onboard_section_0.
                String layoutName = "fragment_onboard_section_" + sectionNumber;
                LogUtils.d("OnBoardFragment", TWC_ONBOARDING, "onCreateView: section=%s, name=%s", sectionNumber, layoutName);
                // Returns 0 when no such layout exists, which keeps fragment_onboard_default.
                int id = activity.getResources().getIdentifier(layoutName, "layout", activity.getPackageName());
                // Only hit the default if the resource is not found.
                if (id != 0) {
                    layoutId = id;
                }
            }
        }

        final View rootView = inflater.inflate(layoutId, container, false);
        // Rotating 180 degrees about the Y axis flips the whole view horizontally.
        if (LocaleUtils.isRtl()) {
            // mirror the view if the locale is RTL
            rootView.setRotationY(180);
        }
        return rootView;
    }
}
