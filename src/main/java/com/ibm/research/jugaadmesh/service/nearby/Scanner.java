package com.ibm.research.jugaadmesh.service.nearby;

interface Scanner {
    /**
     * Scans for duration milliseconds, then stops as stopScan does.
     */
    void startScan(long duration);

    /**
     * Stops the scan and reports the devices found to the listener.
     */
    void stopScan();

    /**
     * Callbacks for the start and stop of a scan and for the result of a device connection.
     */
    interface Listener {
        void onScanStopped(Scanner scanner, DevicesArrayAdapter adapter, boolean selected);
        void onScanStarted(Scanner scanner);
        void onDeviceConnectionResult(Scanner scanner);
    }
}
