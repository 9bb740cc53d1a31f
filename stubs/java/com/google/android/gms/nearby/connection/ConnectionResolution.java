/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
 * which no registry here serves. Only what the mesh library calls; there are no peers, so nothing
 * is ever found or connected.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {

    private final Status status;

    public ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
