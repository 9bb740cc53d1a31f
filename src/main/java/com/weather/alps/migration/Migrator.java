package com.weather.alps.migration;

/**
 * An exception thrown here stops MigrationManager from running the remaining migrators.
 */
interface Migrator {
	/**
	 * Perform any necessary migrations between versions for any affected objects.
	 */
	void migrate();
}
