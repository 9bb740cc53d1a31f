/*
 * Library settings with defaults: cache ages measured in hours, 6 minimum and 24 maximum, and 750
 * reprompt days.
 */
package com.weather.privacy

import java.util.concurrent.TimeUnit

data class PrivacyKitConfig(
    val maxCacheAge: Int = 24,
    val minCacheAge: Int = 6,
    val cacheAgeUnits: TimeUnit = TimeUnit.HOURS,
    val repromptDays: Int = 750,
    val dsxCmsApiUrl: String = "https://cms-stage.example/cms/v4/",
    val overridePrivacyPolicy: PrivacyPolicy? = null
)
