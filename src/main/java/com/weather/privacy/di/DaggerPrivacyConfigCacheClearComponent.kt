/*
 * Builds one PrivacyConfigCacheClearer from a single DAO module, the first time
 * privacyConfigCacheClearer is called, and returns that same clearer on every later call. The
 * Builder requires its one module before build.
 */
package com.weather.privacy.di

import com.weather.privacy.data.PrivacyConfigCacheClearer
import dagger.internal.DoubleCheck
import dagger.internal.Factory
import javax.inject.Provider

/**
 * The component in the shape Dagger generates (see [DaggerPrivacyComponent]). One component holds
 * one database and one clearer over it.
 */
internal class DaggerPrivacyConfigCacheClearComponent private constructor(builder: Builder) : PrivacyConfigCacheClearComponent {

    private val providePrivacyConfigCacheClearerProvider: Provider<PrivacyConfigCacheClearer>

    init {
        // Safe after build(), the only caller of the private constructor, which checked the
        // module.
        val daoModule = builder.privacyConfigDaoModule!!
        this.providePrivacyConfigCacheClearerProvider = DoubleCheck.provider<PrivacyConfigCacheClearer>(Factory {
            // The database, DAO and clearer are made together in one run of this lambda, so none
            // of them is created until the first get.
            daoModule.providePrivacyConfigCacheClearer(daoModule.providePrivacyConfigDao(daoModule.providePrivacyKitDb()))
        })
    }

    override fun privacyConfigCacheClearer(): PrivacyConfigCacheClearer = providePrivacyConfigCacheClearerProvider.get()

    class Builder internal constructor() {
        internal var privacyConfigDaoModule: PrivacyConfigDaoModule? = null

        fun build(): PrivacyConfigCacheClearComponent {
            checkNotNull(privacyConfigDaoModule) { PrivacyConfigDaoModule::class.java.canonicalName + " must be set" }
            return DaggerPrivacyConfigCacheClearComponent(this)
        }

        fun privacyConfigDaoModule(module: PrivacyConfigDaoModule) = apply { privacyConfigDaoModule = module }
    }

    companion object {
        fun builder() = Builder()
    }
}
