/*
 * Room database at schema version 10 over the config and purpose tables, exposing one DAO for
 * each.
 */
package com.weather.privacy.data.db

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration

@Database(entities = [PrivacyConfigDbAdapter::class, PurposeDbAdapter::class], version = 10)
internal abstract class PrivacyKitDb : RoomDatabase() {

    abstract fun privacyConfigDao(): PrivacyConfigDao
    abstract fun purposeDao(): PurposeDao

    companion object {
        /**
         * Moves a version 9 database to version 10 by adding locale_string; existing rows get
         * NULL, which fits the nullable field.
         */
        internal val MIGRATION_9_TO_10 = object: Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE privacy_configs ADD COLUMN locale_string TEXT;")
            }
        }
    }
}
