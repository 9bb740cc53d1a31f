package com.ibm.research.jugaadmesh.service.nearby;

interface Scanner {
    /**
     * Callbacks for the start and stop of a scan and for the result of a device connection.
     */
    interface Listener {
        void onScanStopped(Scanner scanner, DevicesArrayAdapter adapter, boolean selected);
        void onScanStarted(Scanner scanner);
        void onDeviceConnectionResult(Scanner scanner);
    }
}
