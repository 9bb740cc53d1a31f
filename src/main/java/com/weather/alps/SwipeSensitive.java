package com.weather.alps;

/**
 * Called when a swipe brings the implementer into view.
 */
public interface SwipeSensitive {
    void onSwipedTo();
}
