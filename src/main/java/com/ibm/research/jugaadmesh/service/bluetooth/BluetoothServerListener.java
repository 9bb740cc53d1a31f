package com.ibm.research.jugaadmesh.service.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.util.UUID;

/**
 * Delegate to Layers above, triggered the moment a BluetoothSocket is accepted by the BluetoothServer.
 */
public interface BluetoothServerListener {
    /**
     * Socket is accepted from a client.
     * @param bluetoothSocket the accepted socket
     * @param uuid the UUID the socket was accepted on.
     */
    void onSocketAccepted(BluetoothSocket bluetoothSocket, UUID uuid);
}
