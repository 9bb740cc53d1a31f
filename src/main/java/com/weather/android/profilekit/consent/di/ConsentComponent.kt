/*
 * Declares which consent-layer objects the dependency setup hands out to outside callers.
 */
package com.weather.android.profilekit.consent.di

import com.weather.android.profilekit.consent.ConsentRepository
import com.weather.android.profilekit.consent.queue.ChangeQueue
import com.weather.android.profilekit.profile.ProfileManager

interface ConsentComponent {
    //exposed dependencies
    fun consentRepository(): ConsentRepository
    fun changeQueue(): ChangeQueue
    fun profileManager(): ProfileManager
}
