/*
 * Reads privacy configs: the current one as a Single yielding a value or error, the prior one
 * possibly absent.
 */
package com.weather.privacy.data

import com.weather.privacy.PrivacyConfig
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.Locale

internal interface PrivacyConfigRepository {

    fun getCurrentConfig(locale: Locale, appId: String, setId: String): Single<PrivacyConfig>

    fun getPriorConfig(): Maybe<PrivacyConfig>
}
