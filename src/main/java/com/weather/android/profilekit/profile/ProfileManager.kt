package com.weather.android.profilekit.profile

import com.weather.alps.ups.dsx.UpsProfile
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Represents the user's profile (fetched from UPS)
 */
interface ProfileManager {
    /**
     * Fetches the user's UPS profile; errors if the request fails or the body is missing.
     */
    fun getProfile(): Single<UpsProfile>
    
    /**
     * Deletes the user's UPS profile; errors if the request fails.
     */
    fun deleteProfile(): Completable
}
