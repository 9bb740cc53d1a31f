package com.weather.util.android.bundle;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Makes {@link ReadonlyBundle}s.
 */
public final class BundleFactory {
    private BundleFactory() {
    }

    /** @return a read-only copy of bundle; empty for null */
    public static ReadonlyBundle create(@Nullable Bundle bundle) {
        return new ReadonlyBundle(bundle == null ? new Bundle() : new Bundle(bundle));
    }
}
