/*
 * Runs one timed Bluetooth scan cycle for the mesh service. startScan registers a receiver for
 * adapter and device broadcasts, asks the UI to make the device discoverable and dispatches
 * discovery onto the DispatchQueue. Discovery runs for half the requested duration; it is then
 * cancelled and the found devices go to BluetoothMeshService.processFoundDevice. After the second
 * half, stopScan unregisters the receiver, hands the devices over again and reports onScanStopped.
 * Only PHONE-class devices are kept and asked for their SDP UUIDs, and the UUID replies are
 * filtered against the configured list before reaching the listener. The context is cast to
 * BluetoothMeshService, so it must be one.
 */
package com.ibm.research.jugaadmesh.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.os.Parcelable;

import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.service.queue.DispatchQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * manage bluetooth discovery
 */

class BluetoothScanner implements Scanner {
    private static final String TAG = BluetoothScanner.class.getSimpleName();

    private BroadcastReceiver receiver;
    private final BluetoothAdapter adapter;
    private final Listener listener;
    private final DispatchQueue queue;
    private final Context context;
    /**
     * True from startScan until stopScan; both methods check it, so each acts only once per cycle.
     */
    private boolean running;
    private long duration; //how long to scan
    /**
     * Set when discovery begins in a cycle so that later scan-mode broadcasts do not restart it;
     * stopScan clears it.
     */
    private boolean discovered;
    /**
     * Holds the pending delayed step so stopScan can cancel it.
     */
    private Runnable stopCommand;
    private List<UUID> uuids = new ArrayList<>();
    /**
     * Copy-on-write iteration works on a snapshot, so queued runnables can walk the list while
     * broadcast handlers add devices.
     */
    private final List<BluetoothDevice> devicesDiscovered = new CopyOnWriteArrayList<>();

    BluetoothScanner(BluetoothAdapter adapter, Context context, Listener listener, DispatchQueue queue,
            List<UUID> uuids) {
        this.adapter = adapter;
        this.context = context;
        this.listener = listener;
        this.queue = queue;
        // Copying keeps later changes to the caller's list from altering the filter.
        this.uuids = new ArrayList<>(uuids);
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * The duration is split in half, e.g. 20000 gives 10000 of discovery followed by 10000 more
     * before stopScan.
     */
    public void startScan(long duration) {
        if (!running) {
            running = true;
            this.duration = duration;

            // Register for Bluetooth adapter and device broadcasts
            receiver = new BroadcastReceiver() {
                @Override
                @SuppressLint("HardwareIds")
                public void onReceive(Context context, Intent intent) {
                    BluetoothScanner.this.onReceive(intent);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_UUID);

            // Broadcast callbacks run on BluetoothMeshService.serviceHandler's thread.
            context.registerReceiver(receiver, filter, null, BluetoothMeshService.serviceHandler);

            //if it is not already in discoverable mode, ask it to be in that mode
            if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                makeDiscoverableIntent();
            }

            // make sure the adapter is enabled and its scan mode is not none
            if (!checkScanMode()) {
                // stop the scan
                queue.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                });
            } else {
                MessageManager.mLog(1, TAG, "[startScan] Adapter (" + adapter.getName() + ") bluetooth scan started");
                // Listener notification and discovery both run on the queue, after startScan has
                // returned.
                queue.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanStarted(BluetoothScanner.this);
                        startDiscovery();
                    }
                });
            }
        }
    }

    /**
     * Cancels the pending timer, resets the flags, unregisters the receiver and cancels discovery,
     * then queues the final hand-off of devices.
     */
    public void stopScan() {
        if (running) {
            // Cancelling keeps a delayed finishDiscovery or stopScan from firing into a later
            // cycle.
            queue.cancel(stopCommand);
            stopCommand = null;
            running = false;
            discovered = false;

            try {
                MessageManager.mLog(1, TAG, "[stopScan] unregistering Reciever for Bluetooth Scan");
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                MessageManager.mLog(1, TAG, "[stopScan] unregisterReciever exception: " + ex.getLocalizedMessage());
            }

            receiver = null;
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            queue.dispatch(new Runnable() {
                @Override
                public void run() {
                    MessageManager.mLog(1, TAG, "[dispatch] Adapter: " + adapter.getName() + ": bluetoothScanner stopped");

                    // Every device gathered in the cycle is passed on here. That includes ones
                    // added after finishDiscovery, such as devices seen through ACL connections.
                    for (BluetoothDevice device : devicesDiscovered) {
                        BluetoothMeshService driver = (BluetoothMeshService) context;
                        if (device != null) {

                            driver.processFoundDevice(device);
                        }
                    }
                    listener.onScanStopped(BluetoothScanner.this, false);
                }
            });
        }
    }

    /**
     * Called both from startScan's queued runnable and from scanModeChanged; the discovered flag
     * limits it to one run per cycle.
     */
    private void startDiscovery() {
        // sanity checks
        if (!running || discovered) {
            return;
        }
        discovered = true;

        // The service's outgoing messages are queued before discovery begins.
        queue.dispatch(new Runnable() {
            @Override
            public void run() {
                ((BluetoothMeshService) context).sendMessages();
            }
        });
        // remove already discovered devices from the list
        devicesDiscovered.clear();
        // start discovery
        if (!adapter.isDiscovering() && !adapter.startDiscovery()) {
            // Reached only when the adapter was not already discovering and startDiscovery
            // returned false. A discovery already in progress is reused and the timers are still
            // set.
            stopScan();
        } else {
            // Integer halves: a duration of 20001 gives two waits of 10000 each.
            stopCommand = queue.dispatchAfter(this.duration / 2, new Runnable() {
                @Override
                public void run() {

                    finishDiscovery();
                    // Replacing stopCommand lets stopScan cancel this second timer as well.
                    stopCommand = queue.dispatchAfter(BluetoothScanner.this.duration / 2, new Runnable() {
                        @Override
                        public void run() {
                            stopScan();
                        }
                    });
                }
            });
        }

    }

    /**
     * Does nothing unless the adapter is still discovering, so no devices are handed over in that
     * case.
     */
    private void finishDiscovery() {
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            MessageManager.mLog(1, TAG, "[finishDiscovery] Adapter(" + adapter.getName() + ")");
            queue.dispatch(new Runnable() {
                @Override
                public void run() {

                    for (BluetoothDevice device : devicesDiscovered) {
                        BluetoothMeshService driver = (BluetoothMeshService) context;
                        if (device != null) {
                            driver.processFoundDevice(device);
                        }
                    }

                }
            });
        }
    }

    /**
     * Requires an active scan, an enabled adapter and a scan mode other than none.
     */
    private boolean checkScanMode() {
        return running &&
                adapter.isEnabled() &&
                adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_NONE;
    }

    /**
     * Routes each broadcast by its action string; actions not listed are ignored.
     */
    private void onReceive(Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
            scanModeChanged(intent);

        } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
            actionFound(intent);

        } else if (intent.getAction().equals(BluetoothDevice.ACTION_UUID)) {
            actionUUID(intent);
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            connected(intent);
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            disconnected(intent);
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
            disconnectRequested(intent);
        }

    }

    /**
     * An ACL connection is handled like a discovery hit: PHONE-class devices get a UUID fetch and
     * join the list.
     */
    private void connected(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            // Do nothing. no device was discovered
        } else {

            MessageManager.mLog(1, TAG, "[connected] Adapter: " + adapter.getName() + "::  discovered device: " + device.getName() + "::" + device.getAddress());
            if (isAndroid(device)) {

                {
                    // The SDP reply arrives later as an ACTION_UUID broadcast, which actionUUID
                    // handles.
                    device.fetchUuidsWithSdp();
                }

                // BluetoothDevice equality compares addresses, so this check keeps one entry per
                // address.
                if (devicesDiscovered.contains(device)) {

                } else {
                    devicesDiscovered.add(device);
                }
            }
            MessageManager.mLog(1, TAG, "[acl connected] Adapter: " + adapter.getName() + "::  discovered device: " + device.getName() + "::" + device.getAddress());

        }
    }

    /**
     * Both a completed disconnect and a disconnect request reach the listener as
     * onDisconnectRequest.
     */
    private void disconnected(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            // Do nothing. no device was discovered
        } else {

            MessageManager.mLog(1, TAG, "[acl disconnected] Adapter: " + adapter.getName() + "::  discovered device: " + device.getName() + "::" + device.getAddress());
            queue.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnectRequest(device);
                }
            });
        }
    }

    private void disconnectRequested(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            // Do nothing. no device was discovered
        } else {

            MessageManager.mLog(1, TAG, "[acl disconnectRequested] Adapter: " + adapter.getName() + "::  discovered device: " + device.getName() + "::" + device.getAddress());
            queue.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnectRequest(device);
                }
            });
        }
    }

    private void scanModeChanged(Intent intent) {
        // A missing extra yields -1, which matches none of the branches below.
        int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
        if (scanMode != -1) {
            MessageManager.mLog(1, TAG, "[scanModeChanged]  Adapter: " + adapter.getName() + " :: scan mode changed (possible discoverable");
        }
        if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            startDiscovery();
        }
        // When the device is connectable but no longer discoverable, discoverability is requested
        // again and discovery starts anyway.
        if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
            //the device is connectable but no longer discoverable
            makeDiscoverableIntent();
            startDiscovery();
        }
        // Hands over devices early, but the timers keep running and stopScan still fires.
        if (scanMode == BluetoothAdapter.SCAN_MODE_NONE) {
            //neither connectable nor discoverable
            finishDiscovery();
        }
    }

    private void actionFound(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {

            // Do nothing. no device was discovered
        } else {
            MessageManager.mLog(1, TAG, "[actionFound] Adapter: " + adapter.getName() + "::  discovered device: " + device.getName() + "::" + device.getAddress());
            if (isAndroid(device)) {
                device.fetchUuidsWithSdp();


                if (devicesDiscovered.contains(device)) {
                    // do nothing
                } else {
                    devicesDiscovered.add(device);
                }
            }
        }
    }

    private void actionUUID(Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            MessageManager.mLog(1, TAG, "[actionUUID] Adapter: " + adapter.getName() + " {device: NULL}");
            return;
        }

        Parcelable[] parcelables = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
        if (parcelables == null) {
            MessageManager.mLog(1, TAG, "[actionUUID] Adapter: " + adapter.getName() + " {" + device.getName() + "} has no UUIDS");
            return;
        }
        // Keep only the UUIDs this scanner is looking for
        List<String> deviceUuids = new ArrayList<>();
        for (Parcelable parcelable : parcelables) {
            // UUID parsing ignores case and UUID equality compares values, so upper-casing only
            // affects the strings the listener receives.
            String uuidString = parcelable.toString().toUpperCase(Locale.getDefault());
            UUID uuid = UUID.fromString(uuidString);
            if (uuids.contains(uuid)) {
                deviceUuids.add(uuidString);
            }
        }

        // The listener is called only when at least one UUID matches the configured list.
        if (!deviceUuids.isEmpty()) {
            queue.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceUuidsDiscovered(BluetoothScanner.this, device, deviceUuids);
                }
            });
        }
    }


    /**
     * Accepts any device whose major class is PHONE, whatever it runs.
     */
    private boolean isAndroid(BluetoothDevice device) {
        boolean isProperDevice = false;
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        int deviceClass = bluetoothClass.getMajorDeviceClass();
        if (deviceClass == BluetoothClass.Device.Major.PHONE) {
            MessageManager.mLog(1, TAG, "[onReceive] Adapter: " + adapter.getName() + " found Android device name: " + device.getName());
            isProperDevice = true;
        }
        return isProperDevice;
    }

    /**
     * Posts a message with a fixed what code for the UI handler. If no UI handler is set, nothing
     * is sent and the scan mode stays as it is.
     */
    private void makeDiscoverableIntent() {

        // ask the UI to make the device discoverable
        MessageManager.mLog(1, TAG, "[makeDiscoverableIntent] Adapter: " + adapter.getName() + " called");
        Message msg = Message.obtain();
        msg.what = 4122;
        if (JugaadMeshController.uiHandler != null) {
            JugaadMeshController.uiHandler.sendMessage(msg);
        }
    }
}
