/*
 * Builds Dagger components that supply the privacy library's entry objects. Each call builds a new
 * component from new module instances, so callers should keep the returned object rather than call
 * again.
 */
package com.weather.privacy

import android.content.Context

import com.weather.privacy.data.PrivacyConfigCacheClearer
import com.weather.privacy.di.DaggerPrivacyComponent
import com.weather.privacy.di.DaggerPrivacyConfigCacheClearComponent
import com.weather.privacy.di.LogModule
import com.weather.privacy.di.PrivacyConfigApiModule
import com.weather.privacy.di.PrivacyConfigDaoModule
import com.weather.privacy.di.PrivacyConfigRepositoryModule
import com.weather.privacy.di.PrivacyManagerFactoryModule
import com.weather.privacy.logging.AndroidLogger

class PrivacyKit {

    /**
     * Wires every module from the given PrivacyKitConfig and context: the CMS URL goes to the API
     * module, and logging uses the Android logger.
     */
    fun getPrivacyManagerFactory(
        context: Context,
        config: PrivacyKitConfig
    ): PrivacyManagerFactory =
        DaggerPrivacyComponent.builder()
            .privacyConfigRepositoryModule(PrivacyConfigRepositoryModule(config))
            .privacyConfigDaoModule(PrivacyConfigDaoModule(context))
            .privacyConfigApiModule(PrivacyConfigApiModule(config.dsxCmsApiUrl))
            .logModule(LogModule(AndroidLogger()))
            .privacyManagerFactoryModule(PrivacyManagerFactoryModule(config, context))
            .build()
            .privacyManagerFactory()

    /**
     * Needs only the DAO module, so clearing the cache takes just a context and no config.
     */
    fun getPrivacyConfigCacheClearer(context: Context): PrivacyConfigCacheClearer =
        DaggerPrivacyConfigCacheClearComponent.builder()
            .privacyConfigDaoModule(PrivacyConfigDaoModule(context))
            .build()
            .privacyConfigCacheClearer()
}
