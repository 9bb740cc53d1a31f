/*
 * Room entity for one purposes row. Because the purpose id alone is the key, a purpose is stored
 * once across all configs, and the latest save links it to the newest config.
 */
package com.weather.privacy.data.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import com.weather.privacy.Purpose

@Entity(tableName = "purposes")
internal data class PurposeDbAdapter(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "title")
    val title: String,
    @ColumnInfo(name = "short_description")
    val short_description: String,
    @ColumnInfo(name = "long_description_web_page")
    val long_description_web_page: String,
    @ColumnInfo(name = "privacy_config_id")
    val privacy_config_id: Long,
    @ColumnInfo(name = "onboardingComplete")
    val onboardingComplete: Boolean?) {

    /**
     * Only the four text fields carry over; privacy_config_id and onboardingComplete are not
     * passed to Purpose.
     */
    fun toPurpose(): Purpose = Purpose(id = id,
            title = title,
            shortDescription = short_description,
            longDescriptionWebPageUrl = long_description_web_page)
}
