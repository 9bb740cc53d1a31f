package com.weather.privacy

/**
 * Supplies the app's purpose ids for the two device settings the kit tracks.
 */
interface PurposeIdProvider {
    val adsPurposeId: String
    val locationPurposeId: String
}
