/*
 * Opens the Room database and derives the two DAOs and the cache clearer from it. The built
 * PrivacyKitDb is passed into both DAO providers. The PrivacyConfigDao they return feeds
 * providePrivacyConfigCacheClearer.
 */
package com.weather.privacy.di

import android.arch.persistence.room.Room
import android.content.Context

import com.weather.privacy.data.DefaultPrivacyConfigCacheClearer
import com.weather.privacy.data.PrivacyConfigCacheClearer
import com.weather.privacy.data.db.PrivacyConfigDao
import com.weather.privacy.data.db.PrivacyKitDb
import com.weather.privacy.data.db.PurposeDao

internal class PrivacyConfigDaoModule(private val context: Context) {

    /**
     * Each call builds a new database instance, so callers should share one result rather than
     * call this repeatedly.
     */
    internal fun providePrivacyKitDb(): PrivacyKitDb =
            Room.databaseBuilder(
                    context,
                    PrivacyKitDb::class.java,
                    "privacy-config-db"
                         )
                    .addMigrations(PrivacyKitDb.MIGRATION_9_TO_10)
                    .build()

    fun providePrivacyConfigDao(privacyKitDb: PrivacyKitDb): PrivacyConfigDao = privacyKitDb.privacyConfigDao()

    fun providePurposeDao(privacyKitDb: PrivacyKitDb): PurposeDao = privacyKitDb.purposeDao()

    fun providePrivacyConfigCacheClearer(privacyConfigDao: PrivacyConfigDao): PrivacyConfigCacheClearer =
            DefaultPrivacyConfigCacheClearer(privacyConfigDao)
}
