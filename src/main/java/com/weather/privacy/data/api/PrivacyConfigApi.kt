/*
 * Declares the Retrofit endpoint that fetches the purpose list for a locale, app id and set id as
 * an RxJava Single of Result.
 */
package com.weather.privacy.data.api

import io.reactivex.Single
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Path

interface PrivacyConfigApi {
    @GET("privacy/{locale}/{appId}/{setId}")
    fun getPurposes(@Path("locale") locale: String,
                    @Path("appId") appId: String,
                    @Path("setId") setId: String ): Single<Result<PurposeListApiAdapter>>
}
