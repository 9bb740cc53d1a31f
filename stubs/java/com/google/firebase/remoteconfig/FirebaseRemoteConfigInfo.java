/*
 * Stand-in for Firebase Remote Config's info (firebase-config is not served by any registry here):
 * the settings in force and the time and status of the last fetch.
 */
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings configSettings;
    private final long fetchTimeMillis;
    private final int lastFetchStatus;

    FirebaseRemoteConfigInfo(final FirebaseRemoteConfigSettings configSettings, final long fetchTimeMillis,
                             final int lastFetchStatus) {
        this.configSettings = configSettings;
        this.fetchTimeMillis = fetchTimeMillis;
        this.lastFetchStatus = lastFetchStatus;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }

    /** Wall-clock time of the last successful fetch, or -1 when there was none. */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }

    /** One of the {@code FirebaseRemoteConfig.LAST_FETCH_STATUS_*} values. */
    public int getLastFetchStatus() {
        return lastFetchStatus;
    }
}
