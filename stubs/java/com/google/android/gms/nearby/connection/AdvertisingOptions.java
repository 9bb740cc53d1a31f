/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
 * which no registry here serves. Only what the mesh library calls; there are no peers, so nothing
 * is ever found or connected.
 */
package com.google.android.gms.nearby.connection;

/**
 * Options carrying the connection strategy, which matters only when there are peers.
 */
public final class AdvertisingOptions {

    public AdvertisingOptions(Strategy strategy) {
    }
}
