/*
 * Room database holding consent_table at schema version 8, with its DAO; no schema file is
 * exported.
 */
package com.weather.android.profilekit.consent

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [ConsentDbAdapter::class], version = 8, exportSchema = false)
abstract class ConsentDatabase: RoomDatabase() {
    abstract fun consentDao(): ConsentDao
}
