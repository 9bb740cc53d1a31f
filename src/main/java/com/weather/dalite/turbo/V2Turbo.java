/*
 * Declares a Retrofit service with four GET calls to the v2/turbo/{path} endpoint, each with
 * format=json fixed in the URL, plus two constant subsets of Product. The calls differ on two
 * axes: the geocode or geocodes query parameter, and a Cache-Control request header. max-age=0
 * makes OkHttp check with the server, while only-if-cached forbids the network. Retrofit leaves
 * out a @Query parameter whose argument is null, so language, units or imageGroup can be skipped
 * by passing null. A Unit is sent as its constant name, and the body is typed Object, so its shape
 * depends on the converter the Retrofit instance uses.
 */
package com.weather.dalite.turbo;

import java.util.EnumSet;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface V2Turbo {

    /**
     * Interface fields are implicitly public static final; this set leaves out vt1alerts,
     * vt1adtargeting, vt1lightning and vt1backgroundImages.
     */
    EnumSet<Product> PRODUCTS_WITH_UNITS = EnumSet.of(
            Product.vt1observation,
            Product.vt1dailyForecast,
            Product.vt1dayPart,
            Product.vt1hourlyForecast,
            Product.vt1fifteenminute,
            Product.vt1nowcast,
            Product.vt1precipitation,
            Product.vt1wwir
    );

    /**
     * Holds every Product except vt1backgroundImages, so it is a superset of PRODUCTS_WITH_UNITS.
     */
    EnumSet<Product> PRODUCTS_WITH_LANGUAGE = EnumSet.of(
            Product.vt1alerts,
            Product.vt1observation,
            Product.vt1dailyForecast,
            Product.vt1dayPart,
            Product.vt1hourlyForecast,
            Product.vt1fifteenminute,
            Product.vt1nowcast,
            Product.vt1precipitation,
            Product.vt1wwir,
            Product.vt1lightning,
            Product.vt1adtargeting
    );

    /**
     * max-age=0 stops OkHttp from serving a stored response without checking the server, yet a
     * cacheable response can still be stored and later read by aggregateCached.
     */
    @GET("v2/turbo/{path}?format=json")
    @Headers("Cache-Control: max-age=0")
    Call<Object> aggregate(@Path("path")
                           String path,
                           @Query("geocode")
                           String geocode,
                           @Query("language")
                           String language,
                           @Query("units")
                           Unit units,
                           @Query("imageGroup")
                           String imageGroup);

    /**
     * Same URL as aggregate, but only-if-cached keeps OkHttp off the network; with no stored entry
     * for that exact URL, the call gets a 504 response.
     */
    @GET("v2/turbo/{path}?format=json")
    @Headers("Cache-Control: only-if-cached")
    Call<Object> aggregateCached(@Path("path")
                                 String path,
                                 @Query("geocode")
                                 String geocode,
                                 @Query("language")
                                 String language,
                                 @Query("units")
                                 Unit units,
                                 @Query("imageGroup")
                                 String imageGroup);

    /**
     * Sends the geocodes parameter instead of geocode; the caller decides how several locations
     * are joined into one string.
     */
    @GET("v2/turbo/{path}?format=json")
    @Headers("Cache-Control: max-age=0")
    Call<Object> aggregateList(@Path("path")
                               String path,
                               @Query("geocodes")
                               String geocodes,
                               @Query("language")
                               String language,
                               @Query("units")
                               Unit units,
                               @Query("imageGroup")
                               String imageGroup);

    /**
     * Cache-only form of aggregateList; a stored entry matches only if every query value,
     * including geocodes order, is the same.
     */
    @GET("v2/turbo/{path}?format=json")
    @Headers("Cache-Control: only-if-cached")
    Call<Object> aggregateListCached(@Path("path")
                                     String path,
                                     @Query("geocodes")
                                     String geocodes,
                                     @Query("language")
                                     String language,
                                     @Query("units")
                                     Unit units,
                                     @Query("imageGroup")
                                     String imageGroup);
}
