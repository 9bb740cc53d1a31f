package com.weather.alps.front.today;

import com.weather.dal2.locations.SavedLocation;

/**
 * Used to associate specific module meta data with a task that knows how to create and fill in a view based on that meta data
 *
 */
public final class MapModule extends Module<SavedLocation> {
    /**
     * Holds SavedLocation data; isFor accepts that class and any subclass of it.
     */
    public MapModule(final Class<SavedLocation> moduleDataClass) {
        super(moduleDataClass);
    }
}
