/*
 * Wraps the API's purpose list and converts every entry to a Purpose using one base URL.
 */
package com.weather.privacy.data.api

import com.weather.privacy.Purpose

data class PurposeListApiAdapter(private var purposes: List<PurposeApiAdapter>) {

    fun toPurposeList(apiBaseUrl: String): List<Purpose> = purposes.map { it.toPurpose(apiBaseUrl) }
}
