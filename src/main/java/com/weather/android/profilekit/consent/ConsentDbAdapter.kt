/*
 * Room row for one consent purpose, built from a Consent plus an endpoint id and turned back into
 * one; the Consent constructors always start both sync flags false.
 */
package com.weather.android.profilekit.consent

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.support.annotation.NonNull
import com.weather.privacy.Consent
import java.util.Date

@Entity(tableName = "consent_table")
data class ConsentDbAdapter(
        @PrimaryKey
        @NonNull
        val purpose_id: String,
        val date_time: Long,
        val authorized: Boolean,
        val system_set: Boolean,
        val synced_to_ups: Boolean,
        val pushed_to_change_queue: Boolean,
        val uuid: String?,
        val endpoint_id: String?
) {
    /**
     * uuid starts null; ConsentDao.updateUuid can set it later by purpose id.
     */
    constructor(consent: Consent, endpointId: String): this(
            consent.purposeId,
            consent.date.time,
            consent.authorized,
            consent.systemSet,
            false,
            false,
            null,
            endpointId
    )

    constructor(consent: Consent, uuid: String?, endpointId: String): this(
            consent.purposeId,
            consent.date.time,
            consent.authorized,
            consent.systemSet,
            false,
            false,
            uuid,
            endpointId
    )

    /**
     * Drops the sync flags, uuid and endpoint_id; date_time holds epoch milliseconds from
     * Date.time, so the same Date is rebuilt.
     */
    fun toConsent(): Consent {
        return Consent(purpose_id, authorized, system_set, Date(date_time))
    }
}
