/*
 * Runs one advertise-and-discover round over Nearby Connections and collects the peers it meets
 * into a device adapter. Endpoints found by discovery are added as SERVER-role devices. Connection
 * requests that arrive while advertising become CLIENT-role devices, which the connection manager
 * accepts or rejects. A scan starts only when the Google API client is connected. It schedules its
 * own stopScan on the dispatch queue, and stopScan passes the collected devices to the listener.
 * Advertising and discovery both use the current strategy and the same service id string, which
 * lets instances of this code find one another.
 */
package com.ibm.research.jugaadmesh.service.nearby;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Strategy;
import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.queue.DispatchQueue;

import java.util.concurrent.CopyOnWriteArrayList;

class NearbyScanner implements Scanner {

    private static final String TAG = "NearbyScanner";

    private final Context context;
    private final Scanner.Listener listener;
    private final DispatchQueue queue;
    private ConnectionManager connManager;

    private GoogleApiClient client = null;
    /**
     * Used for both AdvertisingOptions and DiscoveryOptions, and never changed within this class,
     * so advertising and discovery always use the same strategy.
     */
    private Strategy currentStrategy = NearbyConstants.DEFAULT_STRATEGY;
    private DevicesArrayAdapter deviceArray;

    NearbyScanner(Context ctx, GoogleApiClient client, Listener listener, DispatchQueue queue, ConnectionManager connManager) {
        this.context = ctx;
        this.listener = listener;
        this.queue = queue;
        this.client = client;
        this.connManager = connManager;
        // The adapter wraps a CopyOnWriteArrayList, so discovery and connection callbacks can add
        // devices while other code iterates over the list without a
        // ConcurrentModificationException.
        deviceArray = new DevicesArrayAdapter(new CopyOnWriteArrayList<Device>());
        // Hands the connection manager the adapter's device list at construction, before any
        // discovery or advertising callback can add to it.
        this.connManager.setDevices(deviceArray.getDeviceList());
    }

    @Override
    public void startScan(final long duration) {
        // Clearing comes first, so the list is emptied even when the reconnect branch below
        // returns without scanning.
        deviceArray.clear();

        MessageManager.mLog(0, TAG, "[startScan], duration:" + duration +" verify device count [0]: "+ deviceArray.getCount());

        // When the client exists but is disconnected, the method only requests a reconnect and
        // returns. No discovery starts, no stopScan is scheduled and the listener hears nothing
        // from this call.
        if (client != null && !client.isConnected()) {
            MessageManager.mLog(0, TAG, "[startScan] GoogleApiClient attempting to re-connect...");
            client.reconnect();
            return;
        }
        if (client != null && client.isConnected()) {
            MessageManager.mLog(1, TAG, "[startScan] GoogleApiClient is connected, starting discovery");
            startDiscovery();
            listener.onScanStarted(NearbyScanner.this);

            // The timeout is relative to now: NearbyService passes NEARBY_SCANNER_DURATION_MILLIS,
            // so a value of 30000 ends discovery 30 s later and reports whatever was found in that
            // window.
            queue.dispatchAfter(duration, new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            });
        } else {
            // Only a null client can reach this branch. It is logged and not retried here.
            if (client == null) {
                MessageManager.mLog(3, TAG, "[startScan] GoogleAPIClient is null");
            }
        }
    }

    @Override
    public void stopScan() {
        MessageManager.mLog(0, TAG, "[stopScan]");

        // The listener receives the device list only while the client is still connected. The
        // timedOut argument is false on this path even when the call comes from the scheduled
        // timeout.
        if (client.isConnected()) {
            MessageManager.mLog(1, TAG, "[stopScan] stopping discovery");
            Nearby.Connections.stopDiscovery(client);
            listener.onScanStopped(NearbyScanner.this, deviceArray, false);
        }
        else {
            MessageManager.mLog(3, TAG, "[stopScan] GoogleAPIClient is not connected, could not issue stop");
        }
    }

    /**
     * Advertises under the default device name and the same service id that discovery searches
     * for. The result callback only logs whether advertising started.
     */
    void startAdvertising() {
        MessageManager.mLog(0, TAG, "[startAdvertising]");

        AdvertisingOptions options = null;
        options = new AdvertisingOptions(currentStrategy);

        ResultCallback advertisingResult =
                new ResultCallback<Connections.StartAdvertisingResult>() {
                    @Override
                    public void onResult(Connections.StartAdvertisingResult result) {
                        if (result.getStatus().isSuccess()) {
                            MessageManager.mLog(0, TAG, "[startAdvertising.onResult]  SUCCESS: localEndpointName: "+ result.getLocalEndpointName() );
                        } else {
                            MessageManager.mLog(1, TAG, "[startAdvertising.onResult]  NOT a SUCCESS, startAdvertisingResult.status: "+ result.getStatus() + " localEndpointName: "+ result.getLocalEndpointName() );
                        }
                    }
                };

        Nearby.Connections.startAdvertising(client, Utilities.getDefaultDeviceName(), "com.ibm.research.jugaadmesh",
                new ConnectionLifecycleCallback() {
                    @Override
                    public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {

                        MessageManager.mLog(1, TAG, "[startAdvertising.onConnectionInitiated] endpointId: "+endpointId+" connectionInfo.endpointName: "+connectionInfo.getEndpointName());
                        // A peer that opens a connection to this device is recorded in the CLIENT
                        // role and in DISCOVERING state before the connection manager rules on it.
                        Device device = new Device(connectionInfo.getEndpointName(), endpointId, Device.Role.CLIENT, deviceArray, connManager
                                ,client, Device.ConnectionState.DISCOVERING, context);
                        // Only a device that checkDevice approves is added to the list, moved to
                        // CONNECTING and accepted. A rejected device is refused and never enters
                        // the list.
                        if(connManager.checkDevice(deviceArray,device)) {
                            MessageManager.mLog(1, TAG, "[startAdvertising.onConnectionInitiated] accepting device:" + device.getName());
                            deviceArray.add(device);
                            device.setConnectionState(Device.ConnectionState.CONNECTING);
                            device.accept();
                        }
                        else {
                            MessageManager.mLog(1, TAG, "[startAdvertising.onConnectionInitiated] rejecting client device:" + device.getName());
                            device.reject();
                        }
                    }

                    @Override
                    public void onConnectionResult(String endpointId, ConnectionResolution connectionInfo) {
                        MessageManager.mLog(1, TAG, "[startAdvertising.onConnectionResult] endpointId: "+endpointId+" connectionInfo.status: "+connectionInfo.getStatus());
                        // A failed result is only logged. The listener is told only about
                        // successful connections.
                        if(connectionInfo.getStatus().isSuccess()) {
                            MessageManager.mLog(0, TAG, "[startAdvertising.onConnectionResult] succeeded to endpointId: "+endpointId+" connectionInfo.status: "+connectionInfo.getStatus());
                            listener.onDeviceConnectionResult(NearbyScanner.this);
                        }
                    }

                    @Override
                    public void onDisconnected(String endpointId) {
                        // The disconnected device is not removed from the list here. The next
                        // scan's clear removes it.
                        MessageManager.mLog(1, TAG, "[startAdvertising.onDisconnected] endpointId: "+endpointId);
                    }
                },
                options).setResultCallback(advertisingResult);
    }

    public DevicesArrayAdapter getDeviceArray(){
        return deviceArray;
    }

    private void startDiscovery() {
        MessageManager.mLog(0, TAG, "[startDiscovery]");

        // Discovery needs a connected client. Without one, nothing is started and no result
        // callback runs.
        if (!client.isConnected()) {
            return;
        }

        // Removes devices without a connection before discovery adds new ones. When called from
        // startScan, the list has already been fully cleared.
        deviceArray.clearDevicesWithNoConnection();
        DiscoveryOptions options = null;
        options = new DiscoveryOptions(currentStrategy);
        Nearby.Connections.startDiscovery(client, "com.ibm.research.jugaadmesh",
                endpointDiscoveryListener, options).
                setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (!status.isSuccess()) {
                    MessageManager.mLog(1, TAG, "[startDiscovery.onResult] Discovery result is NOT Successful:"+status.getStatusCode());
                } else {
                    MessageManager.mLog(1, TAG, "[startDiscovery.onResult] Discovery result is Successful");
                }
            }
        });
    }

    /**
     * The field initializer runs during construction, so this callback exists before
     * startDiscovery can pass it to Nearby.
     */
    private final EndpointDiscoveryCallback endpointDiscoveryListener = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo discoveredEndpointInfo) {
            MessageManager.mLog(1, TAG, "[onEndpointFound]  name: " + discoveredEndpointInfo.getEndpointName() +" : id: " + endpointId + " : serviceId: " +discoveredEndpointInfo.getServiceId());
            String endpointName = discoveredEndpointInfo.getEndpointName();

            // Discovered endpoints become SERVER-role devices in ADVERTISING state. They are added
            // without the checkDevice filter that incoming requests go through, and connection
            // attempts to them are made later by the listener.
            Device device = new Device(endpointName, endpointId, Device.Role.SERVER, deviceArray, connManager,client, Device.ConnectionState.ADVERTISING, context);
            deviceArray.add(device);
            MessageManager.mLog(0, TAG, "[onEndpointFound] total deviceArray [after add]: " + deviceArray.getCount());
        }

        @Override
        public void onEndpointLost(String endpointId) {
            // A lost endpoint stays in the device list until the next scan clears it.
            MessageManager.mLog(0, TAG, "[onEndpointLost] name: " + endpointId);
        }
    };
}
