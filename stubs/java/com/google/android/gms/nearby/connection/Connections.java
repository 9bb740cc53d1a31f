/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
 * which no registry here serves. Only what the mesh library calls; there are no peers, so nothing
 * is ever found or connected.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface Connections {

    interface StartAdvertisingResult extends Result {
        String getLocalEndpointName();
    }

    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options);

    PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            EndpointDiscoveryCallback callback, DiscoveryOptions options);

    void stopAdvertising(GoogleApiClient client);

    void stopDiscovery(GoogleApiClient client);

    void stopAllEndpoints(GoogleApiClient client);

    PendingResult<Status> requestConnection(GoogleApiClient client, String name, String endpointId,
            ConnectionLifecycleCallback callback);

    PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId, PayloadCallback callback);

    PendingResult<Status> rejectConnection(GoogleApiClient client, String endpointId);

    void disconnectFromEndpoint(GoogleApiClient client, String endpointId);

    PendingResult<Status> sendPayload(GoogleApiClient client, String endpointId, Payload payload);
}
