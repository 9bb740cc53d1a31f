package com.weather.alps.today;

import com.weather.dal2.locations.SavedLocation;

/**
 * Area map containing geographical features and radar information.
 */
public final class MapModule extends Module<SavedLocation> {

    /**
     * Carries a SavedLocation as its module data and adds nothing to Module.
     */
    public MapModule(Class<SavedLocation> moduleDataClass) {
        super(moduleDataClass);
    }

}
