/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
 * which no registry here serves. Only what the mesh library calls; its client connects, and there
 * are no peers, so nothing is ever found or connected.
 */
package com.google.android.gms.nearby;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Nearby {

    /**
     * The API to add to a GoogleApiClient. Its client needs no service: it connects at once, on
     * the client's looper, as a bound service would report.
     */
    public static final Api<Api.ApiOptions.NoOptions> CONNECTIONS_API = new Api<>("Nearby.CONNECTIONS_API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new ConnectionsClient(looper, callbacks);
                }
            }, new Api.ClientKey<>());

    /**
     * Advertising and discovery succeed but find nobody; calls naming an endpoint fail, since no
     * endpoint exists.
     */
    public static final Connections Connections = new Connections() {
        @Override
        public PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, final String name,
                String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
            return PendingResults.immediatePendingResult((StartAdvertisingResult) new StartAdvertisingResult() {
                @Override
                public String getLocalEndpointName() {
                    return name;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
                EndpointDiscoveryCallback callback, DiscoveryOptions options) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void stopAdvertising(GoogleApiClient client) {
        }

        @Override
        public void stopDiscovery(GoogleApiClient client) {
        }

        @Override
        public void stopAllEndpoints(GoogleApiClient client) {
        }

        @Override
        public PendingResult<Status> requestConnection(GoogleApiClient client, String name, String endpointId,
                ConnectionLifecycleCallback callback) {
            return unknown(endpointId);
        }

        @Override
        public PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId, PayloadCallback callback) {
            return unknown(endpointId);
        }

        @Override
        public PendingResult<Status> rejectConnection(GoogleApiClient client, String endpointId) {
            return unknown(endpointId);
        }

        @Override
        public void disconnectFromEndpoint(GoogleApiClient client, String endpointId) {
        }

        @Override
        public PendingResult<Status> sendPayload(GoogleApiClient client, String endpointId, Payload payload) {
            return unknown(endpointId);
        }

        private PendingResult<Status> unknown(String endpointId) {
            // Fails with CommonStatusCodes.ERROR, whereas Nearby Connections reports an unknown
            // endpoint with ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN.
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.ERROR, "Unknown endpoint " + endpointId));
        }
    };

    private Nearby() {
    }

    private static final class ConnectionsClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private volatile boolean connected;

        ConnectionsClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            // Connects on a later pass of the looper without binding to any service. Until then,
            // isConnecting still gives false, unlike a Play services client, which reports that it
            // is connecting while it binds.
            handler.post(() -> {
                connected = true;
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
            signOutCallbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Returns false, so no check for Google Play services is made, whereas a Play services
            // client requires them by default.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
