/*
 * Runs an Android background service that keeps a Bluetooth RFCOMM mesh alive: it listens on a
 * fixed set of service UUIDs, opens outgoing connections to found devices, and relays framed text
 * messages over every open connection. onStartCommand starts a looper thread whose static
 * serviceHandler turns request codes into calls to writeMessage, sendMessages, startService or
 * shutdown. startService launches one AcceptThread per UUID plus a DiscoveryManager; any socket
 * won by a ConnectThread or AcceptThread is handed to a ConnectedThread stored in connectedThreads
 * under the remote address. Each outgoing message is its UTF-8 text followed by one 0xFF byte, and
 * ConnectedThread reads up to that byte, rebuilds the MeshMessage and passes it to MessageManager.
 * Two minutes after each start a timer flushes messages, shuts down and ten seconds later posts a
 * start request again, so the service runs in repeating cycles.
 */
package com.ibm.research.jugaadmesh.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.service.queue.DispatchQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This service handles the native bluetooth interactions of the mesh:
 * <p>
 * 1. Discovery of nearby devices
 * 2. Client and server connections to the devices in range
 * 3. Sending the active and unsent messages over every connection and passing received messages on
 * to the message manager.
 * <p>
 * The service is started "sticky" -- it keeps running in the background once started.
 */
public class BluetoothMeshService extends Service implements Scanner.Listener {
    private static final String TAG = BluetoothMeshService.class.getSimpleName();

    /**
     * Bound to the looper of the thread that constructs the service, which on Android is the main
     * thread; startService posts its two-minute cycle timer here and onDestroy drops everything
     * still pending on it.
     */
    private final Handler handler = new Handler();  // runs the delayed shutdown
    /**
     * Handed only to DiscoveryManager; this class posts nothing to it itself.
     */
    private final DispatchQueue dispatchQueue = new DispatchQueue();

    /**
     * Volatile because AcceptThread loops, timer threads and the service thread read it without a
     * lock; it gates sendMessages, status, checkServer and AcceptThread admission, and shutdown
     * clears it before cancelling anything.
     */
    private volatile boolean isServiceRunning = false;

    /**
     * Kept so onDestroy can unregister the same receiver instance.
     */
    private BroadcastReceiver receiver;
    /**
     * Null on hardware without Bluetooth; startService then skips every server, discovery and send
     * step.
     */
    private final BluetoothAdapter mAdapter;

    /**
     * Static and assigned by ServiceThread once its looper is prepared; onStartCommand polls until
     * it is non-null, and registerBluetoothAdapterReceiver passes it as the broadcast scheduler,
     * which means the main thread is used if it is still null at that call.
     */
    public static Handler serviceHandler;  // where messages to get pushed to radio by connections are pushed

    /**
     * Used only in log lines; keeps the default when the adapter is missing.
     */
    private String adapterName = "UNKNOWN";

    /**
     * Outgoing attempts keyed by device address concatenated with the UUID string, so one device
     * found with four UUIDs yields four entries.
     */
    private Map<String, ConnectThread> connectThreads;   // Client

    /**
     * One listening thread per entry in servers.
     */
    private Map<UUID, AcceptThread> acceptThreads;  // Server
    /**
     * Connection admission checks this map by address, so at most one live connection per remote
     * device is admitted through the connected paths.
     */
    private Map<String, ConnectedThread> connectedThreads; // After connected either as client or server.

    /**
     * Messages written while no connection existed; sendMessages writes them to the first
     * connection it visits and then replaces the list with an empty one.
     */
    private List<MeshMessage> unsentMessages;

    /**
     * Null until startService runs; writeMessage, sendMessages and ConnectedThread.run all
     * dereference it, so a start must come first.
     */
    private MessageManager mmInstance;

    /**
     * The same UUIDs are used for listening, for outgoing connections and for discovery.
     */
    private final List<UUID> servers;

    /**
     * Checked when an outgoing connection is admitted and before checkServer restarts a stopped
     * listener; incoming connections admitted by AcceptThread.connected are not counted against
     * it.
     */
    private final int connectedThreadLimit; // max number of connected threads

    /**
     * Recreated on every startService and stopped by shutdown.
     */
    private DiscoveryManager discoveryManager;

    /**
     * The maps are built here, not only in startService, so shutdown and onDestroy can iterate
     * them even when no start ever succeeded; concurrent collections let connection threads add
     * and remove entries while loops over them run.
     */
    public BluetoothMeshService() {
        connectThreads = new ConcurrentHashMap<>();
        connectedThreads = new ConcurrentHashMap<>();
        acceptThreads = new ConcurrentHashMap<>();
        servers = new CopyOnWriteArrayList<>();

        unsentMessages = new CopyOnWriteArrayList<>();

        // getDefaultAdapter returns null on devices without Bluetooth, in which case the name
        // stays at its default.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) adapterName = mAdapter.getName();


        // Either API-level branch registers the same four service UUIDs in the same order and a
        // limit of four.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            /* Connectable UUIDs */
            servers.add(UUID.fromString("b7746a40-c758-4868-aa19-7ac6b3475dfc"));
            servers.add(UUID.fromString("2d64189d-5a2c-4511-a074-77f199fd0834"));
            servers.add(UUID.fromString("e442e09a-51f3-4a7b-91cb-f638491d1412"));
            servers.add(UUID.fromString("a81d6504-4536-49ee-a475-7d96d09439e4"));


            connectedThreadLimit = 4;   // When we are a client, how many devices do we want to connect to.
        } else {

            /* Connectable UUIDs */
            servers.add(UUID.fromString("b7746a40-c758-4868-aa19-7ac6b3475dfc"));
            servers.add(UUID.fromString("2d64189d-5a2c-4511-a074-77f199fd0834"));
            servers.add(UUID.fromString("e442e09a-51f3-4a7b-91cb-f638491d1412"));
            servers.add(UUID.fromString("a81d6504-4536-49ee-a475-7d96d09439e4"));

            connectedThreadLimit = 4;   // max connections when this thread is acting as client.
            // Otherwise incoming from others are unlimited.
        }

    }

    /**
     * Reads the volatile flag without locking, so it may be polled from any thread.
     */
    public boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * Synchronized writer; shutdown, onStartCommand, the service handler and
     * checkStartServiceConditions also assign the field directly.
     */
    public synchronized void isServiceRunning(boolean state) {
        isServiceRunning = state;
    }

    /*  Scanner Listener */

    @Override
    public void onScanStarted(Scanner scanner) {
        // Scan callbacks in this class only log; they start no connections.
        MessageManager.mLog(1,TAG,"[onScanStarted] "+ scanner.getAdapter().getName());

    }

    @Override
    public void onScanStopped(Scanner scanner, boolean forced) {
        MessageManager.mLog(1,TAG,"[onScanStopped] Adapter: "+ scanner.getAdapter().getName());
    }

    @Override
    public void onDeviceUuidsDiscovered(final Scanner scanner, BluetoothDevice device, final List<String> uuidsStrings) {
        // Discovered UUIDs are only logged here; connection attempts are made by
        // processFoundDevice, not by this callback.
        MessageManager.mLog(1,TAG,"[onDeviceUuidsDiscovered] Adapter: "+ scanner.getAdapter().getName());
    }

    @Override
    public void onDisconnectRequest(final BluetoothDevice device) {
        MessageManager.mLog(1,TAG,"[onDisconnectRequest] Device: "+device.getName());

        // Removing the entry before cancelling keeps the closing thread out of the status() scan
        // that cancel triggers and out of any later sendMessages loop.
        ConnectedThread ct = connectedThreads.remove(device.getAddress());
        if (ct != null) {
            ct.interrupt();
            ct.cancel();
        }
    }


    /**
     * Starts one ConnectThread per server UUID toward a device that has no live connection, first
     * cancelling any older attempt under the same keys; once one UUID connects,
     * ConnectThread.connected closes the other sockets because the address is then present in
     * connectedThreads.
     */
    public void processFoundDevice(BluetoothDevice device) {
        if (device == null) return;
        // Devices that report no Bluetooth class are skipped entirely and get no connection
        // attempt.
        if (device.getBluetoothClass() == null) return;

        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // The class test only affects logging; every device with a class goes on to the connection
        // step below.
        if (bluetoothClass.getMajorDeviceClass() == 512) {  // 512 - phone
            MessageManager.mLog(1, TAG, "[processFoundDevice] Adapter: " + adapterName + " found Android device name: " + device.getName());
        }

        // Check if we are not already connected
        String deviceAddress = device.getAddress();
        // A device that already has a ConnectedThread gets no new attempts, so repeated discovery
        // results for it do nothing.
        if (!connectedThreads.containsKey(deviceAddress)) {
            // Clears an attempt stored under the bare address, separately from the
            // address-plus-UUID keys handled below.
            if (connectThreads.containsKey(deviceAddress)) {    // Do we already have a client thread?
                ConnectThread connectThread = connectThreads.get(deviceAddress);
                if (connectThread != null) {
                    connectThread.cancel();
                    connectThread.interrupt();
                    connectThreads.remove(deviceAddress);
                }
            }
            for (UUID uuid : servers) {
                // Closing the previous attempt on the same address and UUID keeps at most one
                // pending socket per pair; cancel sleeps one second when that attempt has a
                // socket, so this loop can block its caller for about a second per UUID.
                ConnectThread previous = connectThreads.remove(deviceAddress + uuid);
                if (previous != null) {
                    previous.cancel();
                    previous.interrupt();
                }
                ConnectThread connectThread = new ConnectThread(uuid, device);
                connectThread.start();                              // ConnectThread object will call back to update the hashtable
                connectThreads.put(deviceAddress + uuid, connectThread);
            }
        }


    }

    /*  Service Setup  */


    private boolean checkStartServiceConditions() {

        // Returns true only when an adapter exists, the BLUETOOTH permission is granted and the
        // adapter is enabled; a disabled adapter also forces a shutdown of anything already
        // running.
        boolean permission = false;
        if (mAdapter == null) {
            MessageManager.mLog(Log.DEBUG,TAG,"[startServer] BluetoothAdapter is NULL");
        } else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    // Alert UI not permission
                    Message msg = Message.obtain(null, 4141, 0, 0);
                    // The missing-permission case only notifies the UI handler; the method still
                    // returns false and startService then starts no threads.
                    JugaadMeshController.uiHandler.sendMessage(msg);
                } else {
                    permission = true;
                }
            if (mAdapter.isEnabled()) {
                MessageManager.mLog(1,TAG,"[startServer] Adapter: " + adapterName + " is enabled...");
            } else {
                MessageManager.mLog(1,TAG,"[startServer] Adapter: " + adapterName + " is NOT enabled...");
                // Even with permission granted, a disabled adapter clears the running flag and the
                // result, and shutdown cancels existing threads.
                isServiceRunning = false;
                permission = false;
                shutdown();
            }
        }
        return permission;
    }

    /**
     * Logs the state of the threads and restarts stopped server threads when nothing is connected.
     */
    private synchronized void status() {
        // Does nothing once the service is stopped, which makes the status() call inside each
        // ConnectedThread.cancel a no-op during shutdown.
        if (isServiceRunning()) {
            if (acceptThreads == null) acceptThreads = new ConcurrentHashMap<>();
            if (connectThreads == null) connectThreads = new ConcurrentHashMap<>();
            if (connectedThreads == null) connectedThreads = new ConcurrentHashMap<>();

            // Only logs null threads or sockets; nothing is removed here.
            for (ConnectedThread ct : connectedThreads.values()) {
                if (ct == null) MessageManager.mLog(1,TAG,"connectedThread null");
                if (ct != null) {
                    if (ct.mmSocket == null) MessageManager.mLog(1,TAG,"socket null");
                }
            }
            for (AcceptThread st : acceptThreads.values()) {
                if (st.isRunning) {
                    MessageManager.mLog(1,TAG,"[status] adapter: " + adapterName + " server is running for UUID: " + st.uuid);
                } else {
                    // Stopped listeners are restarted here only when no connection at all is open;
                    // with one connection still up they wait for checkServer instead.
                    if (connectedThreads.size() == 0) {
                        UUID oldUuid = st.uuid;
                        // Removing and re-adding under the same key during iteration is allowed on
                        // a ConcurrentHashMap, whose iterators are weakly consistent and do not
                        // throw.
                        AcceptThread serverThread = acceptThreads.remove(st.uuid);
                        // cancel closes the old server socket after a one-second pause, which also
                        // fails a blocking accept on that socket.
                        serverThread.interrupt();
                        serverThread.cancel();
                        serverThread = new AcceptThread(oldUuid);
                        serverThread.start();
                        acceptThreads.put(oldUuid, serverThread);
                    }
                }
            }
        }
    }

    private long getUTCTime() {
        // getTimeInMillis is milliseconds since the epoch regardless of the zone, so the GMT
        // calendar only makes that explicit; the value stamps arrival time on received messages.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
    }



    /*  Message Management */

    private void writeMessage(MeshMessage meshMessage) {
        MessageManager.mLog(1,TAG,"[writeMessage] Adapter: " + adapterName + " WRITING OUT MESHMESSAGES");
        if (connectedThreads.size() == 0) {
            MessageManager.mLog(1,TAG,"[writeMessage] Adapter: " + adapterName + " saving unsent message...");
            mmInstance.addBTMessage(meshMessage, JugaadMesh.ArrivedVia.VIA_SELF);
            unsentMessages.add(meshMessage);
        } else {
            mmInstance.addBTMessage(meshMessage, JugaadMesh.ArrivedVia.VIA_SELF);   // add it to the in-memory store and UI.
            // Queued messages pass through addBTMessage a second time here, just before
            // sendMessages writes them out.
            if (unsentMessages.size() > 0) {
                for (MeshMessage mm : unsentMessages) {
                    mmInstance.addBTMessage(mm, JugaadMesh.ArrivedVia.VIA_SELF);
                }
            }
            sendMessages();
        }
    }

    /**
     * Sending an entire stack of messages over each connected socket.
     */
    synchronized void sendMessages() {
        if (!isServiceRunning()) {
            for (ConnectedThread connectedThread : connectedThreads.values()) {
                if (connectedThread.isRunning) {
                    MessageManager.mLog(1,TAG,"[sendMessages] Adapter: " + adapterName + " Service is not Running : A connected Thread is running.  Device: " + connectedThread.mmSocket.getRemoteDevice().getName());
                    connectedThread.interrupt();
                    connectedThread.cancel();
                }
                // Each entry is removed whether or not its thread was still running, leaving the
                // map empty.
                connectedThreads.remove(connectedThread.mmSocket.getRemoteDevice().getAddress());
            }
        } else {
            if (connectedThreads == null) connectedThreads = new ConcurrentHashMap<>();
            MessageManager.mLog(1,TAG,"[sendMessages] Adapter: " + adapterName + " Number of connected threads: " + connectedThreads.size());
            for (ConnectedThread connectedThread : connectedThreads.values()) {
                MessageManager.mLog(1,TAG,"[sendMessages] Adapter: " + adapterName + " Number of unsent messages: " + unsentMessages.size());
                // The unsent list is replaced after the first connection visited, so with three
                // connections and two queued messages only the first one receives the queued
                // messages, while all three receive the active alerts below.
                if (unsentMessages.size() > 0) {
                    for (MeshMessage meshMessage : unsentMessages) {
                        if (!meshMessage.hasExpired()) {
                            String data = meshMessage.toStringForSending();
                            // A message whose serialization is null is skipped here, with no
                            // delimiter written.
                            if (data != null) {
                                // The delimiter is 0xFF; that byte value cannot occur in valid
                                // UTF-8, so it cannot appear inside an encoded message and split a
                                // frame early.
                                byte[] myBytes = new byte[]{(byte) 255};
                                try {
                                    byte[] sendBytes = data.getBytes("UTF-8");
                                    // A failed write cancels this ConnectedThread (with its
                                    // one-second pause) but leaves it in the map, so later writes
                                    // in this loop go to a closed socket and cancel it again.
                                    connectedThread.write(sendBytes);
                                    connectedThread.write(myBytes);
                                } catch (UnsupportedEncodingException e) {
                                    MessageManager.mLog(Log.DEBUG,TAG,"[sendMessage]  Adapter: " + adapterName + " Exception: " + e.getLocalizedMessage());
                                }
                            }
                        } else {
                            MessageManager.mLog(Log.DEBUG,TAG,"[sendMessage] Adapter: " + adapterName + " meshMessage is expired " + meshMessage.getMessageID());
                        }
                    }
                    // Replacing rather than clearing means later connections in this same loop see
                    // an empty list.
                    unsentMessages = new CopyOnWriteArrayList<>();  // clearing out the unsent messages we want to bootstrap in the mesh.
                }
                // The active alert map is fetched once per connection, so every connection gets
                // every unexpired alert on each call.
                ConcurrentHashMap<String, MeshMessage> msgMap = mmInstance.getActiveAlertsMap();
                MessageManager.mLog(1,TAG,"[sendMessages] Adapter: " + adapterName + " Number of messages: " + msgMap.size());
                for (MeshMessage meshMessage : msgMap.values()) {
                    if (!meshMessage.hasExpired()) {
                        String data = meshMessage.toStringForSending();
                        MessageManager.mLog(1,TAG,"[sendMessage] Adapter: " + adapterName + " to device: " + connectedThread.mmSocket.getRemoteDevice().getName() + " start write message  " + meshMessage.getMessageID());
                        byte[] myBytes = new byte[]{(byte) 255};
                        try {
                            // Here a null serialization becomes an empty payload, so the peer
                            // receives a lone delimiter and an empty frame.
                            byte[] sendBytes = data != null ? data.getBytes("UTF-8") : new byte[]{};
                            MessageManager.mLog(1,TAG,"[sendMessage] Adapter: " + adapterName + " to device: " + connectedThread.mmSocket.getRemoteDevice().getName() + " write bytes with size: " + sendBytes.length);
                            connectedThread.write(sendBytes);
                            connectedThread.write(myBytes);
                        } catch (UnsupportedEncodingException e) {
                            MessageManager.mLog(Log.DEBUG,TAG,"[sendMessage]  Adapter: " + adapterName + " Exception: " + e.getLocalizedMessage());
                        }
                    } else {
                        MessageManager.mLog(Log.DEBUG,TAG,"[sendMessage] Adapter: " + adapterName + " meshMessage is expired " + meshMessage.getMessageID());
                    }
                }
            }
        }
    }
    /*  Check methods  */

    /**
     * Cancels and removes connected threads that are no longer running.
     */
    private synchronized void checkClient() {
        MessageManager.mLog(1,TAG,"[checkClient] Adapter: " + adapterName + ": Checking client connected threads...");

        // Removing keys while iterating the key set is permitted on a ConcurrentHashMap.
        for (String key : connectedThreads.keySet()) {
            ConnectedThread c = connectedThreads.get(key);
            if (!c.isRunning) {
                c.interrupt();
                c.cancel();
                connectedThreads.remove(key);
            }
        }
    }

    /**
     * Replaces each listener that reports not running, but only while fewer connections than
     * connectedThreadLimit are open; with four connections open a stopped listener is removed and
     * left down.
     */
    private synchronized void checkServer() {
        if (isServiceRunning()) {
            Iterator<AcceptThread> i = acceptThreads.values().iterator();
            while (i.hasNext()) {
                AcceptThread acceptThread = i.next();
                if (!acceptThread.isRunning) {
                    MessageManager.mLog(1,TAG,"[checkServer] Adapter: " + adapterName + ": Server thread will be reset..");
                    UUID oldUuid = acceptThread.uuid;
                    acceptThread.interrupt();
                    acceptThread.cancel();
                    // Guards the removal; the entry is removed by its UUID key whenever the map
                    // still holds anything.
                    if (!acceptThreads.isEmpty()) {
                        acceptThreads.remove(acceptThread.uuid);
                    }

                    if (connectedThreads.size() < connectedThreadLimit) {
                        acceptThread = new AcceptThread(oldUuid);
                        acceptThread.start();
                        acceptThreads.put(oldUuid, acceptThread);
                    }
                }
            }
        }
    }


    /*  Start Service  */

    private void registerBluetoothAdapterReceiver() {
        // Dispatches the adapter state broadcast and the low-battery broadcast to their handlers;
        // other actions are ignored.
        receiver = new BroadcastReceiver() {
            @SuppressLint("HardwareIds")
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    actionStateChanged(intent);
                } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                    actionBatteryChanged(intent);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        // The null permission argument requires no permission of the sender; the scheduler
        // argument makes onReceive run on serviceHandler's thread when that handler exists.
        registerReceiver(receiver, filter, null,serviceHandler);
    }

    /**
     * Starts the server threads and discovery if the start conditions hold, and schedules a shutdown
     * after a timeout.
     */
    void startService() {
        MessageManager.mLog(Log.DEBUG,TAG,"[startServer] Adapter: " + adapterName + " start");

        // Runs before mmInstance is set, and may itself call shutdown when the adapter is off.
        boolean permission = checkStartServiceConditions();

        // The message manager is fetched even when the checks fail, so writeMessage and
        // sendMessages can still use it.
        mmInstance = MessageManager.getInstance(getApplicationContext());
        if (mAdapter == null) {
            MessageManager.mLog(Log.DEBUG,TAG,"[startServer] Adapter: " + adapterName + " device doesn't have a bluetooth adapter:  'isServiceRunning()' is false");
        } else {
            // Created whenever an adapter exists but started only when the checks pass; shutdown
            // stops it either way.
            discoveryManager = new DiscoveryManager(mAdapter, dispatchQueue, this,servers);
            if (!permission ) {
                MessageManager.mLog(Log.DEBUG,TAG,"[startServer] Adapter: " + adapterName + " 'isServiceRunning() is false");
            } else {
                MessageManager.mLog(1,TAG,"[startServer] Adapter: " + adapterName + " 'isServiceRunning() is true");
                // Fresh maps drop references to threads from the previous cycle, which the timer
                // path has already cancelled through shutdown.
                acceptThreads = new ConcurrentHashMap<>();
                connectThreads = new ConcurrentHashMap<>();
                connectedThreads = new ConcurrentHashMap<>();

                for (UUID uuid : servers) {
                    AcceptThread acceptThread = new AcceptThread(uuid);
                    acceptThread.start();
                    acceptThreads.put(uuid, acceptThread);
                }

                discoveryManager.start();

                // Right after starting, the listeners are running and no connections exist yet, so
                // these checks and the send usually only log.
                checkServer();
                checkClient();
                sendMessages();

                // Shut down after 2 minutes
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isServiceRunning()) {
                            // The work runs on a new thread because every cancel it reaches sleeps
                            // one second before closing a socket, which would otherwise stall the
                            // looper this handler runs on.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessages();
                                    status();
                                    shutdown();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The service handler treats this request code as a
                                            // start: it sets the running flag and calls
                                            // startService.
                                            serviceHandler.sendMessage(Message.obtain(null, 10061, 0, 0));
                                        }
                                    }, TimeUnit.SECONDS.toMillis(10));
                                }
                            }).start();
                        }

                    }
                }, 120000);     // 2 minutes = 120 seconds * 1000 milliseconds
            }
        }
    }


    @Override
    public boolean stopService(Intent name) {
        shutdown();
        return super.stopService(name);
    }

    /**
     * Clearing the flag first makes AcceptThread loops exit after their current accept fails and
     * turns the status() call inside each ConnectedThread.cancel into a no-op; because each cancel
     * with a socket sleeps one second, four listeners, two connections and four pending attempts
     * can hold this method for about ten seconds.
     */
    private synchronized void shutdown() {
        isServiceRunning = false;

        MessageManager.mLog(Log.DEBUG,TAG,"[shutdown] Adapter: " + adapterName + " Shutting down Discovery Manager...");
        if (discoveryManager != null) discoveryManager.stop();

        MessageManager.mLog(Log.DEBUG,TAG,"[shutdown] Adapter: " + adapterName + " Clearing Thread pools...");
        for (ConnectedThread ct : connectedThreads.values()) {
            ct.cancel();
            ct.interrupt();
        }

        for (ConnectThread ct : connectThreads.values()) {
            ct.cancel();
            ct.interrupt();
        }

        for (AcceptThread st : acceptThreads.values()) {
            st.cancel();
            st.interrupt();
        }

        // Recreate the in memory registry
        acceptThreads = new ConcurrentHashMap<>();
        connectThreads = new ConcurrentHashMap<>();
        connectedThreads = new ConcurrentHashMap<>();
    }

    /**
     * After 100 ms notifies the UI and shuts down; both steps happen only when the controller's UI
     * handler is set, otherwise the low-battery broadcast has no effect.
     */
    private void actionBatteryChanged(Intent intent) {
        // Notify the UI and shut down after a short delay of 100 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (JugaadMeshController.uiHandler != null) {
                    Message msg = Message.obtain(null, 4126, 0, 0);
                    JugaadMeshController.uiHandler.sendMessage(msg);
                    shutdown();
                }
            }
        },100);
    }

    /**
     * Turning off only clears the running flag and notifies the UI, so open sockets fail on their
     * own; turning on restarts the service after 500 ms; all other states are only logged.
     */
    private void actionStateChanged(Intent intent) {
        // ERROR is the fallback when an extra is absent, which matches neither branch below.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
        MessageManager.mLog(1,TAG,"[actionStateChanged] Adapter: " + mAdapter.getName() + ":: currentState: " + state + " : previousState: " + previousState);

        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            MessageManager.mLog(1,TAG,"[actionStateChanged] Adapter: " + mAdapter.getName() + ":: Turning off, setting isServiceRunning' to false");
            isServiceRunning(false);
            if (JugaadMeshController.uiHandler != null) {
                Message msg = Message.obtain(null, 4143, 0, 0);
                JugaadMeshController.uiHandler.sendMessage(msg);
            }
        } else if (state == BluetoothAdapter.STATE_ON) {
            MessageManager.mLog(1,TAG,"[actionStateChanged] Adapter: " + mAdapter.getName() + ":: Turning on, setting isServiceRunning' to true");

            final Handler handler = new Handler();
            // The 500 ms delay lets the adapter settle after reporting on before servers and
            // discovery start.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isServiceRunning(true);
                    startService();
                    if (JugaadMeshController.uiHandler != null) {
                        Message msg = Message.obtain(null, 4142, 0, 0);
                        JugaadMeshController.uiHandler.sendMessage(msg);
                    }
                }
            }, 500);
        }
    }

    /*  Connection threads */


    private final class ConnectedThread extends Thread {

        /**
         * Not volatile although cancel sets it from other threads and checkClient, status and
         * sendMessages read it.
         */
        private boolean isRunning = true;

        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        /**
         * If the streams cannot be obtained they stay null and run cancels the thread at once.
         */
        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                MessageManager.mLog(Log.DEBUG,TAG,"[ConnectedThread] Adapter: " + adapterName + " temp sockets not created" + e.getLocalizedMessage());
                return;
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            if (mmInStream == null || mmOutStream == null) {
                this.cancel();
                return;
            }
            // Bytes of the current frame collect here until the 0xFF delimiter arrives.
            CopyOnWriteArrayList<Byte> messageBytes = new CopyOnWriteArrayList<>();
            MessageManager.mLog(1,TAG,"[ConnectedThread run()] Adapter: " + adapterName + " Read inputStream from device: " + mmSocket.getRemoteDevice().getName());
                while (true) {
                    try {
                        // read blocks until one byte arrives and returns 0 to 255, or -1 at end of
                        // stream.
                        int readInt = mmInStream.read();
                        // The cast keeps the low eight bits, so 200 is stored as -56 and copied
                        // back into the array unchanged.
                        byte currentByte = (byte) readInt;
                        // End of stream returns -1, which fails this test, so (byte) -1 is
                        // appended before the check below ends the loop and the partial buffer is
                        // dropped.
                        if (readInt == 255) {
                            byte[] socketBuffer = new byte[messageBytes.size()];
                            int j = 0;
                            for (byte b : messageBytes) {
                                socketBuffer[j] = b;
                                j++;
                            }
                            String bufferString = MeshMessage.getMessageAsString(socketBuffer);
                            try {
                                MeshMessage meshMessage = MeshMessage.fromString(bufferString);
                                if (meshMessage != null) {

                                    // Rebuilds the message with every received field, marking it
                                    // as arrived over Bluetooth with a local UTC arrival stamp.
                                    MeshMessage mmm = new MeshMessage.MessageBuilder(meshMessage.getMessageBytes(),
                                            meshMessage.getTTL(),
                                            meshMessage.getGenTimeUTC(),
                                            meshMessage.getOrigin(),
                                            meshMessage.getReceivedFrom(),
                                            meshMessage.getMessageID(),
                                            meshMessage.getAppID(),
                                            meshMessage.getTarget())
                                            .hopCount(meshMessage.getHopCount())
                                            .arrivedVia(JugaadMesh.ArrivedVia.VIA_BT)
                                            .arrivedStamp(getUTCTime())
                                            .numberOfTimesAdvertised(meshMessage.getNumberOfTimesAdvertised())
                                            .sig(meshMessage.getSignatureBytes())
                                            .build();

                                    Map<String, MeshMessage> mMap = new HashMap<>();
                                    // Wrapped in a one-entry map keyed by genKey, the form
                                    // updateActiveAlerts takes.
                                    mMap.put(mmm.genKey(), mmm);
                                    mmInstance.updateActiveAlerts(mMap, JugaadMesh.ArrivedVia.VIA_BT);

                                } else {
                                    MessageManager.mLog(Log.DEBUG,TAG,"[connectedThread] Adapter: " + adapterName + " <" + mmSocket.getRemoteDevice().getName() + ">  BUFFER ISSUE:  sending error mesh message to client");

                                }
                            } catch (Exception e) {
                                // A frame that fails to parse or store is logged and dropped;
                                // reading continues with the next frame.
                                MessageManager.mLog(Log.DEBUG,TAG,"[connectedThread run] Adapter: " + adapterName + " :: " + e.getLocalizedMessage());
                            }
                            // Starts an empty buffer for the next frame after every delimiter,
                            // whether or not the frame parsed.
                            messageBytes = new CopyOnWriteArrayList<>();

                        } else {
                            messageBytes.add(currentByte);
                        }

                        if (readInt == -1) {            // end of stream, the peer disconnected
                            this.cancel();
                            break;
                        }

                    } catch (IOException e) {

                        // Any read failure, including the one caused when cancel closes the stream
                        // from another thread, ends this thread after cancelling.
                        MessageManager.mLog(Log.DEBUG,TAG,"[connectedThread run()] Adapter: " + adapterName + " disconnected: device: " + adapterName + " to remote: [" + mmSocket.getRemoteDevice().getName() + "] exception: " + e.getLocalizedMessage());
                        this.interrupt();
                        this.cancel();
                        return;
                    }
                }
        }

        /**
         * Writes only while the socket reports connected; a closed socket or a failed write
         * cancels the connection, while the map entry stays until checkClient, status,
         * sendMessages or onDisconnectRequest removes it.
         */
        void write(byte[] buffer) {
            if (mmSocket.isConnected()) {
                try {
                    mmOutStream.write(buffer);
                    return;
                } catch (IOException e) {
                    MessageManager.mLog(Log.DEBUG,TAG,"[connectedThread write] Adapter: " + adapterName + " exception:" + e.getLocalizedMessage());
                }
            }
            this.interrupt();
            this.cancel();
        }

        /**
         * Marks the thread stopped, closes both streams, waits one second, closes the socket, then
         * calls status(), which may restart stopped listeners when no connection is left.
         */
        void cancel() {
            MessageManager.mLog(1,TAG,"[ConnectedThread cancel()] Adapter: " + adapterName + " CANCEL called on remote: " + mmSocket.getRemoteDevice().getName());
            isRunning = false;
            try {
                if (mmInStream != null) mmInStream.close();
                if (mmOutStream != null) mmOutStream.close();
                if (mmSocket != null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        MessageManager.mLog(4,TAG,"[connectedThread cancel()] Adapter: " + adapterName + " exception: " + e.getLocalizedMessage());
                    }
                    mmSocket.close();
                }
                // status synchronizes on the service, so this call waits whenever another thread
                // holds that monitor.
                status();   // will reset the thread pool
            } catch (IOException e) {
                MessageManager.mLog(Log.DEBUG,TAG,"[connectedThread cancel()] Adapter: " + adapterName + " close() of connect socket failed" + e.getLocalizedMessage());
            }
        }
    }

    /*  Client threads that we self initiation */

    private final class ConnectThread extends Thread {

        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;
        private final UUID uuid;

        ConnectThread(UUID UUID, BluetoothDevice device) {
            mmDevice = device;
            uuid = UUID;
        }

        @Override
        public void run() {

            try {
                // An insecure RFCOMM socket does not require an authenticated pairing before
                // connecting.
                mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                if (mmSocket == null) {
                    this.interrupt();
                    cancel();
                    return;
                }
                // connect blocks until the link is up or fails; on failure the entry stays in
                // connectThreads until the next discovery of the device or a shutdown.
                mmSocket.connect();
            } catch (IOException e) {
                this.interrupt();
                cancel();
                return;
            }

            // Holding the service monitor serializes admission with other ConnectThreads and with
            // the synchronized service methods, so the size and address checks cannot interleave
            // between them.
            synchronized (BluetoothMeshService.this) {
                connected(mmSocket);
            }
        }

        /**
         * The first connection is always admitted; later ones are closed when the limit is reached
         * or the address is already connected, so with four open a fifth socket is closed.
         */
        synchronized void connected(BluetoothSocket socket) {
            boolean isDisconnected;
            if (connectedThreads.isEmpty()) {
                ConnectedThread connectedThread = new ConnectedThread(socket);
                connectedThread.start();
                connectedThreads.put(socket.getRemoteDevice().getAddress(), connectedThread);
                // sendMessages re-enters the service monitor already held, and writes all
                // unexpired alerts to every connection, not only the new one.
                sendMessages();
            } else {
                isDisconnected = false;
                if (connectedThreads.size() >= connectedThreadLimit) isDisconnected = true;
                if (connectedThreads.containsKey(socket.getRemoteDevice().getAddress())) isDisconnected = true;
                if (!isDisconnected) {
                    ConnectedThread connectedThread = new ConnectedThread(socket);
                    connectedThread.start();
                    connectedThreads.put(socket.getRemoteDevice().getAddress(), connectedThread);
                    sendMessages();
                } else {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        MessageManager.mLog(Log.DEBUG,TAG,"[ConnectThread connected()] Adapter: " + adapterName + " socket close exception: " + e.getLocalizedMessage());
                    }
                }
            }
        }

        /**
         * Waits one second before closing the socket when one exists; a thread that never created
         * a socket returns at once.
         */
        void cancel() {
            try {
                if (mmSocket != null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        MessageManager.mLog(Log.DEBUG,TAG,"[AcceptThread] Bluetooth Adapter: <" + adapterName + "> exception: " + e.getLocalizedMessage());
                    }
                    mmSocket.close();
                }
            } catch (IOException e) {
                MessageManager.mLog(Log.DEBUG,TAG,"[ConnectThread cancel()] Adapter: " + adapterName + " Connect Thread closing mmSocket exception: " + mmSocket.getRemoteDevice().getName() + ", using UUID: " + uuid + " exception: " + e.getLocalizedMessage());
            }
        }
    }


    /*  Server threads that accept incoming connections  */

    private final class AcceptThread extends Thread {

        BluetoothServerSocket serverSocket = null;
        BluetoothSocket socket = null;
        boolean isRunning = true;
        final UUID uuid;

        AcceptThread(UUID _uuid) {
            uuid = _uuid;
        }

        @Override
        public void run() {
            // The flag is re-read each iteration, so shutdown lets the loop end once the current
            // accept fails.
            while (isServiceRunning()) {
                MessageManager.mLog(1,TAG,"[AcceptThread] BEGIN acceptThread:  Bluetooth Adapter: <" + adapterName + "> UUID: " + uuid);
                try {
                    serverSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord("BluetootMeshService", uuid);
                    if (serverSocket == null) {
                        cancel();
                    }
                    // accept blocks until a peer connects or the server socket is closed, which
                    // throws and leads to the catch below.
                    socket = serverSocket.accept();
                    if (socket != null) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            MessageManager.mLog(4, TAG, "[AcceptThread] Bluetooth Adapter: <" + adapterName + "> exception: " + e.getLocalizedMessage());
                        }
                        // The listener is closed right after one accept; the next iteration opens
                        // a new one.
                        serverSocket.close();
                        // A device that already has a connection gets its new socket closed
                        // instead of a second ConnectedThread.
                        if (connectedThreads.get(socket.getRemoteDevice().getAddress()) == null) {
                            connected(socket);
                        } else {
                            MessageManager.mLog(1, TAG, "[AcceptThread] Bluetooth Adapter: <" + adapterName + "> UUID: " + uuid + " : device already connected");
                            try {
                                socket.close();
                            } catch (IOException ie) {
                                MessageManager.mLog(Log.DEBUG, TAG, "[AcceptThread] Bluetooth Adapter: <" + adapterName + "> UUID: " + uuid + " : socket close exception: " + ie.getLocalizedMessage());
                            }
                        }
                    } else {
                        MessageManager.mLog(Log.DEBUG, TAG, "[AcceptThread] Bluetooth Adapter: <" + adapterName + "> UUID: " + uuid + " : DID NOT retrieve socket from: SOCKET IS NULL");
                    }

                } catch (IOException ioException) {
                    // After a failure the accepted socket is closed if set and the listener
                    // cancelled, then the loop tries again while the service is still running.
                    MessageManager.mLog(Log.DEBUG, TAG, "[AcceptThread] Bluetooth Adapter: <" + adapterName + "> UUID: " + uuid + " : Unable to retrieve bluetooth socket IOException: " + ioException.getLocalizedMessage());
                    if (socket != null) {
                        try {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                MessageManager.mLog(Log.DEBUG, TAG, "[AcceptThread] Bluetooth Adapter: <" + adapterName + "> exception: " + e.getLocalizedMessage());
                            }
                            socket.close();
                        } catch (IOException ie) {
                            MessageManager.mLog(Log.DEBUG, TAG, "[AcceptThread] Bluetooth Adapter: <" + adapterName + "> UUID: " + uuid + " : Unable to retrieve bluetooth socket IOException: " + ie.getLocalizedMessage());
                        }
                    }
                    cancel();
                }
            }
        }

        /**
         * Admits an incoming socket while the service runs, with no connection limit; the lock is
         * this AcceptThread, so it does not exclude ConnectThread admissions or other listeners.
         */
        void connected(BluetoothSocket socket) {
            synchronized (this) {
                // As we are accepting incoming connections -- these might be old devices trying to reconnect.
                if (isServiceRunning()) {
                    // The first connection is admitted without a send; later admissions and
                    // duplicates trigger sendMessages instead.
                    if (connectedThreads.isEmpty()) {
                        ConnectedThread connectedThread = new ConnectedThread(socket);
                        connectedThread.start();
                        connectedThreads.put(socket.getRemoteDevice().getAddress(), connectedThread);
                    } else {
                        boolean isDisconnected = false;

                        if (connectedThreads.containsKey(socket.getRemoteDevice().getAddress())) isDisconnected = true;
                        if (!isDisconnected) {
                            synchronized (this) {
                                ConnectedThread connectedThread = new ConnectedThread(socket);
                                connectedThread.start();
                                connectedThreads.put(socket.getRemoteDevice().getAddress(), connectedThread);
                                sendMessages();
                                try {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        MessageManager.mLog(Log.DEBUG,TAG,"[AcceptThread] Bluetooth Adapter: <" + adapterName + "> exception: " + e.getLocalizedMessage());
                                    }
                                    serverSocket.close();
                                } catch (IOException ioException) {
                                    MessageManager.mLog(Log.DEBUG, TAG, "[Connected run] adapter: " + adapterName + ":: exception: " + ioException.getLocalizedMessage());
                                }
                            }
                        } else {
                            sendMessages();
                        }
                    }
                }
            }
        }

        /**
         * Only closes the server socket after a one-second pause; the run loop itself keeps going
         * while the service runs.
         */
        void cancel() {
            if (acceptThreads == null) acceptThreads = new ConcurrentHashMap<>();

            try {
                if (serverSocket != null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        MessageManager.mLog(Log.DEBUG,TAG,"[AcceptThread] Bluetooth Adapter: <" + adapterName + "> exception: " + e.getLocalizedMessage());
                    }
                    serverSocket.close();
                }
            } catch (IOException ioException) {
                MessageManager.mLog(Log.DEBUG,TAG,"[AcceptThread] Adapter: " + adapterName + " Socket exception" + ioException.getLocalizedMessage());
            }
        }
    }

     /*   Threaded Service for the actual handler creation  */

    final class ServiceThread extends Thread {

        @Override
        public void run() {
            setName("ServiceThread");
            // prepare must run before the Handler is built, so the Handler binds to this thread's
            // looper.
            Looper.prepare();

            serviceHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    MessageManager.mLog(Log.DEBUG,TAG,"[ServiceHandler.handleMessage(message): Thread id:" + Thread.currentThread().getId() + "] handling message:: message what: " + message.what);
                    if (message.what == 10060) {
                        // The message object must be a MeshMessage; any other type throws here.
                        MeshMessage mm = (MeshMessage) message.obj;
                        writeMessage(mm);

                    } else if (message.what == 10063) {
                        sendMessages();
                    } else if (message.what == 10061) {
                        // Set before startService so the checks inside it can clear it again if
                        // they fail.
                        isServiceRunning = true;
                        startService();
                    } else if (message.what == 10062) {
                        try {
                            shutdown();
                            // A short pause after shutdown before stopSelf is called in the
                            // finally block, which also runs when shutdown throws.
                            Thread.sleep(300);
                        } catch (Exception e) {
                            MessageManager.mLog(4,TAG,"[ServiceHandler.handleMessage(message): Exception: " + e.getLocalizedMessage());
                        } finally {
                            MessageManager.mLog(Log.DEBUG,TAG,"[ServiceHandler.handleMessage(message): STOPPING SERVICE");
                            stopSelf();
                        }
                    }
                    // Every request code is reported handled; unknown codes are ignored.
                    return true;
                }
            });
            // Blocks for the life of the thread, dispatching queued requests to the callback
            // above.
            Looper.loop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command creates another ServiceThread, and the newest one reassigns the
        // static serviceHandler; the wait below only happens while no handler has been set yet.
        new ServiceThread().start();
        try {
            while (serviceHandler == null) Thread.sleep(100);   // Give the service thread time to create serviceHandler.
        } catch (InterruptedException e) {
            MessageManager.mLog(Log.DEBUG,TAG,"OnStartCommand Issue:" + e.toString());
        }

        // The request is queued, so startService runs later on the service thread rather than
        // inside this callback.
        Message msg = Message.obtain(null, 10061);     // Please start
        serviceHandler.sendMessage(msg);
        isServiceRunning = true;
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered once per service instance, before any start command arrives.
        registerBluetoothAdapterReceiver();
        MessageManager.mLog(Log.DEBUG,TAG,"[onCreate] service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessageManager.mLog(Log.DEBUG,TAG,"[onDestroy] Adapter: " + adapterName + " onDestroy callback called --- SERVICE IS DESTROYED ---");
        // Drops pending cycle timers so no start request is posted after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is only logged.
            MessageManager.mLog(1,TAG,"[onDestroy] unregisterReciever exception: " + e.getLocalizedMessage());
        }
        // Cancels all connection, client and server threads and discovery before the flag is
        // cleared again.
        shutdown();
        isServiceRunning = false;
    }
}
