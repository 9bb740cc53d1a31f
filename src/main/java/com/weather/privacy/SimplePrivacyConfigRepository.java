package com.weather.privacy;

import android.support.annotation.Nullable;

import io.reactivex.Single;

/**
 * A config repository with the app-specific parameters already locked in.
 */
public interface SimplePrivacyConfigRepository {

    Single<PrivacyConfig> getCurrentConfig();

    /**
     * @return the policy that replaces the config's own, or null for none
     */
    @Nullable
    PrivacyPolicy getOverridePolicy();
}
