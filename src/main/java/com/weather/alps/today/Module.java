package com.weather.alps.today;

import com.google.common.base.Preconditions;
import com.weather.util.log.LogUtil;

/**
 * Base class for a Today Screen module
 */
public abstract class Module<ModuleDataT> {

    protected final String TAG = LogUtil.getTag(this.getClass());
    /**
     * Guards data so reads and writes from different threads see the latest value.
     */
    private final Object dataLock = new Object();
    private final Class<ModuleDataT> moduleDataClass;
    /**
     * Null until setModuleData is called.
     */
    private ModuleDataT data;

    protected Module(Class<ModuleDataT> moduleDataClass) {
        this.moduleDataClass = Preconditions.checkNotNull(moduleDataClass);
    }

    /**
     * @param dataClass class of relevant weather data set
     * @return true if module supports this data class
     */
    public boolean isFor(Class<?> dataClass) {
        // True for moduleDataClass itself or any subtype of it, never for a supertype.
        return this.moduleDataClass.isAssignableFrom(dataClass);
    }

    /**
     * @return weather data that is used to populate the module
     */
    public ModuleDataT getModuleData() {
        synchronized (this.dataLock) {
            return this.data;
        }
    }

    /**
     * Set the weather data that is used to populate the module.
     * @param newData weather data
     */
    public void setModuleData(ModuleDataT newData) {
        synchronized (this.dataLock) {
            this.data = newData;
        }
    }
}
