package com.weather.android.profilekit.ups

import android.content.Context
import com.weather.android.profilekit.aws.services.AwsConfig
import com.weather.android.profilekit.consent.ConsentRepository
import com.weather.android.profilekit.consent.di.ConsentComponent
import com.weather.android.profilekit.consent.di.ConsentModule
import com.weather.android.profilekit.consent.di.DaggerConsentComponent
import com.weather.android.profilekit.consent.di.LogModule
import com.weather.android.profilekit.consent.di.NetworkingModule
import com.weather.android.profilekit.consent.di.ProfileModule
import com.weather.android.profilekit.consent.queue.ChangeQueue
import com.weather.android.profilekit.logging.Logger
import com.weather.android.profilekit.profile.ProfileManager

/**
 * The profile kit: the UPS profile, the consents stored locally and in UPS, and the change queue.
 * One per process, set up by the app with [init] before [getInstance] is called.
 *
 * @property upsDsxServer the DSX server the kit's UPS calls go to, e.g. "https://dsx.example"
 * @property awsConfig the change queue the consent change messages are sent to
 */
class Ups private constructor(
        context: Context,
        val upsDsxServer: String,
        val awsConfig: AwsConfig,
        profileProvider: ProfileProvider,
        logger: Logger
) {
    /**
     * Nothing is built until one of the accessors below is first called.
     */
    private val component: ConsentComponent = DaggerConsentComponent.builder()
            .consentModule(ConsentModule(context.applicationContext))
            .networkingModule(NetworkingModule("$upsDsxServer/ups/"))
            .logModule(LogModule(logger))
            .profileModule(ProfileModule(profileProvider))
            .build()

    val consentRepository: ConsentRepository
        get() = component.consentRepository()

    val profileManager: ProfileManager
        get() = component.profileManager()

    val changeQueue: ChangeQueue
        get() = component.changeQueue()

    companion object {
        @Volatile
        private var instance: Ups? = null

        /**
         * Sets up the kit, replacing any earlier set-up (and its component).
         */
        @JvmStatic
        fun init(context: Context, upsDsxServer: String, awsConfig: AwsConfig, profileProvider: ProfileProvider, logger: Logger): Ups =
                Ups(context, upsDsxServer, awsConfig, profileProvider, logger).also { instance = it }

        /**
         * @throws IllegalStateException if [init] has not been called
         */
        @JvmStatic
        fun getInstance(): Ups = checkNotNull(instance) { "Ups.init has not been called" }
    }
}
