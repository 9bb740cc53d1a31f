/*
 * Callbacks through which the controller's main-thread handler delivers mesh messages and numeric
 * status codes.
 */
package com.ibm.research.jugaadmesh.api;

public interface JugaadMessageListener {

    void onMessageReceived(MeshMessage message);

    void onStatusReceived(int msgCode);

    void onStatusReceived(int msgCode, String message);

    void onStatusReceived(int msgCode, BluetoothConnectionStatus connectionStatus);

}
