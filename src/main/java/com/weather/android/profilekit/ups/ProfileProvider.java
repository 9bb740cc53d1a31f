package com.weather.android.profilekit.ups;

import android.support.annotation.NonNull;

import io.reactivex.Single;

/**
 * What the profile kit needs to know of the app's UPS profile: the app logs in and keeps the
 * cookie; the kit makes its calls with it.
 */
public interface ProfileProvider {
    /**
     * @return the endpoint id of this device, stored with each of its consents
     */
    @NonNull
    String getUuid();

    /**
     * @return the cookie of the UPS session, null when logged out (left unannotated: the kit's
     * calls pass it on as it is, after DefaultNetworkManager has checked it)
     */
    String getUpsCookie();

    /**
     * @return true once the profile exists and calls can be made with the cookie
     */
    @NonNull
    Single<Boolean> isProfileReady();
}
