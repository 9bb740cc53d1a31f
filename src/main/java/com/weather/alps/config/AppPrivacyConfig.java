/*
 * Bundles the privacy feature flag, the location and advertising purpose IDs and the
 * PrivacyKitConfig, and serves the IDs through PurposeIdProvider. AppConfig.getAppPrivacyConfig
 * builds it, choosing the validator and, in test mode, a seconds-based kit config.
 */
package com.weather.alps.config;

import android.support.annotation.NonNull;

import com.weather.privacy.PrivacyKitConfig;
import com.weather.privacy.PurposeIdProvider;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.weather.util.TwcPreconditions.checkNotBlank;

/**
 * Holds the privacy config values needed by this app.
 */
public final class AppPrivacyConfig implements PurposeIdProvider {
    private final boolean privacyFeatureEnabled;
    private final String locationPurposeId;
    private final String advertisingPurposeId;
    private final PrivacyKitConfig privacyKitConfig;

    /**
     * Purpose IDs pass checkNotBlank and the kit config checkNotNull before the validator runs.
     * The validator is called once, on the kit config, after all fields are set, and is not kept.
     */
    public AppPrivacyConfig(final boolean privacyEnabled, @NonNull final String locationPurposeId,
                            @NonNull final String advertisingPurposeId,
                            @NonNull final PrivacyKitConfig privacyKitConfig,
                            @NonNull final PrivacyKitConfigValidator validator) {
        privacyFeatureEnabled = privacyEnabled;
        this.locationPurposeId = checkNotBlank(locationPurposeId);
        this.advertisingPurposeId = checkNotBlank(advertisingPurposeId);
        this.privacyKitConfig = checkNotNull(privacyKitConfig);
        validator.validate(privacyKitConfig);
    }

    public boolean isPrivacyFeatureEnabled() {
        return privacyFeatureEnabled;
    }

    @Override
    @NonNull
    public String getLocationPurposeId() {
        return locationPurposeId;
    }

    @NonNull
    public String getAdvertisingPurposeId() {
        return advertisingPurposeId;
    }

    /**
     * Returns the same value as getAdvertisingPurposeId, under the name the overridden interface
     * method uses.
     */
    @Override
    @NonNull
    public String getAdsPurposeId() {
        return advertisingPurposeId;
    }

    @NonNull
    public PrivacyKitConfig getPrivacyKitConfig() {
        return privacyKitConfig;
    }

    @Override
    public String toString() {
        return "AppPrivacyConfig{" +
                "privacyFeatureEnabled=" + privacyFeatureEnabled +
                ", locationPurposeId='" + locationPurposeId + '\'' +
                ", advertisingPurposeId='" + advertisingPurposeId + '\'' +
                ", privacyKitConfig=" + privacyKitConfig +
                '}';
    }

}
