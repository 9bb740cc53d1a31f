/*
 * Holds one purpose as the API returns it and converts it into the domain Purpose.
 */
package com.weather.privacy.data.api

import com.weather.privacy.Purpose

data class PurposeApiAdapter(private var id: String,
                             private var purposeId: String,
                             private var locale: String,
                             private var title: String,
                             private var description: String) {

    /**
     * The long-description URL is plain concatenation, so apiBaseUrl needs its trailing slash:
     * base B, locale en and id 7 give Bpurpose/en/7/longDescription. The record id, not purposeId,
     * goes in the path.
     */
    fun toPurpose(apiBaseUrl: String): Purpose = Purpose(id = purposeId,
            title = title,
            shortDescription = description,
            longDescriptionWebPageUrl = apiBaseUrl + "purpose/$locale/$id/longDescription")
}
