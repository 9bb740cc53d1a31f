package com.weather.alps.config;

import android.support.annotation.NonNull;

import com.weather.privacy.PrivacyKitConfig;

/**
 * Checks the values of a privacy kit config before the app uses it.
 */
public interface PrivacyKitConfigValidator {
    /**
     * @throws IllegalArgumentException when a value is out of its range
     */
    void validate(@NonNull PrivacyKitConfig config);
}
