package com.weather.alps.config;

import android.support.annotation.NonNull;

import com.weather.privacy.PrivacyKitConfig;

import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Test mode's ranges: cache ages in seconds, 0 allowed (the cache turned off) and the minimum not
 * above the maximum, and a reprompt of at least a day.
 */
final class TestModePrivacyKitConfigValidator implements PrivacyKitConfigValidator {

    @Override
    public void validate(@NonNull final PrivacyKitConfig config) {
        checkArgument(config.getCacheAgeUnits() == TimeUnit.SECONDS, "cache ages must be in seconds: %s", config);
        checkArgument(config.getMinCacheAge() >= 0 && config.getMinCacheAge() <= config.getMaxCacheAge(),
                "cache ages out of range: %s", config);
        checkArgument(config.getRepromptDays() >= 1, "repromptDays out of range: %s", config);
    }
}
