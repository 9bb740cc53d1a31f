package com.weather.android.profilekit.ups.utils.net

/**
 * No network, so no UPS call can be made.
 */
class NetworkUnavailableException(message: String) : Exception(message)
