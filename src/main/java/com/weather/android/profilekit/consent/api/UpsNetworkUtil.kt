package com.weather.android.profilekit.consent.api

import retrofit2.HttpException
import retrofit2.Response

/**
 * Turns an unsuccessful UPS response into the error its callers pass on.
 */
object UpsNetworkUtil {

    fun consentException(res: Response<*>): Throwable = upsException(res)

    fun profileException(res: Response<*>): Throwable = upsException(res)

    /**
     * 401 and 403 mean the cookie no longer names a valid profile (logged out, session expired,
     * profile deleted): an IllegalStateException, like the other profile problems of
     * DefaultNetworkManager. Any other status is an HttpException carrying the response.
     */
    private fun upsException(res: Response<*>): Throwable = when (res.code()) {
        401, 403 -> IllegalStateException("UPS indicated the profile is invalid (HTTP ${res.code()}). Check the cookie to see if the profile is logged out, session expired, or deleted.")
        else -> HttpException(res)
    }
}
