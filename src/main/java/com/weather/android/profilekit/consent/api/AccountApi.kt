/*
 * Declares the UPS profile and consent endpoints for Retrofit; every call sends the profile cookie
 * as its Cookie header and returns a Single of the whole Response, so callers can check the status
 * code.
 */
package com.weather.android.profilekit.consent.api

import com.weather.alps.ups.dsx.UpsProfile
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Retrofit interface for the UPS profile and consent calls
 */
interface AccountApi {

    /**
     * The reply body is left unparsed.
     */
    @POST("p/consent")
    fun createConsent(@Header("Cookie") cookie: String, @Body consentAdapter: ConsentApiAdapter): Single<Response<ResponseBody>>

    /**
     * Void means only the status is useful.
     */
    @PUT("p/consent/{uuid}")
    fun updateConsent(@Header("Cookie") cookie: String, @Body consentAdapter: ConsentApiAdapter, @Path("uuid") uuid: String): Single<Response<Void>>

    /**
     * The text/plain header is sent even though this GET has no body.
     */
    @GET("p/")
    @Headers("content-type: text/plain; charset=UTF-8")
    fun getProfile(@Header("Cookie") cookie: String): Single<Response<UpsProfile>>

    @DELETE("p/")
    @Headers("content-type: text/plain; charset=UTF-8")
    fun deleteProfile(@Header("Cookie") cookie: String): Single<Response<Void>>
}
