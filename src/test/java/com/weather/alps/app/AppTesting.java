package com.weather.alps.app;

import com.weather.alps.locations.LocationManager;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.lbs.LbsJobIntentServiceController;

/**
 * What the tests of a started app share.
 */
public final class AppTesting {
    private AppTesting() {
    }

    /**
     * Drops what the process's end drops: the app start's subscribers on the app-wide bus.
     */
    public static void endProcess() {
        DataAccessLayer.BUS.unregister(LocationManager.getInstance());
        DataAccessLayer.BUS.unregister(LbsJobIntentServiceController.getInstance());
        DataAccessLayer.BUS.unregister(FlagshipApplication.getInstance().getWeatherDataManager());
    }
}
