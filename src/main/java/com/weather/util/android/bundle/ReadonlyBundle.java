/*
 * Wraps a Bundle and exposes only getters, so a holder can read keys but cannot add or remove
 * them.
 */
package com.weather.util.android.bundle;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * A Bundle that can only be read.
 */
public final class ReadonlyBundle {
    private final Bundle bundle;

    /**
     * BundleFactory passes a fresh Bundle here, so the caller's own Bundle is not the one wrapped.
     */
    ReadonlyBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean containsKey(String key) {
        return bundle.containsKey(key);
    }

    @Nullable
    public String getString(String key) {
        // Null when the key is missing or its value is not a String.
        return bundle.getString(key);
    }

    /**
     * Returns defaultValue when the key is missing or holds another type.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return bundle.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return bundle.getInt(key, defaultValue);
    }

    @Override
    public String toString() {
        return "ReadonlyBundle" + bundle;
    }
}
