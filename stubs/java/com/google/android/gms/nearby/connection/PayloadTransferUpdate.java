/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
 * which no registry here serves. Only what the mesh library calls; there are no peers, so nothing
 * is ever found or connected.
 */
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {

    private final long payloadId;
    private final int status;
    private final long totalBytes;
    private final long bytesTransferred;

    public PayloadTransferUpdate(long payloadId, int status, long totalBytes, long bytesTransferred) {
        this.payloadId = payloadId;
        this.status = status;
        this.totalBytes = totalBytes;
        this.bytesTransferred = bytesTransferred;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }
}
