package com.weather.android.profilekit.consent.queue.adapter

/**
 * User part of the profileChangeQueue message
 */
data class UserQueueAdapter(
    private val id: String,
    private val lastModified: Long?,
    private val geoIPCountryCode: String
)
