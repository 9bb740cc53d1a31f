/*
 * Stand-in for the AdMob mediation adapter of Play Services Ads (play-services-ads is not served by
 * any registry here). The app only names the class, as the key of its network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
