package com.weather.alps.lifecycle;

/**
 * Work an activity hands its lifecycle to (see TWCBaseActivity.getLifecycleDelegate).
 */
public interface LifecycleDelegate {
    void onStart();

    void onStop();

    void onDestroy();
}
