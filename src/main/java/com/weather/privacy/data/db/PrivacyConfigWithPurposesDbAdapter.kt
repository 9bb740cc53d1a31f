/*
 * Joins a privacy_configs row with the purposes Room attaches through privacy_config_id, and
 * rebuilds the domain PrivacyConfig from them.
 */
package com.weather.privacy.data.db

import android.arch.persistence.room.Embedded
import android.arch.persistence.room.Relation
import com.weather.privacy.PrivacyConfig
import com.weather.privacy.PrivacyPolicy
import java.util.Date

internal class PrivacyConfigWithPurposesDbAdapter(
    @Embedded
    private var privacyConfig: PrivacyConfigDbAdapter
) {

    /**
     * Room assigns this after construction, so it is empty until then.
     */
    @Relation(parentColumn = "id", entityColumn = "privacy_config_id")
    var purposes: List<PurposeDbAdapter> = emptyList()

    /**
     * Reverses the PrivacyConfigDbAdapter mapping: the policy text goes back through valueOf,
     * which throws on an unknown name, and date_time becomes a Date.
     */
    fun toPrivacyConfig(): PrivacyConfig = PrivacyConfig(appId = privacyConfig.app_id,
        setId = privacyConfig.set_id,
        country = privacyConfig.country,
        repromptDays = privacyConfig.reprompt_days,
        policy = PrivacyPolicy.valueOf(privacyConfig.policy),
        purposes = purposes.map { it.toPurpose() },
        date = Date(privacyConfig.date_time),
        localeString = privacyConfig.locale_string)

    /**
     * Written by hand because purposes is declared outside the constructor, so both the row and
     * its purpose list take part in equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PrivacyConfigWithPurposesDbAdapter

        if (privacyConfig != other.privacyConfig) return false
        if (purposes != other.purposes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = privacyConfig.hashCode()
        result = 31 * result + purposes.hashCode()
        return result
    }

    override fun toString(): String =
        "PrivacyConfigWithPurposesEntity(privacyConfig=$privacyConfig, purposes=$purposes)"
}
