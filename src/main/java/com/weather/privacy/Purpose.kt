/*
 * One consent purpose, with its display text and description page link.
 */
package com.weather.privacy

data class Purpose(
    val id: String,
    val title: String,
    val shortDescription: String,
    val longDescriptionWebPageUrl: String
)
