/*
 * Builds the profile manager, consent repository and change queue around the one ProfileProvider
 * given at construction. The providers take their other dependencies as parameters. The profile
 * manager built here is a parameter of the other two, so it has to exist before them. The
 * database, logger and network manager can be shared by all three.
 */
package com.weather.android.profilekit.consent.di

import com.weather.android.profilekit.aws.services.AmazonServices
import com.weather.android.profilekit.consent.ConsentDatabase
import com.weather.android.profilekit.consent.ConsentRepository
import com.weather.android.profilekit.consent.api.AccountApi
import com.weather.android.profilekit.consent.api.NetworkManager
import com.weather.android.profilekit.consent.queue.ChangeQueue
import com.weather.android.profilekit.consent.queue.DefaultChangeQueue
import com.weather.android.profilekit.logging.Logger
import com.weather.android.profilekit.profile.DefaultProfileManager
import com.weather.android.profilekit.profile.ProfileManager
import com.weather.android.profilekit.ups.ProfileProvider
import com.weather.android.profilekit.ups.Ups

class ProfileModule(private val profileProvider: ProfileProvider) {
    fun provideProfileManager(accountApi: AccountApi, logger: Logger, networkManager: NetworkManager): ProfileManager
            = DefaultProfileManager(profileProvider, accountApi, logger, networkManager)

    /**
     * The repository and the change queue each ask the same database for a DAO.
     */
    fun provideConsentRepository(consentDb: ConsentDatabase, accountApi: AccountApi, profileManager: ProfileManager, logger: Logger, networkManager: NetworkManager)
            = ConsentRepository(consentDb.consentDao(), profileManager, accountApi, profileProvider, logger, networkManager)

    /**
     * A new AWS queue is created on every call, and its config is read from the Ups singleton at
     * call time rather than at construction.
     */
    fun provideChangeQueue(consentDb: ConsentDatabase, profileManager: ProfileManager, logger: Logger, networkManager: NetworkManager): ChangeQueue
            = DefaultChangeQueue(consentDb.consentDao(), profileManager, AmazonServices.newQueue(Ups.getInstance().awsConfig), logger, networkManager)
}
