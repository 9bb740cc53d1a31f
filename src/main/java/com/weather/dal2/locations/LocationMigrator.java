package com.weather.dal2.locations;

import com.weather.dal2.dalite.DaliteWrapper;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Brings the stored locations to the current schema (version 5).
 */
public final class LocationMigrator {

    private static final int CURRENT_VERSION = 5;

    private LocationMigrator() {
    }

    /**
     * This build stores locations only in the version 5 form, so there is nothing older to convert:
     * the store is stamped with version 5. The wrapper is for looking places up, which no conversion
     * needs.
     */
    public static void migrateFromV4ToV5(final DaliteWrapper daliteWrapper) {
        final int version = LocationPrefs.getInstance().getInt(LocationPrefs.Keys.SCHEMA_VERSION, 4);
        if (version < CURRENT_VERSION) {
            LogUtils.d("LocationMigrator", LoggingMetaTags.TWC_DAL, "migrateFromV4ToV5: stamping version %s", CURRENT_VERSION);
            LocationPrefs.getInstance().edit().putInt(LocationPrefs.Keys.SCHEMA_VERSION, CURRENT_VERSION).apply();
        }
    }
}
