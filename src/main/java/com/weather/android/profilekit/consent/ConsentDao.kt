/*
 * Room access to consent_table, one row per purpose id, with sync state kept in two flags:
 * synced_to_ups per purpose, pushed_to_change_queue for the whole table.
 */
package com.weather.android.profilekit.consent

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import io.reactivex.Maybe

@Dao
interface ConsentDao {
    /**
     * Yields 1 if any row has the flag, else 0, so an empty table reads as not pushed.
     */
    @Query("SELECT CASE WHEN EXISTS (SELECT * FROM consent_table WHERE pushed_to_change_queue = 1) THEN 1 ELSE 0 END")
    fun isMarkedPushedToChangeQueue(): Maybe<Int>

    /**
     * An existing purpose_id row is overwritten whole, flags and uuid included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(consentDbAdapter: ConsentDbAdapter)

    @Query("SELECT * FROM consent_table WHERE purpose_id = :purposeId")
    fun fetch(purposeId: String): Maybe<ConsentDbAdapter>

    @Query("SELECT * FROM consent_table")
    fun fetch(): Maybe<List<ConsentDbAdapter>>

    @Query("UPDATE consent_table SET synced_to_ups = 1 WHERE purpose_id = :purposeId")
    fun markSyncedToUps(purposeId: String)

    @Query("UPDATE consent_table SET pushed_to_change_queue = 1")
    fun markPushedToChangeQueue()

    @Query("UPDATE consent_table SET uuid = :uuid WHERE purpose_id = :purposeId")
    fun updateUuid(purposeId: String, uuid: String)

    @Query("DELETE from consent_table")
    fun deleteAll()
}
