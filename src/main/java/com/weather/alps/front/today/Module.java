/*
 * Pairs a data class with the latest value of that type. isFor tells whether a given type fits
 * this module. The value is read and written under a private lock so threads see a consistent
 * reference, and null clears it.
 */
package com.weather.alps.front.today;

import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.weather.util.log.LogUtils;

/**
 * Used to produce and fill in modules. Define the data contract between model tasks and taskViews.
 *
 */
public abstract class Module<ModuleDataT> {
    /**
     * Each subclass gets its own log tag from its runtime class.
     */
    protected final String TAG = LogUtils.getTag(this.getClass());
    private final Object dataLock = new Object();
    private final Class<ModuleDataT> moduleDataClass;
    @Nullable
    private ModuleDataT data;

    protected Module (final Class<ModuleDataT> moduleDataClass) {
        this.moduleDataClass = Preconditions.checkNotNull(moduleDataClass);
    }

    /**
     * True for moduleDataClass itself or any subtype of it, false for a supertype. Example: a
     * module for SavedLocation accepts SavedLocation but not Object.
     */
    public boolean isFor(final Class<?> dataType) {
        return this.moduleDataClass.isAssignableFrom(dataType);
    }

    @Nullable
    public ModuleDataT getModuleData() {
        synchronized (dataLock) {
            return this.data;
        }
    }

    public void setModuleData(@Nullable final ModuleDataT data) {
        synchronized (dataLock) {
            this.data = data;
        }
    }
}
