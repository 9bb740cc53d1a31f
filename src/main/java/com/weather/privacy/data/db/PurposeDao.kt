/*
 * Room access to stored purposes and to each purpose's onboarding flag.
 */
package com.weather.privacy.data.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.reactivex.Maybe

@Dao
internal interface PurposeDao {
    @Query("SELECT * FROM purposes WHERE id = :id")
    fun fetch(id: String): Maybe<PurposeDbAdapter>

    /**
     * REPLACE overwrites any row with the same id, which is why updateCurrent reads the flag
     * before saving.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(purposes: List<PurposeDbAdapter>)

    /**
     * Returns 1 only when the flag is 1, so both 0 and NULL give 0.
     */
    @Query("SELECT CASE WHEN onboardingComplete = 1 THEN 1 ELSE 0 END FROM purposes WHERE id = :id")
    fun isOnboardingComplete(id: String): Int

    @Query("UPDATE purposes SET onboardingComplete = 1 WHERE id = :id")
    fun setOnboardingComplete(id: String)

    @Query("UPDATE purposes SET onboardingComplete = 0 WHERE id = :id")
    fun setOnboardingRequired(id: String)
}
