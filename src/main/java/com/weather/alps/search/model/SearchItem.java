/*
 * Contract for one search entry: display name, follow-me name and coordinates.
 */
package com.weather.alps.search.model;

import android.support.annotation.NonNull;

public interface SearchItem {
    @NonNull
    String getName();

    @NonNull
    String getFollowMeName();

    double getLatitude();

    double getLongitude();
}
