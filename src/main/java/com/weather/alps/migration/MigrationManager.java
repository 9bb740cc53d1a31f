/*
 * Picks a migration bucket from the previous and current version codes, then runs that bucket's
 * migrators in list order. The constructor builds one migrator of each kind from the factory and
 * maps each MigrationSpecifier to a list. PRE_1_4 runs the mesh migrator and then the hybrid one,
 * PRE_1_18 runs only the hybrid one, and NONE runs nothing.
 */
package com.weather.alps.migration;

import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the migrations needed when upgrading from older app versions.
 */
public final class MigrationManager {

	private final Map<MigrationSpecifier, Iterable<Migrator>> migrationMap;

	public MigrationManager(final MigratorFactory migratorFactory) {
		final Migrator meshMigrator = migratorFactory.createMeshMigrator();
		final Migrator hybridMigrator = migratorFactory.createHybridMigrator();
		migrationMap = new EnumMap<>(MigrationSpecifier.class);
		migrationMap.put(MigrationSpecifier.PRE_1_18, Collections.singletonList(hybridMigrator));
		migrationMap.put(MigrationSpecifier.PRE_1_4, Arrays.asList(meshMigrator, hybridMigrator));
		migrationMap.put(MigrationSpecifier.NONE, Collections.<Migrator>emptyList());
	}

	public void migrate(final int previousAppVersionCode, final int currentAppVersionCode) {
		final MigrationSpecifier migrationSpecifier = getMigrationSpecifier(previousAppVersionCode, currentAppVersionCode);
		for (final Migrator migrator : migrationMap.get(migrationSpecifier)) {
			migrator.migrate();
		}
	}

	MigrationSpecifier getMigrationSpecifier(final int previousAppVersionCode, final int currentAppVersionCode) {
		MigrationSpecifier migrationSpecifier = MigrationSpecifier.NONE;
		// A previous code of 0 counts as an upgrade from below every threshold; equal nonzero
		// codes stay NONE.
		if (previousAppVersionCode != currentAppVersionCode || previousAppVersionCode == 0) {
			for (final MigrationSpecifier migrationEntry : MigrationSpecifier.values()) {
				final int minVersionNumber = migrationEntry.getMinVersionNumber();
				// Keeps the smallest threshold above the previous code. Example: previous 0 picks
				// PRE_1_18, then PRE_1_4 because 104000000 is smaller. Previous 110000000 skips
				// PRE_1_4 and picks PRE_1_18, and previous 120000000 keeps NONE.
				if (previousAppVersionCode < minVersionNumber && minVersionNumber < migrationSpecifier.getMinVersionNumber()) {
					migrationSpecifier = migrationEntry;
				}
			}
		}
		LogUtils.i("MigrationManager", LoggingMetaTags.TWC_MIGRATION, "getMigrationSpecifier: fromVersion=%s, toVersion=%s, migrationSpecifier=%s",
				previousAppVersionCode, currentAppVersionCode, migrationSpecifier);
		return migrationSpecifier;
	}
}
