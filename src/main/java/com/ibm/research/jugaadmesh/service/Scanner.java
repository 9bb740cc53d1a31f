/*
 * Contract for a Bluetooth scanner that runs for a given duration. A Listener receives scan start
 * and stop, disconnects and matching service UUIDs.
 */
package com.ibm.research.jugaadmesh.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Scans for Bluetooth devices.
 */

public interface Scanner {

    public BluetoothAdapter getAdapter();

    public void startScan(long duration);

    public void stopScan();

    /**
     * Callbacks notified by the scanner.
     */
    public interface Listener {
        public void onScanStarted(Scanner scanner);

        /**
         * BluetoothScanner always passes false for forced.
         */
        public void onScanStopped(Scanner scanner, boolean forced);

        public void onDisconnectRequest(BluetoothDevice device);

        public void onDeviceUuidsDiscovered(Scanner scanner, BluetoothDevice device, List<String> deviceUuids);

    }

}
