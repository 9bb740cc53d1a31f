/*
 * Stand-in for Play Services Ads' MobileAds (play-services-ads is not served by any registry here).
 * There is no ad SDK to start, so initializing does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(final Context context) {
    }
}
