/*
 * Starts and stops one BluetoothScanner, using its own running flag so repeated start or stop
 * calls are ignored. The service context also serves as the scanner's listener, so it must be a
 * BluetoothMeshService.
 */
package com.ibm.research.jugaadmesh.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.ibm.research.jugaadmesh.service.queue.DispatchQueue;

import java.util.List;
import java.util.UUID;

/**
 * Scan Bluetooth
 */

final class DiscoveryManager {
    private final Scanner bluetoothScanner;
    private boolean running;

    DiscoveryManager(BluetoothAdapter bluetoothAdapter, DispatchQueue dispatchQueue, Context serviceObj, List<UUID> uuids ) {

        bluetoothScanner = new BluetoothScanner(bluetoothAdapter, serviceObj, (BluetoothMeshService) serviceObj, dispatchQueue, uuids);



    }


    public void start() {
        if (!running) {
            running = true;

            nextState();
        }
    }

    public void stop() {
        if (running) {
            running = false;

            nextState();
        }
    }

    private void nextState() {
        if (!running) {
            bluetoothScanner.stopScan();

        } else {
            // 2 * 10000 = 20000, which the scanner splits into two halves of 10000.
            long timeForBlurtooth = 2 * 10000;

            bluetoothScanner.startScan(timeForBlurtooth);
        }
    }
}
