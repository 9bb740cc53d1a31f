/*
 * Builds the Context-bound parts of the consent layer: the network manager and the Room database.
 */
package com.weather.android.profilekit.consent.di

import android.arch.persistence.room.Room
import android.content.Context
import com.weather.android.profilekit.consent.ConsentDatabase
import com.weather.android.profilekit.consent.api.DefaultNetworkManager
import com.weather.android.profilekit.consent.api.NetworkManager

class ConsentModule(private val context: Context) {

    fun provideNetworkManager(): NetworkManager = DefaultNetworkManager(context)

    /**
     * Each call builds a new database object, and a schema change with no migration wipes and
     * recreates the tables instead of failing.
     */
    fun provideConsentDb(): ConsentDatabase = Room
            .databaseBuilder(context, ConsentDatabase::class.java, "consents")
            .fallbackToDestructiveMigration()
            .build()

}
