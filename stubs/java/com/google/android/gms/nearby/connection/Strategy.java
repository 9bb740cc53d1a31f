/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
 * which no registry here serves. Only what the mesh library calls; there are no peers, so nothing
 * is ever found or connected.
 */
package com.google.android.gms.nearby.connection;

/**
 * How devices may connect; P2P_CLUSTER lets each device connect to many others.
 */
public final class Strategy {

    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {
    }
}
