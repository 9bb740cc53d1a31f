package com.weather.util.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment transactions shared by the screens.
 */
public final class FragmentHelper {
    private FragmentHelper() {
    }

    /**
     * Shows fragment in place of the visible fragment, in the same container, on the back stack, so Back
     * returns to the one it replaces. With no visible fragment it goes into the activity's content.
     */
    public static void switchToNewCompatFragment(FragmentManager fragmentManager, Fragment fragment) {
        int containerId = android.R.id.content;
        for (Fragment shown : fragmentManager.getFragments()) {
            if (shown.isVisible() && shown.getId() != 0) {
                containerId = shown.getId();
            }
        }
        fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commit();
    }
}
