package com.weather.privacy.data.api

/**
 * The privacy config API answered with something the kit can't use.
 */
class InvalidApiResponseException(message: String) : Exception(message)
