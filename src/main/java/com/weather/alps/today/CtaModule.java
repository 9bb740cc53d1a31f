package com.weather.alps.today;

import com.weather.dal2.locations.SavedLocation;

/**
 * Allow the user to retrieve more information about the location from the mobile web page.
 */
public final class CtaModule extends Module<SavedLocation> {

    /**
     * Carries a SavedLocation as its module data and adds nothing to Module.
     */
    public CtaModule(Class<SavedLocation> moduleDataClass) {
        super(moduleDataClass);
    }
}
