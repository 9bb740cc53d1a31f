/*
 * Sends one mesh message to one nearby device as a byte payload over Google Nearby Connections.
 * sendMessage checks in order that the message has not expired, that the device is not null and
 * that the device does not already hold the message. Only then does it serialize the message, and
 * it sends only while the device's Google API client is connected; in every other case it just
 * logs.
 */
package com.ibm.research.jugaadmesh.service.nearby;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.Payload;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.service.MessageManager;

class PayloadUtilities {

    private static final String TAG = "PayloadUtilities";
    static void sendMessage(Device device, MeshMessage msg) {
        if (msg.hasExpired()) {
            MessageManager.mLog(1, TAG, "[sendMessage] message is expired, won't be sent:" + msg.genKey());
            return;
        }

        if (device == null) {
            MessageManager.mLog(3, TAG, "[sendMessage] device is null");
            return;
        }

        MessageManager.mLog(1, TAG, "[sendMessage] device: " + device.getName() + " endpointId: " + device.getEndpointId());
        // hasMessage dereferences the device, so this check must stay after the null check above.
        if (hasMessage(device, msg)) {
            MessageManager.mLog(1, TAG, "[sendMessage] No need to send!!! device: " + device.getName() + " already has message: " + msg.genKey());
            return;
        }
        String remEndpointId = device.getEndpointId();
        String sm = msg.toStringForSendingNearby();

        // A null serialization sends nothing and logs nothing.
        if (sm != null) {
            // Send the message
            Payload mpayload = Payload.fromBytes(MeshMessage.getBytesFromString(sm));

            MessageManager.mLog(1, TAG, "[sendMessage] sending message via Nearby:: connection State: " + device.getConnectionState() + " device: " + device.getName());
            // When the client is disconnected the message is dropped here and never retried.
            if (device.getGoogleApiClient().isConnected()) {
                MessageManager.mLog(1, TAG, "[sendMessage] sendPayload:: connection State: " + device.getConnectionState() + " device: " + device.getName());
                Nearby.Connections.sendPayload(device.getGoogleApiClient(), remEndpointId, mpayload);
            } else {
                MessageManager.mLog(3, TAG, "[sendMessage] sendPayload [NOTHING SENT]:: connection State: " + device.getConnectionState() + " device: " + device.getName());
            }
        }
    }

    /**
     * A device counts as holding the message if its name matches the origin or the sender,
     * ignoring case, or appears in the route list; for example, a device "PeerB" and a message
     * received from "peerb" give true, so nothing is sent.
     */
    private static boolean hasMessage(Device mRemoteHostEndpointDevice, MeshMessage msg) {

        MessageManager.mLog(1, TAG, "[hasMessage] device:" + mRemoteHostEndpointDevice.getName() + " origin:" + msg.getOrigin() + " receivedFrom:" + msg.getReceivedFrom() + " routeList:" + MeshMessage.serializeString(msg.getRouteList()));
        return mRemoteHostEndpointDevice.getName().equalsIgnoreCase(msg.getOrigin()) ||
                mRemoteHostEndpointDevice.getName().equalsIgnoreCase(msg.getReceivedFrom()) ||
                MeshMessage.isPeerInList(msg.getRouteList(), mRemoteHostEndpointDevice.getName());
    }

}
