/*
 * Builds the PrivacyConfigApi service in three chained steps. provideOkHttpClient makes the HTTP
 * client. provideRetrofitBuilder wraps that client with RxJava2 call adapting and Gson conversion.
 * providePrivacyConfigWebService then sets the base URL and creates the service interface.
 */
package com.weather.privacy.di

import com.weather.privacy.data.api.PrivacyConfigApi

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The base URL is a fixed default unless the caller passes another. Retrofit rejects a base URL
 * that does not end in a slash.
 */
internal class PrivacyConfigApiModule(private val apiBaseUrl: String = "https://config-stage.example/cms/v4/") {

    fun providePrivacyConfigWebService(retrofitBuilder: Retrofit.Builder): PrivacyConfigApi =
            retrofitBuilder.baseUrl(apiBaseUrl)
                    .build().create(PrivacyConfigApi::class.java)

    internal fun provideRetrofitBuilder(okHttpClient: OkHttpClient): Retrofit.Builder =
            Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)

    internal fun provideOkHttpClient(): OkHttpClient {
        val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
            // BODY level logs headers and full request and response bodies for every call through
            // this client.
            level = HttpLoggingInterceptor.Level.BODY
        }

        return OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
    }
}
