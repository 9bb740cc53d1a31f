/*
 * Room entity for one privacy_configs row; the secondary constructor builds a new current row from
 * a PrivacyConfig.
 */
package com.weather.privacy.data.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.weather.privacy.PrivacyConfig

@Entity(tableName = "privacy_configs")
internal data class PrivacyConfigDbAdapter(
    @PrimaryKey(autoGenerate = true)
    val id: Long?,
    @ColumnInfo(name = "app_id")
    val app_id: String,
    @ColumnInfo(name = "set_id")
    val set_id: String,
    @ColumnInfo(name = "is_current")
    val is_current: Int,
    @ColumnInfo(name = "country")
    val country: String,
    @ColumnInfo(name = "policy")
    val policy: String,
    @ColumnInfo(name = "reprompt_days")
    val reprompt_days: Int,
    @ColumnInfo(name = "date_time")
    val date_time: Long,
    @ColumnInfo(name = "locale_string")
    val locale_string: String?
) {

    /**
     * Only 0 and 1 are accepted, the two values the DAO queries filter on; for example, 2 throws
     * IllegalArgumentException.
     */
    init {
        require(is_current == 0 || is_current == 1) { "is_current must be zero or one" }
    }

    /**
     * A null id lets Room generate the key. The row starts as current, the policy is stored as its
     * toString text for valueOf to read back, and the date is stored as epoch milliseconds.
     */
    constructor(privacyConfig: PrivacyConfig) : this(null,
        privacyConfig.appId,
        privacyConfig.setId,
        1,
        privacyConfig.country,
        privacyConfig.policy.toString(),
        privacyConfig.repromptDays,
        privacyConfig.date.time,
        privacyConfig.localeString)
}
