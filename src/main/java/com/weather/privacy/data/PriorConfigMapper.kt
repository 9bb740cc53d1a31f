/*
 * Converts a stored prior config with its purposes into a PrivacyConfig, as a stateless mapper
 * that getPriorConfig passes to map.
 */
package com.weather.privacy.data

import com.weather.privacy.PrivacyConfig
import com.weather.privacy.data.db.PrivacyConfigWithPurposesDbAdapter
import io.reactivex.functions.Function

internal object PriorConfigMapper : Function<PrivacyConfigWithPurposesDbAdapter, PrivacyConfig> {

    override fun apply(it: PrivacyConfigWithPurposesDbAdapter): PrivacyConfig {
        return it.toPrivacyConfig()
    }
}
