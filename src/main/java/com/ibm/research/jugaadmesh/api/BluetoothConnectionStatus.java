package com.ibm.research.jugaadmesh.api;

/**
 * Details of a Bluetooth connection event, passed with the Bluetooth connection status codes to
 * {@link JugaadMessageListener#onStatusReceived(int, BluetoothConnectionStatus)}.
 */
public class BluetoothConnectionStatus {
}
