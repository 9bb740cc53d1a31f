/*
 * Carries a location purpose and an advertising purpose as two public final fields that the
 * constructor sets once. Either may be null, and toString prints a null one as "null".
 */
package com.weather.alps.privacy;

import android.support.annotation.Nullable;

import com.weather.privacy.Purpose;

/**
 * The location and advertising purposes that need onboarding; a null one needs none.
 */
public final class PurposeHolder {

    @Nullable
    public final Purpose locPurpose;
    @Nullable
    public final Purpose adPurpose;

    /**
     * Both arguments are stored as given, with no checks, so nulls are kept.
     */
    public PurposeHolder(@Nullable final Purpose locPurpose, @Nullable final Purpose adPurpose) {
        this.locPurpose = locPurpose;
        this.adPurpose = adPurpose;
    }

    @Override
    public String toString() {
        return "PurposeHolder{" +
                "locPurpose=" + locPurpose +
                ", adPurpose=" + adPurpose +
                '}';
    }
}
