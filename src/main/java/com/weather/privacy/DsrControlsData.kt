/*
 * Holds the user, app, version and optional ad identifiers sent as JSON to the DSR portal.
 */
package com.weather.privacy

data class DsrControlsData(
        private var userId: String,
        private var appId: String,
        private var version: String,
        private var adId: String?)
