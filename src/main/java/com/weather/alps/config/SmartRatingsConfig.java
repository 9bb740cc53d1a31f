package com.weather.alps.config;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The smart ratings part of the app config ({@code smartRatings}), kept as given.
 */
public final class SmartRatingsConfig {
    private final JSONObject json;

    public SmartRatingsConfig(@NonNull final JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "SmartRatingsConfig" + json;
    }
}
