/*
 * Wires the privacy kit's objects from five modules into one factory, each wrapped in a
 * DoubleCheck provider so its first get builds the object and every later get returns that same
 * object. The providers form a chain: the factory asks for the repository, logger and database;
 * the repository asks for the API, database and logger; the API asks for the HTTP client. Nothing
 * is built until privacyManagerFactory is first called.
 */
package com.weather.privacy.di

import com.weather.privacy.PrivacyManagerFactory
import com.weather.privacy.data.PrivacyConfigRepository
import com.weather.privacy.data.api.PrivacyConfigApi
import com.weather.privacy.data.db.PrivacyKitDb
import com.weather.privacy.logging.Logger
import dagger.internal.DoubleCheck
import dagger.internal.Factory
import javax.inject.Provider
import okhttp3.OkHttpClient

/**
 * The component in the shape Dagger generates; in Kotlin, because the modules' internal provide
 * methods are not callable from Java. One component holds one instance each of the HTTP client,
 * API, database, logger, repository and factory. Separate components share none of them.
 */
internal class DaggerPrivacyComponent private constructor(builder: Builder) : PrivacyComponent {

    private val provideOkHttpClientProvider: Provider<OkHttpClient>

    private val providePrivacyConfigWebServiceProvider: Provider<PrivacyConfigApi>

    private val providePrivacyKitDbProvider: Provider<PrivacyKitDb>

    private val provideLogProvider: Provider<Logger>

    private val providePrivacyConfigRepoProvider: Provider<PrivacyConfigRepository>

    private val providePrivacyManagerFactoryProvider: Provider<PrivacyManagerFactory>

    /**
     * Each Factory lambda reads the other provider fields only when it runs, at the first get, so
     * by then every field is assigned and the order here is not load-bearing.
     */
    init {
        // The constructor is private and only build() calls it, after checking every module, so
        // these !! cannot fail.
        val apiModule = builder.privacyConfigApiModule!!
        val daoModule = builder.privacyConfigDaoModule!!
        this.provideOkHttpClientProvider = DoubleCheck.provider<OkHttpClient>(Factory { apiModule.provideOkHttpClient() })
        this.providePrivacyConfigWebServiceProvider = DoubleCheck.provider<PrivacyConfigApi>(Factory {
            // The Retrofit builder is made inside the lambda, but DoubleCheck runs the lambda
            // once, so one builder over the one shared client backs the API.
            apiModule.providePrivacyConfigWebService(apiModule.provideRetrofitBuilder(provideOkHttpClientProvider.get()))
        })
        this.providePrivacyKitDbProvider = DoubleCheck.provider<PrivacyKitDb>(Factory { daoModule.providePrivacyKitDb() })
        // The module is read from the Builder when the provider first runs, not here, so a module
        // set on the Builder after build() but before the first get is the one used.
        this.provideLogProvider = DoubleCheck.provider<Logger>(Factory { builder.logModule!!.provideLog() })
        this.providePrivacyConfigRepoProvider = DoubleCheck.provider<PrivacyConfigRepository>(Factory {
            builder.privacyConfigRepositoryModule!!.providePrivacyConfigRepo(
                    providePrivacyConfigWebServiceProvider.get(), providePrivacyKitDbProvider.get(), provideLogProvider.get())
        })
        this.providePrivacyManagerFactoryProvider = DoubleCheck.provider<PrivacyManagerFactory>(Factory {
            builder.privacyManagerFactoryModule!!.providePrivacyManagerFactory(
                    providePrivacyConfigRepoProvider.get(), provideLogProvider.get(),
                    daoModule.providePurposeDao(providePrivacyKitDbProvider.get()))
        })
    }

    /**
     * The first call builds the whole chain; each later call returns the same factory.
     */
    override fun privacyManagerFactory(): PrivacyManagerFactory = providePrivacyManagerFactoryProvider.get()

    class Builder internal constructor() {
        internal var privacyConfigRepositoryModule: PrivacyConfigRepositoryModule? = null
        internal var privacyConfigDaoModule: PrivacyConfigDaoModule? = null
        internal var privacyConfigApiModule: PrivacyConfigApiModule? = null
        internal var logModule: LogModule? = null
        internal var privacyManagerFactoryModule: PrivacyManagerFactoryModule? = null

        /**
         * Every module is required. A missing one fails here rather than later inside a provider.
         */
        fun build(): PrivacyComponent {
            // The message lambda runs only on failure, which throws IllegalStateException naming
            // the missing module's class.
            checkNotNull(privacyConfigRepositoryModule) { PrivacyConfigRepositoryModule::class.java.canonicalName + " must be set" }
            checkNotNull(privacyConfigDaoModule) { PrivacyConfigDaoModule::class.java.canonicalName + " must be set" }
            checkNotNull(privacyConfigApiModule) { PrivacyConfigApiModule::class.java.canonicalName + " must be set" }
            checkNotNull(logModule) { LogModule::class.java.canonicalName + " must be set" }
            checkNotNull(privacyManagerFactoryModule) { PrivacyManagerFactoryModule::class.java.canonicalName + " must be set" }
            return DaggerPrivacyComponent(this)
        }

        // Each setter returns the Builder for chaining; setting the same module twice keeps the
        // last value.
        fun privacyConfigRepositoryModule(module: PrivacyConfigRepositoryModule) = apply { privacyConfigRepositoryModule = module }

        fun privacyConfigDaoModule(module: PrivacyConfigDaoModule) = apply { privacyConfigDaoModule = module }

        fun privacyConfigApiModule(module: PrivacyConfigApiModule) = apply { privacyConfigApiModule = module }

        fun logModule(module: LogModule) = apply { logModule = module }

        fun privacyManagerFactoryModule(module: PrivacyManagerFactoryModule) = apply { privacyManagerFactoryModule = module }
    }

    companion object {
        fun builder() = Builder()
    }
}
