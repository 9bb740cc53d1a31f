/*
 * Android service that keeps a Nearby mesh running as a repeating cycle. The cycle connects the
 * Google API client, advertises and scans, tries a connection to one discovered server, waits out
 * a connection period, then tears down and starts again. onStartCommand starts a looper thread and
 * posts a start message to its handler. The same handler carries shutdown and outgoing-message
 * requests, which it hands to the connection manager. Scan results come back through the
 * Scanner.Listener callbacks, and each later stage is a delayed runnable on the dispatch queue.
 * Every runnable re-reads the isServiceRunning flag when it fires, so shutdown halts the cycle by
 * clearing that flag and emptying the queues.
 */
package com.ibm.research.jugaadmesh.service.nearby;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.queue.DispatchQueue;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class NearbyService extends Service
        implements GoogleApiClient.OnConnectionFailedListener, Scanner.Listener {

    private static final String TAG = "NearbyService";

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * service. It carries only the start-condition retry.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the scan timeout, the connection-period check and the client resets. shutdown cancels
     * everything queued here.
     */
    private final DispatchQueue dispatchQueue = new DispatchQueue();

    /**
     * Delayed runnables and handler branches read this flag when they run, not when they are
     * queued. Clearing it makes their pending work do nothing.
     */
    private boolean isServiceRunning = false;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private GoogleApiClient googleApiClient = null;
    private GoogleApiClient.ConnectionCallbacks connCallbacks = null;

    private NearbyScanner scanner;
    private ConnectionManager connectionManager;

    private ServiceThread serviceThread = null;
    /**
     * Public and static, so code outside this class can post to the service thread. It stays null
     * until ServiceThread has created it.
     */
    public static Handler serviceHandler;
    /**
     * Has a count of one and is released once serviceHandler is assigned. Every later await
     * returns immediately.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);

    private boolean checkStartConditions() {
        // A null adapter passes this test. Only an adapter that is present but disabled blocks the
        // start.
        if (adapter != null && !adapter.isEnabled()) {
            return false;
        }

        GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
        int availability = checker.isGooglePlayServicesAvailable(this);
        if (availability != ConnectionResult.SUCCESS) {
            // Only user-resolvable errors are logged, but any result other than SUCCESS blocks the
            // start.
            if (checker.isUserResolvableError(availability)) {
                MessageManager.mLog(1, TAG, "[checkStartConditions] Google Play Services issue: "+ checker.getErrorString(availability));
            }
            return false;
        }
        return true;
    }

    private void setupAndConnectGoogleApiClient() {
        // Does nothing unless the service is marked running.
        if(isServiceRunning()) {
            if (googleApiClient == null) {
                MessageManager.mLog(0, TAG, "[setupAndConnectGoogleAPIClient] service is running, client is null, connecting to GPS..");
                connCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        String hint = connectionHint == null ? "null" : connectionHint.toString();
                        MessageManager.mLog(1, TAG, "[setupAndConnectGoogleAPIClient] Connected to Nearby.CONNECTIONS_API, hint:" + hint);
                        // Each successful connection builds a new connection manager and scanner,
                        // replacing earlier ones. It then starts advertising before the timed
                        // scan.
                        connectionManager = new NearbyConnectionManager(NearbyService.this);
                        scanner = new NearbyScanner(NearbyService.this, googleApiClient, NearbyService.this, dispatchQueue, connectionManager);
                        MessageManager.mLog(0, TAG, "[setupAndConnectGoogleAPIClient] starting scan...");
                        scanner.startAdvertising();
                        scanner.startScan(NearbyConstants.NEARBY_SCANNER_DURATION_MILLIS);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        MessageManager.mLog(1, TAG, "[setupAndConnectGoogleAPIClient] Nearby.CONNECTIONS_API connection suspended cause: " + cause);
                    }
                };

                googleApiClient = new GoogleApiClient.Builder(NearbyService.this)
                        .addApi(Nearby.CONNECTIONS_API)
                        .addConnectionCallbacks(connCallbacks)
                        .addOnConnectionFailedListener(NearbyService.this)
                        .build();
                googleApiClient.connect();
            } else if (googleApiClient.isConnected() && scanner != null) {
                MessageManager.mLog(0, TAG, "[setupAndConnectGoogleAPIClient] service is running, client is fine, starting scanner");
                scanner.startScan(NearbyConstants.NEARBY_SCANNER_DURATION_MILLIS);
            }
        }
    }

    public boolean isServiceRunning() {
        return isServiceRunning;
    }

    public synchronized void isServiceRunning(boolean isServiceRunning) {
        this.isServiceRunning = isServiceRunning;
    }

    void startService() {
        isServiceRunning(true);

        MessageManager.mLog(1, TAG, "[startService] Nearby Service start");

        // The UI handler gets one of two message codes, depending on whether the start conditions
        // passed. Nothing is sent when no UI handler is set.
        if (checkStartConditions()) {
            // Let the UI know
            if (JugaadMeshController.uiHandler != null) {
                Message uiMsg = Message.obtain(null, 20035, 0, 0);
                JugaadMeshController.uiHandler.sendMessage(uiMsg);
            }
            setupAndConnectGoogleApiClient();
        } else {
            // Let the UI know
            if (JugaadMeshController.uiHandler != null) {
                Message uiMsg = Message.obtain(null, 20033, 0, 0);
                JugaadMeshController.uiHandler.sendMessage(uiMsg);
            }
            // The flag is cleared while waiting, so delayed work skips itself. The retry then runs
            // startService on the handler's thread, and startService sets the flag again.
            isServiceRunning(false);
            // try again in a while
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService();
                }
            }, NearbyConstants.BLUETOOTH_POLL_INTERVAL);
        }
    }

    @Override
    public boolean stopService(Intent name) {
        MessageManager.mLog(1, TAG, "[stopService] Nearby Service stop");
        // Shutdown runs before the platform stop, so connections and the API client are released
        // while the service still exists.
        shutdown();
        return super.stopService(name);
    }

    /**
     * The flag is cleared first, so queued runnables that test isServiceRunning turn into no-ops.
     * Pending work on all three queues is then dropped before connections are terminated. The
     * client is released whether it is connected or still connecting.
     */
    private synchronized void shutdown() {
        isServiceRunning(false);
        handler.removeCallbacksAndMessages(null);
        dispatchQueue.cancel(null);

        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }

        if (connectionManager != null) {
            connectionManager.terminateConnections();
        }

        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                Nearby.Connections.stopAllEndpoints(googleApiClient);
                Nearby.Connections.stopDiscovery(googleApiClient);
                Nearby.Connections.stopAdvertising(googleApiClient);
            }
            googleApiClient.unregisterConnectionCallbacks(connCallbacks);
            googleApiClient.disconnect();
            // Clearing the field makes the next setupAndConnectGoogleApiClient build a new client
            // instead of reusing this one.
            googleApiClient = null;
        }

        MessageManager.mLog(1, TAG, "[shutdown] service shutdown");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service. It returns without
        // starting the thread or the mesh cycle.
        if (intent == null) {
            MessageManager.mLog(1, TAG, "[onStartCommand] null intent");
            return START_STICKY;
        }
        MessageManager.mLog(1, TAG, "[onStartCommand] flags: " + flags + " intent flags: " + intent.getFlags());

        // Only one ServiceThread is started per service instance. Repeated start commands reuse it
        // and only post another start message.
        if (serviceThread == null) {
            MessageManager.mLog(3, TAG, "null serviceThread creating");
            serviceThread = new ServiceThread();
            serviceThread.start();
        }

        // This wait lets the new thread assign serviceHandler before it is used below.
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            MessageManager.mLog(4, TAG, "OnStartCommand Issue: " + e.getLocalizedMessage());
        }

        // Set before the start message is queued, so the handler finds the service running. The
        // handler branch sets it again through the synchronized setter.
        isServiceRunning = true;

        // Post a startService message back to us from the Handler
        Message msg = Message.obtain(null, 30071, 0, 0);
        // Routing the start through the handler makes startService run on ServiceThread rather
        // than on the thread that delivered the start command.
        serviceHandler.sendMessage(msg);

        // On API level 26 and above, the service becomes a foreground service, but only when the
        // controller has supplied a notification.
        if (Build.VERSION.SDK_INT >= 26 && JugaadMeshController.notification != null) {
            startForeground(JugaadMeshController.notificationID, JugaadMeshController.notification);
        }

        // If we get killed, after return from here, restart
        return START_STICKY;
    }

    private final class ServiceThread extends Thread {
        @Override
        public void run() {
            setName("ServiceThread");
            // Looper.prepare must run before the Handler is built, so the Handler binds to this
            // thread's looper and not to another one.
            Looper.prepare();

            serviceHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    MessageManager.mLog(1, TAG, "[ServiceHandler.handleMessage(message): Thread id:" + Thread.currentThread().getId() + "] handling message:: message what: " + msg.what);

                    // Four message codes are handled. One starts the service, one shuts it down
                    // and stops it, one writes a single MeshMessage and one flushes queued
                    // messages. Any other code is ignored.
                    if (msg.what == 30071) {
                        isServiceRunning(true);
                        startService(); //initiate scanners
                    } else if (msg.what == 30070) {
                        shutdown();
                        stopSelf();
                    } else if (msg.what == 30072) {
                        // msg.obj is cast to MeshMessage without a type check. The message is
                        // dropped when the service is not running.
                        MeshMessage message = (MeshMessage) msg.obj;
                        if (isServiceRunning()) {
                            // Creates the manager lazily when a message arrives before the API
                            // client has connected. It gets the scanner's device list if a scanner
                            // exists, and an empty list otherwise.
                            if(connectionManager == null) {
                               connectionManager = new NearbyConnectionManager(NearbyService.this);
                               if(scanner != null) {
                                   connectionManager.setDevices(scanner.getDeviceArray().getDeviceList());
                               }
                               else {
                                   connectionManager.setDevices(new ArrayList<Device>());
                               }
                            }

                            connectionManager.writeMessage(message);
                        }
                    } else if (msg.what == 30073) {
                        if (isServiceRunning()) {
                            // Same lazy setup as the write branch, so a flush request works before
                            // the first successful client connection.
                            if(connectionManager == null) {
                                connectionManager = new NearbyConnectionManager(NearbyService.this);
                                if(scanner != null) {
                                    connectionManager.setDevices(scanner.getDeviceArray().getDeviceList());
                                }
                                else {
                                    connectionManager.setDevices(new ArrayList<Device>());
                                }
                            }
                            connectionManager.sendMessages();
                        }
                    }
                    // Returning true marks every message as handled, including codes that matched
                    // no branch.
                    return true;
                }
            });
            // The latch is released only after serviceHandler is assigned, which is the condition
            // onStartCommand waits for.
            handlerReady.countDown();
            // Blocks this thread processing messages until onDestroy quits the looper.
            Looper.loop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MessageManager.mLog(1, TAG, "[onCreate] service");
    }

    @Override
    public void onDestroy() {
        MessageManager.mLog(1, TAG, "[onDestroy] service");
        if (serviceThread != null && serviceHandler != null) {
            // Quitting the looper makes Looper.loop return, so ServiceThread's run method ends.
            serviceHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        MessageManager.mLog(0, TAG, "[onConnectionFailed] callback");
        // Dropping the failed client lets the delayed setup build a new one. Without this, setup
        // would see a non-null, unconnected client and do nothing.
        googleApiClient = null;
        if (isServiceRunning()) {
            // Schedules a single reconnection after NEARBY_RESET_DURATION. The flag is checked
            // again when it fires, so a shutdown in between cancels it.
            dispatchQueue.dispatchAfter(NearbyConstants.NEARBY_RESET_DURATION, new Runnable() {
                @Override
                public void run() {
                    if (isServiceRunning()) {
                        setupAndConnectGoogleApiClient();
                    }
                }
            });
        }
    }

    @Override
    public void onScanStarted(Scanner scanner) {
        MessageManager.mLog(0, TAG, "[onScanStarted] callback");
    }

    @Override
    public void onScanStopped(Scanner scanner, final DevicesArrayAdapter devices, boolean timedOut) {
        MessageManager.mLog(1, TAG, "[onScanStopped], devices returned:" + devices.getCount());
        if (devices.getCount() > 0) {
            // let's try connecting to the devices
            if (isServiceRunning()) {
                // Because the loop stops once i passes 0, at most one server device gets a
                // connection attempt. For example, with devices [CLIENT, SERVER, SERVER], j=0 is
                // skipped, j=1 raises i to 1 and ends the loop, and j=2 is never tried.
                for (int i = 0, j = 0; i <= 0 && j < devices.getCount(); j++) {
                    Device device = devices.getItem(j);
                    if (device.getRole() == Device.Role.CLIENT) {
                        MessageManager.mLog(1, TAG, "[onScanStopped], device is a client, don't do anything:" + device.getName());
                        continue;
                    } else {
                        i++;
                        final Device device1 = device;
                        // The delay is i * 2000 ms. Since i is always 1 here, the single attempt
                        // fires 2000 ms after the scan stops.
                        dispatchQueue.dispatchAfter(i * 2000, new Runnable() {
                            @Override
                            public void run() {
                                final Device device = device1;
                                if (isServiceRunning()) {
                                    // checkDevice runs when the attempt fires, not when it is
                                    // scheduled, so it sees any connections made during the delay.
                                    // The state is set to CONNECTING right after connect is
                                    // called.
                                    if (connectionManager.checkDevice(devices, device)) {
                                        MessageManager.mLog(1, TAG, "[onScanStopped], initiating connection to server device:" + device.getName());
                                        device.connect();
                                        device.setConnectionState(Device.ConnectionState.CONNECTING);
                                    } else {
                                        MessageManager.mLog(1, TAG, "[onScanStopped], skipping server device:" + device.getName());
                                    }
                                } else {
                                    MessageManager.mLog(1, TAG, "[onScanStopped], initiating connections, service not running, do nothing");
                                }
                            }
                        });
                    }
                }
                // Schedule a check for establishing connections stopped
                dispatchQueue.dispatchAfter(NearbyConstants.NEARBY_CONNECTION_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        if (isServiceRunning()) {
                            MessageManager.mLog(1, TAG, "[onScanStopped], connection period over");
                            // When the connection period ends, unconnected devices are dropped,
                            // all connections are terminated and onConnectionStopped schedules the
                            // next round. This also happens when every found device was a client
                            // and no attempt was made.
                            devices.clearDevicesWithNoConnection();
                            connectionManager.terminateConnections();
                            onConnectionStopped(connectionManager, false);
                        } else {
                            MessageManager.mLog(1, TAG, "[onScanStopped], connection period over, service not running, do nothing");
                        }
                    }
                });
            }
        } else {
            if (isServiceRunning()) {
                // we are running, but no devices found, so stop all endpoints and discovery and try again later
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    MessageManager.mLog(1, TAG, "[onScanStopped], no devices, so wait for reset");
                    // With no devices found, all endpoints, discovery and advertising are stopped
                    // before the delayed reset.
                    Nearby.Connections.stopAllEndpoints(googleApiClient);
                    Nearby.Connections.stopDiscovery(googleApiClient);
                    Nearby.Connections.stopAdvertising(googleApiClient);
                }
                MessageManager.mLog(0, TAG, "[onScanStopped] dispatch scheduled");
                // This reset waits NEARBY_RESET_DURATION plus NEARBY_CONNECTION_DURATION. That
                // matches the total time of a round that did find devices, whose connection period
                // is followed by a reset delay.
                dispatchQueue.dispatchAfter(NearbyConstants.NEARBY_RESET_DURATION + NearbyConstants.NEARBY_CONNECTION_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        if (isServiceRunning()) {
                            MessageManager.mLog(0, TAG, "[onScanStopped] dispatch happened");

                            if (googleApiClient != null && googleApiClient.isConnected()) {
                                MessageManager.mLog(0, TAG, "[onScanStopped] disconnecting API client");
                                // Disconnecting and clearing the client makes the setup call below
                                // build a new client. Its onConnected then creates a fresh
                                // scanner, advertises again and scans.
                                googleApiClient.disconnect();
                                googleApiClient = null;
                            }
                            MessageManager.mLog(0, TAG, "[onScanStopped] Starting setupAndConnetGoogleApiClient()");
                            setupAndConnectGoogleApiClient();
                        } else {
                            MessageManager.mLog(0, TAG, "[onScanStopped] dispatch happened, service not running, so do nothing");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDeviceConnectionResult(Scanner scanner) {
        MessageManager.mLog(0, TAG, "[onDeviceConnectionResult]");
    }

    public void onConnectionStopped(ConnectionManager connManager, boolean timedOut) {
        MessageManager.mLog(1, TAG, "[onConnectionStopped]");

        // This check only logs. The reset below is scheduled whatever the client state.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            MessageManager.mLog(1, TAG, "[onConnectionStopped] do nothing, wait for reset");
        }
        //re-initialize keeping reset duration in mind
        dispatchQueue.dispatchAfter(NearbyConstants.NEARBY_RESET_DURATION, new Runnable() {
            @Override
            public void run() {
                // After NEARBY_RESET_DURATION, setup runs again. With the client still connected
                // and a scanner present, this calls only startScan, not startAdvertising.
                if (isServiceRunning()) {
                    MessageManager.mLog(1, TAG, "[onConnectionStopped] Starting setupAndConnetGoogleApiClient()");
                    setupAndConnectGoogleApiClient();
                } else {
                    MessageManager.mLog(1, TAG, "[onConnectionStopped] service not running, do nothing");
                }
            }
        });
    }
}
