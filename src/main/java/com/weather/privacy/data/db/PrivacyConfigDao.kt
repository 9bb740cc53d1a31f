/*
 * Stores privacy configs as current (is_current = 1) or prior (is_current = 0) rows. updateCurrent
 * rotates them in one transaction: it drops prior rows, demotes the current one, and inserts the
 * new config with its purposes, whose onboarding flags carry over.
 */
package com.weather.privacy.data.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction
import com.weather.privacy.PrivacyConfig
import io.reactivex.Maybe

@Dao
internal abstract class PrivacyConfigDao {

    @Transaction
    @Query("SELECT * FROM privacy_configs WHERE is_current = 1")
    abstract fun loadCurrent(): Maybe<PrivacyConfigWithPurposesDbAdapter>

    @Transaction
    @Query("SELECT * FROM privacy_configs WHERE is_current = 0")
    abstract fun loadPrior(): Maybe<PrivacyConfigWithPurposesDbAdapter>

    @Query("UPDATE privacy_configs SET is_current = 0 WHERE is_current = 1")
    abstract fun markCurrentAsPrior()

    @Insert
    abstract fun save(privacyConfig: PrivacyConfigDbAdapter): Long

    @Query("DELETE FROM privacy_configs WHERE is_current = 0")
    abstract fun deletePrior()

    @Transaction
    open fun updateCurrent(newCurrent: PrivacyConfig, purposeDao: PurposeDao) {
        // Prior rows must be deleted before the demotion, or the config that was just demoted
        // would be deleted as well.
        deletePrior()
        markCurrentAsPrior()

        // The generated row id becomes each purpose's privacy_config_id link.
        val savedCurrent = save(PrivacyConfigDbAdapter(newCurrent))
        purposeDao.save(newCurrent.purposes.map {
            // The flag is read from the stored row with the same id before the REPLACE insert
            // overwrites it; comparing with 1 turns the query's 0 or 1 into the Boolean column.
            val onboardingComplete =
                purposeDao.isOnboardingComplete(it.id) == 1

            PurposeDbAdapter(
                it.id,
                it.title,
                it.shortDescription,
                it.longDescriptionWebPageUrl,
                savedCurrent,
                onboardingComplete
            )
        })
    }

    /**
     * Removes current and prior rows alike.
     */
    @Query("DELETE FROM privacy_configs")
    abstract fun deleteAll()
}
