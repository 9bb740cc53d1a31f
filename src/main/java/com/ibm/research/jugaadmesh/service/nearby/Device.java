/*
 * Wraps one remote Nearby Connections endpoint: it issues connect, accept, reject and disconnect
 * calls through the shared GoogleApiClient and tracks a ConnectionState that observers hear about
 * on every change. Once a connection succeeds, the device is marked CONNECTED and the
 * ConnectionManager pushes all currently active alerts to it. Incoming byte payloads are decoded
 * as UTF-8, parsed into a MeshMessage, stamped as arriving via Nearby and handed to
 * MessageManager. Failed connections and disconnects are reported through Callback.onRemove so the
 * owner can drop the device from its pool.
 */
package com.ibm.research.jugaadmesh.service.nearby;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.service.MessageManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

import static com.ibm.research.jugaadmesh.service.MessageManager.mLog;

/**
 * The class abstracting the connection of one device.
 */
public class Device extends Observable {

    private static final String TAG = "Device";

    /**
     * Shared message store, fetched in the constructor; received messages are merged into its
     * active alerts.
     */
    private MessageManager messageManager;

    /**
     * Passed as the argument to observers so they can tell which kind of change occurred.
     */
    enum DeviceEvent {
        CONNECTION_STATE_CHANGE,
        PAYLOAD_CHANGE
    }

    /**
     * Callback interface used to notify interested parties of Device lifecycle events.
     */
    interface Callback {
        /**
         * A device is removed from the endpoint pool, typically due to an error event.
         *
         * @param device The {@link Device} that was removed.
         */
        void onRemove(Device device);
    }

    /**
     * Roles in a connection i.e. "Client" or "Server"
     */
    static final class Role {
        /**
         * Ints rather than an enum, matching the int role field and getRole.
         */
        public static final int CLIENT = 1;
        public static final int SERVER = 2;

        /**
         * The class only carries constants and has no instance state.
         */
        protected Role() {
        }
    }

    /**
     * Enum defining various states when we are communicating to a particular device.
     */
    enum ConnectionState {
        /**
         * CONNECTING and CONNECTED keep a device out of clearDevicesWithNoConnection and make
         * checkDevice refuse a new connection. DISABLED is set by disconnect and onDisconnected.
         * The other states are only supplied from outside, through the constructor or
         * setConnectionState.
         */
        ADVERTISING,
        DISCOVERING,
        CONNECTING,
        CONNECTED,
        DISABLED
    }

    // Device's full name.
    private final String name;

    // Device's Id
    private final String id;

    // State of the device when we are discovering/advertising
    private ConnectionState connectionState;

    // GoogleAPI client that can be used to Accept/Reject connections with the device or disconnect from it
    private final GoogleApiClient googleApiClient;

    // Role of the device. Should be either Role.CLIENT or Role.SERVER
    private final int role;

    // Callback used to bubble upper device events.
    private final Callback deviceCallback;

    // Connection Manager instance that actual sends out the message to given device or all devices
    private final ConnectionManager connManager;

    // Context
    private final Context context;

    /**
     * Payload Callback that is invoked by API when some message is received
     */
    private final PayloadCallback payloadCallback =
            new PayloadCallback() {
                // Only BYTES payloads are processed, and FILE and STREAM are logged and ignored.
                // Any failed step (null bytes, an encoding exception, an unparseable message) ends
                // the method without touching MessageManager.
                @Override
                public void onPayloadReceived(String endpointId, Payload payload) {
                    // The payload id is used only in the log line below.
                    long id = payload.getId();
                    mLog(0, TAG, "[onPayloadReceived] started on device: " + getName());

                    if (Payload.Type.BYTES == payload.getType()) {
                        // Stays null if asBytes returns null or decoding throws, which the check
                        // below turns into an early return.
                        String payloadStr = null;

                        try {
                            byte[] payloadInBytes = payload.asBytes();
                            if (payloadInBytes != null) {
                                payloadStr = new String(payloadInBytes, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException ex) {
                            mLog(4, TAG, "[onPayloadReceived] exception: " + ex.getLocalizedMessage());
                        }

                        String payloadStrForLoggint = String.format(Locale.US, "From Device:%s Bytes Payload received: Payload Id: %d. Payload Content: %s", getName(), id, payloadStr);
                        mLog(1,TAG,payloadStrForLoggint);

                        if (payloadStr == null) {
                            return;
                        }
                        // A null parse result drops the payload.
                        MeshMessage message = MeshMessage.fromStringNearby(payloadStr);
                        if (message == null){
                            return;
                        }

                        // The message's receivedFrom value is appended to its route list, so the
                        // rebuilt message records that hop.
                        List<String> routeList = message.getRouteList();
                        routeList.add(message.getReceivedFrom());
                        // The message is rebuilt with the same identity, TTL, hop count, signature
                        // and advertisement count, and receivedFrom is carried over unchanged. It
                        // is marked as arrived via Nearby with a fresh UTC arrival stamp.
                        MeshMessage newMessage = new MeshMessage.MessageBuilder(message.getMessageBytes(),
                                message.getTTL(),
                                message.getGenTimeUTC(),
                                message.getOrigin(),
                                message.getReceivedFrom(),
                                message.getMessageID(),
                                message.getAppID(),
                                message.getTarget())
                                .hopCount(message.getHopCount())
                                .arrivedVia(JugaadMesh.ArrivedVia.VIA_NEARBY)
                                .arrivedStamp(MessageManager.generateUTCTime())
                                .numberOfTimesAdvertised(message.getNumberOfTimesAdvertised())
                                .sig(message.getSignatureBytes())
                                .routeList(routeList)
                                .build();

                        mLog(1, TAG, "[onPayloadReceived] from device: " + getName() + " received meshMessage: " + newMessage.toStringForSendingNearby());

                        Map<String,MeshMessage> meshMessageMap = new HashMap<>();
                        // updateActiveAlerts takes a map keyed by genKey, so the single message is
                        // wrapped in a one-entry map.
                        meshMessageMap.put(newMessage.genKey(),newMessage);
                        messageManager.updateActiveAlerts(meshMessageMap, JugaadMesh.ArrivedVia.VIA_NEARBY);

                    } else if (Payload.Type.FILE == payload.getType()) {
                        // TODO: Figure out if we have to send a file
                        mLog(3, TAG, "[onPayloadReceived] device: " + getName() + " Payload type is FILE...");
                    } else if (Payload.Type.STREAM == payload.getType()) {
                        // TODO: Figure out if we have to send a stream
                        mLog(3, TAG, "[onPayloadReceived] device: " + getName() + " Payload type is STREAM...");
                    }
                }

                // Transfer progress is only logged, with no retry or failure handling here.
                @Override
                public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                    // This returns an update on the Payload state of transfer. How much time has completed transfer, success/fail etc.
                    // For our purpose, we only log it
                    String transferState = String.format(Locale.US,"From device:%s" +
                                    " endpointId:%s Payload updated: ID:%d. Status:%d. TotalBytes:%d. BytesTransferred:%d.",
                            getName(), endpointId,
                            update.getPayloadId(),
                            update.getStatus(),
                            update.getTotalBytes(),
                            update.getBytesTransferred());
                    mLog(1,TAG,transferState);
                }
            };

    /**
     * Constructor for our Device class
     */
    Device(String name, String id, int role, Callback callback, ConnectionManager connManager, GoogleApiClient googleApiClient, ConnectionState state, Context context) {
        this.name = name;
        this.id = id;
        this.role = role;
        this.deviceCallback = callback;
        this.connManager = connManager;
        this.googleApiClient = googleApiClient;
        this.connectionState = state;
        this.context = context;
        mLog(0, TAG, "[Device constructor] name: " + this.name + " id: " + id + " connectionState: " + connectionState);
        // MessageManager is looked up with the application context, not the context passed in.
        messageManager = MessageManager.getInstance(context.getApplicationContext());
    }

    String getName() {
        return name;
    }

    String getEndpointId() {
        return id;
    }

    ConnectionState getConnectionState() {
        return connectionState;
    }

    GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    int getRole() {
        return role;
    }

    void setConnectionState(ConnectionState connectionState) {
        // Every call notifies observers, even when the new state equals the old one.
        this.connectionState = connectionState;
        notifyObserversOfChange(DeviceEvent.CONNECTION_STATE_CHANGE);
    }

    private void notifyObserversOfChange(DeviceEvent eventType) {
        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(eventType);
    }

    // Below are wrappers on Nearby API calls for inter-device communication

    void connect() {
        mLog(0, TAG, "[connect] initiating as client to name:" + name + " id: " + id);
        // Without a connected API client the request is skipped: the state stays as it is and
        // onRemove is not called.
        if (!googleApiClient.isConnected()) {
            mLog(3, TAG, "[connect] API client not connected, skipping to name:" + name + " id: " + id);
            return;
        }
        // Requests a connection to this device's endpoint id under the local default device name;
        // the callback below drives the rest of the handshake.
        Nearby.Connections.requestConnection(googleApiClient, Utilities.getDefaultDeviceName(), id, new ConnectionLifecycleCallback() {
            @Override
            public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                // Automatically accept the connection on both sides.
                mLog(1, TAG, "[connect.requestConnection.onConnectionInitiated] from endpointId: " + endpointId + " connectionInfo.getEndpointName: " + connectionInfo.getEndpointName());
                // Accepting registers payloadCallback, which then receives this endpoint's
                // messages.
                Nearby.Connections.acceptConnection(googleApiClient, endpointId, payloadCallback);

            }

            @Override
            public void onConnectionResult(String endpointId, ConnectionResolution connectionResolution) {
                mLog(1, TAG, "[requestConnection.onConnectionResult] endpointId: " + endpointId + " device:" + getName()
                       + " connectionResolution.getStatus(): " + connectionResolution.getStatus());
                if (!connectionResolution.getStatus().isSuccess()) {
                    mLog(0, TAG, "[onConnectionResult] Connection Result is not success device:" + getName() + " endpoint:" + id + " status: " + connectionResolution.getStatus().toString());
                    // On failure the device is removed from the pool, but its state is left
                    // unchanged.
                    deviceCallback.onRemove(Device.this);
                    return;
                }
                mLog(0, TAG, "[onConnectionResult] succeeded, endpointId: " + endpointId + " device:" + getName() +
                        "  connectionResolution.getStatus(): " + connectionResolution.getStatus());
                // The state must be CONNECTED before the next call, because sendMessagesToDevice
                // sends nothing to a device in any other state.
                setConnectionState(ConnectionState.CONNECTED);
                // We need to send all the messages we currently possess as the device is now connected
                connManager.sendMessagesToDevice(Device.this);
            }

            @Override
            public void onDisconnected(String endpointId) {
                // If device is disconnected, remove the device
                mLog(1, TAG, "[requestConnection.onDisconnected] endpointId: " + endpointId + " device:" + getName());
                // Marked DISABLED first, so observers see the change before the owner drops the
                // device.
                setConnectionState(ConnectionState.DISABLED);
                deviceCallback.onRemove(Device.this);
            }
        });
    }

    /**
     * Accepts a pending connection on this device's endpoint and attaches payloadCallback. On
     * success it follows the same path as a successful connect: the state becomes CONNECTED, then
     * all active alerts are pushed.
     */
    void accept() {
        mLog(0, TAG, "[acceptConnection] from device:" + getName() + " endpointId: " + id);
        Nearby.Connections.acceptConnection(googleApiClient, id, payloadCallback)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        mLog(0, TAG, "[accept.onResult] from device:" + getName() + " endpointId: " + id + " result: " + status.toString());
                        if (!status.isSuccess()) {
                            mLog(1, TAG, "[accept.onResult] Accept connection is NOT successful from device:" + getName() + " endpointId: " + id);
                            deviceCallback.onRemove(Device.this);
                            return;
                        }

                        mLog(1, TAG, "[accept.onResult] Success from device: " + name + " endpointId: " + id);
                        setConnectionState(ConnectionState.CONNECTED);
                        connManager.sendMessagesToDevice(Device.this);
                    }
                });
    }

    void reject() {
        mLog(0, TAG, "[rejectConnection] to device:" + getName());
        // Only logs the outcome; rejecting changes neither the state nor the pool.
        Nearby.Connections.rejectConnection(googleApiClient, id).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                mLog(0, TAG, "[reject.onResult] device:" + getName() + " result: " + status.getStatusMessage());
                if (!status.isSuccess()) {
                    mLog(1, TAG, "[reject.onResult] NOT success, device:" + getName() + " result: " + status.getStatusCode());
                    return;
                }

                mLog(1, TAG, "[reject.onResult] Success, device:" + getName() + " result: " + status.getStatusCode());
            }
        });
    }

    void disconnect() {
        mLog(0, TAG, "[disconnectFromEndpoint] disconnecting to device: "+ getName() + "endpointId:" + id);
        // The Nearby disconnect is issued only when the API client is connected, but the device is
        // marked DISABLED and removed either way.
        if (getGoogleApiClient().isConnected()) {
            mLog(1,TAG,"[disconnectFromEndpoint] disconnecting initiated: "+ getName() + "endpointId:" + id);
            Nearby.Connections.disconnectFromEndpoint(googleApiClient, id);
        } else {
            mLog(1,TAG,"[disconnectFromEndpoint] cannot initiate disconnect, googleAPIClient is not connected, to device: "+ getName() + "endpointId:" + id);
        }
        setConnectionState(ConnectionState.DISABLED);
        deviceCallback.onRemove(this);

    }

}
