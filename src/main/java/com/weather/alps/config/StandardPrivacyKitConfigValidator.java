package com.weather.alps.config;

import android.support.annotation.NonNull;

import com.weather.privacy.PrivacyKitConfig;

import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * The config's own ranges: cache ages in days, at least a day and the minimum not above the
 * maximum, and a reprompt of at least a day.
 */
final class StandardPrivacyKitConfigValidator implements PrivacyKitConfigValidator {

    @Override
    public void validate(@NonNull final PrivacyKitConfig config) {
        checkArgument(config.getCacheAgeUnits() == TimeUnit.DAYS, "cache ages must be in days: %s", config);
        checkArgument(config.getMinCacheAge() >= 1 && config.getMinCacheAge() <= config.getMaxCacheAge(),
                "cache ages out of range: %s", config);
        checkArgument(config.getRepromptDays() >= 1, "repromptDays out of range: %s", config);
    }
}
