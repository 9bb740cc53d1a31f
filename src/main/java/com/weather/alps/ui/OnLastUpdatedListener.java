package com.weather.alps.ui;

/**
 * Told the "last updated" text of the weather data shown.
 */
public interface OnLastUpdatedListener {
    void onLastUpdated(String lastUpdated);
}
