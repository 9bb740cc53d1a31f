/*
 * Supplies the lambda migrators that MigrationManager groups by version; each one reads and writes
 * app-wide preferences and singletons instead of holding state of its own.
 */
package com.weather.alps.migration;

import com.weather.alps.settings.alerts.donotdisturb.SimpleDoNotDisturbModel;
import com.weather.dal2.locations.FixedLocations;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

public final class MigratorFactory {

	/**
	 * Create a migrator that enables significant weather alerts for all locations and turns on do not disturb.
	 */
	Migrator createMeshMigrator() {
		return () -> {
			LogUtils.d("MigratorFactory", LoggingMetaTags.TWC_MIGRATION, "mesh and alerts migration");
			TwcPrefs.enableAllSignificantWeatherForecastAlerts();
			// Runs after the preference change, so the alerts just enabled are the set applied to
			// every fixed location.
			FixedLocations.getInstance().enableAlertsForAllLocations(TwcPrefs.getEnabledAlerts());
			new SimpleDoNotDisturbModel().setEnabled(true);
		};
	}

	Migrator createHybridMigrator() {
		return () -> {
			LogUtils.d("MigratorFactory", LoggingMetaTags.TWC_MIGRATION, "hybrid units migration");
			// Only a hybrid unit setting is switched to metric; any other unit type is left as it
			// is.
			if (DataUnits.getCurrentUnitType()==UnitType.HYBRID) {
				DataUnits.setCurrentUnitType(UnitType.METRIC);
			}
		};
	}
}
