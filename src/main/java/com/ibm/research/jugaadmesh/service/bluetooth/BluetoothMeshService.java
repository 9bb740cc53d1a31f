/*
 * Runs a background Android service that keeps Bluetooth sockets open to nearby mesh peers and
 * exchanges mesh messages over them as UTF-8 text frames, each ended by the byte 0xFF. Start and
 * write requests arrive as Message codes on serviceHandler, whose looper runs on ServiceThread.
 * Code 10061 builds a BluetoothServer on the fixed UUID list, and each socket that server accepts
 * comes back through onSocketAccepted to become a ConnectedThread, keyed by the remote device
 * address. sendMessages writes outgoing frames to every thread, while each thread's read loop
 * turns incoming frames into messages handed to MessageManager. The isServiceRunning flag gates
 * all of this: shutdown clears it, stops the server and cancels the threads; an hourly timer
 * restarts the components, adapter broadcasts stop or start them, and a low battery shuts them
 * down.
 */
package com.ibm.research.jugaadmesh.service.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.queue.DispatchQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/***
 * Bluetooth service for Jugaad's mesh implementation. This service relays "MeshMessage"s between
 * JugaadMesh Android devices over Bluetooth sockets accepted by the "BluetoothServer".
 *
 * Note: after 60 minutes of running, the service shuts down its Bluetooth components and asks the
 * service handler to start them again.
 *
 */
public class BluetoothMeshService extends Service implements BluetoothServerListener {

    private static final String TAG = "BluetoothMeshService";

    /**
     * Static, so every instance shares it; ServiceThread assigns it, onStartCommand creates that
     * thread only while it is null, and onDestroy quits its looper and sets it back to null.
     */
    public static Handler serviceHandler;
    /**
     * ServiceThread counts this down once serviceHandler is assigned; onStartCommand waits on it
     * so that its sendMessage call does not run before the handler exists.
     */
    private final CountDownLatch serviceHandlerReady = new CountDownLatch(1);
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the service; it carries only the ten-second restart posted by the hourly timer, which
     * onDestroy clears.
     */
    private final Handler handler = new Handler();

    /**
     * Kept so that onDestroy can unregister the same receiver instance.
     */
    private BroadcastReceiver receiver;
    /**
     * While this is false, sendMessages cancels and drops every connected thread instead of
     * writing, and status logs nothing; shutdown clears it, and the start paths set it before
     * calling startService.
     */
    private boolean isServiceRunning = false;

    /**
     * getDefaultAdapter returns null on a device without Bluetooth; the adapter is passed to each
     * new BluetoothServer, and startService checks that server's getAdapter result for null.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Replaced by a new instance on every startService; shutdown stops the current one.
     */
    private BluetoothServer bluetoothServer;
    /**
     * Keyed by remote device address, so each device has at most one entry; connectedSocket
     * replaces an entry only when its thread is no longer running.
     */
    private Map<String, BluetoothMeshService.ConnectedThread> connectedThreads = new ConcurrentHashMap<>();

    /**
     * Holds messages written while no thread was connected; sendMessages writes them to the first
     * connected thread it visits and then swaps in an empty list.
     */
    private List<MeshMessage> unsentMessages = new CopyOnWriteArrayList<>();

    /**
     * List of server UUIDs for all invocations of the Bluetooth Service running on a Device.
     */
    private final List<UUID> servers = new CopyOnWriteArrayList<>();

    /**
     * Used only in log lines; it keeps this value until startService reaches an enabled adapter
     * and reads the server's adapter name.
     */
    private String adapterName = "UNKNOWN";

    /**
     * Assigned in startService; writeMessage, sendMessages and each ConnectedThread read it, so
     * they depend on a start having run.
     */
    private MessageManager mmInstance;

    /**
     * The number of threads allowed for an individual device
     */

    private int connectedThreadLimit;

    /**
     * Fills the UUID list once per instance; every restart passes the same list to its new
     * BluetoothServer.
     */
    public BluetoothMeshService() {

        // Server UUIDs the Bluetooth server listens on; both SDK branches currently use the same set.

        if (Build.VERSION.SDK_INT < 21) {
            servers.add(UUID.fromString("b7746a40-c758-4868-aa19-7ac6b3475dfc"));
            servers.add(UUID.fromString("2d64189d-5a2c-4511-a074-77f199fd0834"));
            servers.add(UUID.fromString("e442e09a-51f3-4a7b-91cb-f638491d1412"));
            servers.add(UUID.fromString("a81d6504-4536-49ee-a475-7d96d09439e4"));
            connectedThreadLimit = 4;
        } else {
            servers.add(UUID.fromString("b7746a40-c758-4868-aa19-7ac6b3475dfc"));
            servers.add(UUID.fromString("2d64189d-5a2c-4511-a074-77f199fd0834"));
            servers.add(UUID.fromString("e442e09a-51f3-4a7b-91cb-f638491d1412"));
            servers.add(UUID.fromString("a81d6504-4536-49ee-a475-7d96d09439e4"));
            connectedThreadLimit = 4;
        }
    }

    /**
     * Checks if application "thinks" the service is running.
     */
    public boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * Synchronized setter, used by the adapter receiver; other paths assign the field directly.
     */
    public synchronized void isServiceRunning(boolean isServiceRunning) {
        this.isServiceRunning = isServiceRunning;
    }

    /**
     * Checks if the Bluetooth permission is granted and the Bluetooth adapter is enabled.
     */
    private boolean checkStartServiceConditions() {
        // Becomes true only when the permission is granted, and a disabled adapter forces it back
        // to false.
        boolean isBluetoothRunning = false;

        // A missing permission is reported to the UI with code 20051, but the adapter check below
        // still runs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            isBluetoothRunning = true;
        } else {
            Message message = Message.obtain(null, 20051, 0, 0);
            JugaadMeshController.uiHandler.sendMessage(message);
        }

        // Relies on startService having just created bluetoothServer with a non-null adapter,
        // which the short-circuit in startService ensures.
        if (bluetoothServer.getAdapter().isEnabled()) {
            MessageManager.mLog(1, TAG, "[startServer] Adapter: " + adapterName + " is enabled...");
        } else {
            MessageManager.mLog(1, TAG, "[startServer] Adapter: " + adapterName + " is NOT enabled...");
            isServiceRunning = false;
            isBluetoothRunning = false;
            // Stops the server that was just created, so a disabled adapter leaves nothing
            // listening; actionStateChanged starts the service again when the adapter reports
            // STATE_ON.
            shutdown();
        }

        return isBluetoothRunning;
    }

    /**
     * Logs connected threads or sockets that are missing.
     */
    private synchronized void status() {
        // Called from ConnectedThread.cancel and from the hourly timer; during shutdown the flag
        // is already false, so it returns at once.
        if (!isServiceRunning()) {
            return;
        }

        if (connectedThreads == null) {
            connectedThreads = new ConcurrentHashMap<>();
        }

        // Only logs; it removes and restarts nothing.
        for (BluetoothMeshService.ConnectedThread connectedThread : connectedThreads.values()) {
            if (connectedThread == null) {
                MessageManager.mLog(1, TAG, "connectedThread null");
            }

            if (connectedThread != null && connectedThread.mmSocket == null) {
                MessageManager.mLog(1, TAG, "socket null");
            }
        }
    }

    /***
     * Helper method to get Java UTC time since EPOCH.
     * @return Java timestamp in UTC time.
     */
    private long getUTCTime() {
        // The time zone does not affect getTimeInMillis, which counts milliseconds since the
        // epoch, so the result matches System.currentTimeMillis.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return (calendar.getTimeInMillis());
    }

    /**
     * Queues an outbound mesh message and sends it over the connected threads, or keeps it as
     * unsent when no thread is connected.
     */
    private void writeMessage(MeshMessage meshMessage) {
        MessageManager.mLog(1, TAG, "[writeMessage] Adapter: " + adapterName + " WRITING OUT MESHMESSAGES");

        // With no connection, the message is queued both in MessageManager and in the local list,
        // so that sendMessages can write it once a thread exists.
        if (connectedThreads.size() == 0) {
            MessageManager.mLog(1, TAG, "[writeMessage] Adapter: " + adapterName + " saving unsent message...");
            mmInstance.addOutboundMessage(meshMessage, meshMessage.getArrivedVia());
            unsentMessages.add(meshMessage);
        } else {
            // Every unsent message held locally is registered again with MessageManager, tagged
            // with this message's arrivedVia rather than its own; the local list is left for
            // sendMessages to write and replace.
            mmInstance.addOutboundMessage(meshMessage, meshMessage.getArrivedVia());
            if (unsentMessages.size() > 0) {
                for (MeshMessage msg : unsentMessages) {
                    mmInstance.addOutboundMessage(msg, meshMessage.getArrivedVia());
                }
            }

            sendMessages();
        }
    }

    /**
     * Send messages function sends messages over all connect threads.
     */
    synchronized void sendMessages() {

        /***
         * When the service is not running, cancel and drop all connected threads.
         */
        if (!isServiceRunning()) {
            // On the not-running path, each running thread is interrupted and cancelled, and every
            // entry, running or not, is removed; removing from a ConcurrentHashMap while iterating
            // it does not throw.
            for (BluetoothMeshService.ConnectedThread connectedThread : connectedThreads.values()) {
                if (connectedThread.isRunning) {
                    MessageManager.mLog(1, TAG, "[sendMessages] Adapter: " + adapterName + " Service is not Running : A connected Thread is running.  Device: " + connectedThread.mmSocket.getRemoteDevice().getName());
                    connectedThread.interrupt();
                    // cancel waits one second before closing the socket, so this loop takes about
                    // a second for each running thread.
                    connectedThread.cancel();
                }
                connectedThreads.remove(connectedThread.mmSocket.getRemoteDevice().getAddress());
            }
            return;
        }

        if (connectedThreads == null) {
            connectedThreads = new ConcurrentHashMap<>();
        }

        MessageManager.mLog(1, TAG, "[sendMessages] Adapter: " + adapterName + " Number of connected threads: " + connectedThreads.size());

        // Each thread gets the whole outgoing set in turn; a failed write cancels that thread
        // inside write, but the loop goes on to the next thread.
        for (BluetoothMeshService.ConnectedThread connectedThread : connectedThreads.values()) {
            MessageManager.mLog(1, TAG, "[sendMessages] Adapter: " + adapterName + " Number of unsent messages: " + unsentMessages.size());

            // Example: with two threads, three unsent messages and five live alerts, the first
            // thread visited gets eight frames and the second gets five, because the unsent list
            // is replaced after the first pass.
            if (unsentMessages.size() > 0) {
                for (MeshMessage meshMessage : unsentMessages) {
                    if (!meshMessage.hasExpired()) {
                        // A null string from toStringForSending skips the message here, whereas
                        // the alert loop below sends an empty frame.
                        String msg = meshMessage.toStringForSending();
                        if (msg != null) {
                            // UTF-8 encoded text never contains the byte 0xFF, so it can end a
                            // frame without clashing with message bytes; ConnectedThread.run
                            // splits incoming data on the same byte.
                            byte[] delimiterBytes = {(byte) 0xFF};

                            byte[] bytes;
                            try {
                                bytes = msg.getBytes("UTF-8");
                                // The body and the delimiter go out as two separate writes; if the
                                // first fails and cancels the thread, the second finds the socket
                                // no longer connected and cancels it again.
                                connectedThread.write(bytes);
                                connectedThread.write(delimiterBytes);
                            } catch (UnsupportedEncodingException e) {
                                MessageManager.mLog(3, TAG, "[sendMessage]  Adapter: " + adapterName + " Exception: " + e.getLocalizedMessage());
                            }
                        }
                    } else {
                        MessageManager.mLog(3, TAG, "[sendMessage] Adapter: " + adapterName + " meshMessage is expired " + meshMessage.getMessageID());
                    }
                }
                // This runs inside the per-thread loop, so later threads in the same call find the
                // list empty, and expired entries are dropped with it.
                unsentMessages =  new CopyOnWriteArrayList<>();
            }

            // The map is fetched again for each thread, and every non-expired alert in it is
            // written.
            ConcurrentHashMap<String, MeshMessage> activeAlertsMap = mmInstance.getActiveAlertsMap();
            MessageManager.mLog(1, TAG, "[sendMessages] Adapter: " + adapterName + " Number of messages: " + activeAlertsMap.size());


            for (MeshMessage meshMessage : activeAlertsMap.values()) {
                if (!meshMessage.hasExpired()) {
                    String msg = meshMessage.toStringForSending();
                    MessageManager.mLog(1, TAG, "[sendMessage] Adapter: " + adapterName + " to device: " + connectedThread.mmSocket.getRemoteDevice().getName() + " start write message  " + meshMessage.getMessageID());
                    byte[] delimiterBytes = {(byte) 0xFF};

                    byte[] bytes;
                    try {
                        // A null string becomes an empty body, so the peer receives a lone
                        // delimiter and decodes a zero-length frame.
                        if (msg != null) {
                            bytes = msg.getBytes("UTF-8");
                        } else {
                            bytes = new byte[0];
                        }
                        MessageManager.mLog(1, TAG, "[sendMessage] Adapter: " + adapterName + " to device: " + connectedThread.mmSocket.getRemoteDevice().getName() + " write bytes with size: " + bytes.length);
                        connectedThread.write(bytes);
                        connectedThread.write(delimiterBytes);
                    } catch (UnsupportedEncodingException e) {
                        MessageManager.mLog(3, TAG, "[sendMessage]  Adapter: " + adapterName + " Exception: " + e.getLocalizedMessage());
                    }
                } else {
                    MessageManager.mLog(3, TAG, "[sendMessage] Adapter: " + adapterName + " meshMessage is expired " + meshMessage.getMessageID());
                }
            }
        }
    }

    /**
     * Register adapter broadcast receiver; Bluetooth adapter state and battery state.
     */
    private void registerBluetoothAdapterReceiver() {
        // Chooses the action handler by intent action; only the two actions added to the filter
        // below are delivered.
        receiver = new BroadcastReceiver() {
            @SuppressLint("HardwareIds")
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((intent.getAction() != null) && (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))) {
                    actionStateChanged(intent);
                } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                    actionBatteryChanged(intent);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);

        // With a non-null scheduler, onReceive runs on serviceHandler's thread; before the first
        // onStartCommand that handler is still null, and a null scheduler makes onReceive run on
        // the main thread.
        registerReceiver(receiver, intentFilter, null, serviceHandler);
    }

    /**
     * Creates and starts the Bluetooth server, sends pending messages and schedules a restart
     * after one hour.
     */
    void startService() {

        // A new server and a new DispatchQueue are made on every start, including the hourly
        // restart and the STATE_ON restart.
        bluetoothServer = new BluetoothServer(servers, adapter, this, new DispatchQueue());
        // The && short-circuit skips checkStartServiceConditions when there is no adapter, because
        // that method dereferences the adapter.
        boolean isServiceCapable = bluetoothServer.getAdapter() != null && checkStartServiceConditions();
        // Obtained before the branches below, so mmInstance is set even when the service cannot
        // start.
        mmInstance = MessageManager.getInstance(getApplicationContext());
        if (bluetoothServer.getAdapter() == null) {
            MessageManager.mLog(3, TAG, "[startService] Adapter: " + adapterName + " device doesn't have a bluetooth adapter:  'isServiceRunning()' is false");
        } else if (!isServiceCapable) {
            MessageManager.mLog(3, TAG, "[startService] Adapter: " + adapterName + " 'isServiceRunning() is false");
        } else {

            MessageManager.mLog(1, TAG, "[startService] Adapter: " + adapterName + " 'isServiceRunning() is true");

            // Read only after the adapter is known to exist and to be enabled.
            adapterName = bluetoothServer.getAdapterName();
            MessageManager.mLog(3, TAG, "[startServer] Adapter: " + adapterName + " start");

            connectedThreads = new ConcurrentHashMap<>();

            // From here on, accepted sockets arrive through onSocketAccepted.
            bluetoothServer.start();
            // The thread map is empty at this point, so this writes nothing; unsent messages wait
            // until a thread exists and sendMessages runs again.
            sendMessages();

            /**
             * After an hour, shut down and ask the service handler to start the service again.
             */
            serviceHandler.postDelayed(new Runnable() {
                // Runs on ServiceThread after 3600000 ms, which is 60 × 60 × 1000, one hour; if
                // the flag was cleared in the meantime, it does nothing and no restart is
                // scheduled.
                public void run() {
                    if (isServiceRunning()) {
                        // Writes the current set to every thread one last time before shutdown
                        // cancels them.
                        sendMessages();
                        status();

                        BluetoothMeshService.this.shutdown();

                        // The restart goes through the field handler so that onDestroy can cancel
                        // it; ten seconds later it sends code 10061, which ServiceThread handles
                        // by setting the flag and calling startService.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Message message = android.os.Message.obtain(null, 10061, 0, 0);
                                serviceHandler.sendMessage(message);
                            }
                        }, TimeUnit.SECONDS.toMillis(10));
                    }
                }
            }, 3600000);
        }
    }

    /**
     * Shuts down the Bluetooth server and connected threads before stopping the service.
     * @param name Intent passed on to Service.stopService.
     * @return standard boolean as to whether service was stopped.
     */
    @Override
    public boolean stopService(Intent name) {
        // This overrides Context.stopService; whatever service the intent names, it first tears
        // down this instance's Bluetooth components.
        shutdown();
        return super.stopService(name);
    }

    /***
     * Stops the Bluetooth server and cancels all connected threads.
     */
    private synchronized void shutdown() {
        // The flag is cleared first, so sendMessages and status treat the service as stopped;
        // because the method is synchronized, it also waits for any sendMessages or
        // connectedSocket already in progress.
        isServiceRunning = false;

        MessageManager.mLog(3, TAG, "[shutdown] Adapter: " + adapterName + " Shutting down Discovery Manager...");
        if (bluetoothServer != null) {
            bluetoothServer.stop();
        }

        MessageManager.mLog(3, TAG, "[shutdown] Adapter: " + adapterName + " Clearing Thread pools...");

        // Here cancel runs before interrupt, and each cancel waits one second before closing its
        // socket; the map is then replaced by an empty one.
        for (BluetoothMeshService.ConnectedThread connectedThread : connectedThreads.values()) {
            connectedThread.cancel();
            connectedThread.interrupt();
        }

        connectedThreads = new ConcurrentHashMap<>();
    }

    /**
     * Action triggered when the device battery is low. After a short delay the service notifies
     * the UI and shuts down.
     */
    private void actionBatteryChanged(Intent intent) {
        // A Handler built with no arguments binds to the looper of the thread running onReceive,
        // which depends on the scheduler given when the receiver was registered.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (JugaadMeshController.uiHandler != null) {
                    Message message = Message.obtain(null, 20031, 0, 0);
                    JugaadMeshController.uiHandler.sendMessage(message);
                }
                // Only the Bluetooth components stop; the service itself keeps running and no
                // restart is posted.
                shutdown();
            }
        }, 100);
    }

    /**
     * Action triggered on device as state of Bluetooth Adapter changes.
     */
    private void actionStateChanged(Intent intent) {
        // ERROR is the default when an extra is absent, and it matches neither branch below.
        final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);

        MessageManager.mLog(1, TAG, "[actionStateChanged] Adapter: " + adapter.getName() + ":: currentState: " + currentState + " : previousState: " + previousState);

        // Turning off only clears the flag; the server and sockets are not closed here, and the
        // next sendMessages call cancels and drops the threads.
        if (currentState == BluetoothAdapter.STATE_TURNING_OFF) {
            MessageManager.mLog(1, TAG, "[actionStateChanged] Adapter: " + adapter.getName() + ":: Turning off, setting isServiceRunning' to false");
            isServiceRunning(false);

            if (JugaadMeshController.uiHandler != null) {
                Message message = Message.obtain(null, 20053, 0, 0);
                JugaadMeshController.uiHandler.sendMessage(message);
            }
        }
        else if (currentState == BluetoothAdapter.STATE_ON) {
            // The restart waits 500 ms and sets the flag before calling startService, because
            // startService does not set it; other states, such as STATE_OFF, get only the log
            // line.
            MessageManager.mLog(1, TAG, "[actionStateChanged] Adapter: " + adapter.getName() + ":: Turning on, setting isServiceRunning' to true");

            /*
             * Reactive steps to turning on Bluetooth and Service
             */
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    isServiceRunning(true);
                    startService();

                    if (JugaadMeshController.uiHandler != null) {
                        Message message = Message.obtain(null, 20052, 0, 0);
                        JugaadMeshController.uiHandler.sendMessage(message);
                    }
                }
            }, 500);
        }
    }

    /**
     * Android listener for service intention begins the Service Thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for each start request, including the null-intent restart that
        // START_STICKY allows.
        MessageManager.mLog(3, TAG, "[OnStartCommand] Thread Id: " + Thread.currentThread().getId());

        // Only the first start, or a start after onDestroy has nulled the handler, creates the
        // looper thread.
        if (serviceHandler == null) {
            Thread serviceThread = new ServiceThread();
            serviceThread.start();
            try {
                // Blocks until ServiceThread has assigned serviceHandler; an interrupt is only
                // logged.
                serviceHandlerReady.await();
            } catch (InterruptedException e) {
                MessageManager.mLog(3, TAG, "[OnStartCommand] Issue: " + e.toString());

            }
        }

        // Every start request posts a start, so repeated commands each build a new BluetoothServer
        // on ServiceThread.
        Message message = Message.obtain(null, 10061);
        serviceHandler.sendMessage(message);

        // Set here on the main thread, and set again when ServiceThread handles code 10061.
        isServiceRunning = true;

        return Service.START_STICKY;
    }

    /**
     * No binding is offered; callers use start commands and serviceHandler messages instead.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Android lifecycle service initializer registers a BT Adapter Receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before any start command has run, which determines the thread its callbacks
        // run on.
        registerBluetoothAdapterReceiver();

        MessageManager.mLog(3, TAG, "[onCreate] service");
    }

    /**
     * Android lifecycle service finalizer removes pending callbacks and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        MessageManager.mLog(3, TAG, "[onDestroy] Adapter: " + adapterName + " onDestroy callback called --- SERVICE IS DESTROYED ---");

        // Removes only the field handler's callbacks, such as a pending ten-second restart; the
        // hourly timer sits on serviceHandler and is discarded when that looper quits below.
        handler.removeCallbacksAndMessages(null);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is logged and ignored.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ie) {
            MessageManager.mLog(1, TAG, "[onDestroy] unregisterReciever exception: " + ie.getLocalizedMessage());
        }

        shutdown();

        if (serviceHandler != null) {
            // Quitting ends Looper.loop so that ServiceThread can finish, and nulling the static
            // field lets the next onStartCommand create a new thread.
            serviceHandler.getLooper().quit();
            serviceHandler = null;
        }

        isServiceRunning = false;
    }

    /**
     * Callback for accepted sockets from Bluetooth Server.
     * @param socket BluetoothSocket Socket for Bluetooth device
     * @param serverUUID UUID of the server that accepted the socket
     */
    @Override
    public void onSocketAccepted(BluetoothSocket socket, UUID serverUUID) {
        // BluetoothServerListener callback for each socket the server accepts.
        MessageManager.mLog(1, TAG, "[onSocketAccepted] Adapter: " + adapter.getName() + " Socket: " + socket.getRemoteDevice().getName() + " UUID: " + serverUUID);
        connectedSocket(socket);
    }

    /***
     * Starts a ConnectedThread for an accepted socket. If the remote device already has a
     * connected thread, pending messages are sent and the new socket is closed.
     *
     * @param bluetoothSocket accepted Bluetooth socket socket
     */
    private void connectedSocket(BluetoothSocket bluetoothSocket) {

        // The whole decision runs under the service monitor, so it cannot interleave with
        // sendMessages, status or shutdown.
        synchronized (this) {

            MessageManager.mLog(1, TAG, "[connectedSocket] Adapter: " + adapterName + " socket: " + bluetoothSocket.getRemoteDevice().getName());
            // Example: device A connecting to an empty map gets a thread; A connecting again while
            // that thread runs takes the else branch, and the new socket is closed; device B, or A
            // after its thread has stopped, gets a new thread that replaces any old entry.
            if (!connectedThreads.isEmpty()) {
                if (!connectedThreads.containsKey(bluetoothSocket.getRemoteDevice().getAddress())
                        || !connectedThreads.get(bluetoothSocket.getRemoteDevice().getAddress()).isRunning) {

                    // Re-enters a monitor that this thread already holds, so it adds no further
                    // locking.
                    synchronized (this) {
                        MessageManager.mLog(1, TAG, "[connectSocket] <Connected Thread> adapter: " + adapterName + " device:  " + bluetoothSocket.getRemoteDevice().getName() + " is CONNECTED");

                        // The thread is started before it is put in the map, and then sendMessages
                        // writes the outgoing set to every thread, the new one included.
                        BluetoothMeshService.ConnectedThread connectedThreadTask = new BluetoothMeshService.ConnectedThread(bluetoothSocket);
                        connectedThreadTask.start();
                        connectedThreads.put(bluetoothSocket.getRemoteDevice().getAddress(), connectedThreadTask);
                        sendMessages();
                    }
                }
                else {
                    // The existing thread for this device is kept; messages are pushed over it,
                    // and the duplicate socket is closed after a one-second pause.
                    sendMessages();

                    try {
                        // This sleep holds the service monitor, so other synchronized methods wait
                        // until it ends.
                        Thread.sleep(1 * 1000);
                        bluetoothSocket.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } else {
                // The first connection of a run does not call sendMessages, so pending messages
                // wait for a later write request, code 10063, the hourly flush or another
                // connection.
                BluetoothMeshService.ConnectedThread connectedThreadTask = new BluetoothMeshService.ConnectedThread(bluetoothSocket);
                connectedThreadTask.start();

                MessageManager.mLog(1, TAG, "[connectedSocket] Adapter: " + adapterName + " socket: " + bluetoothSocket.getRemoteDevice().getName() + " adding to connectedThreads");

                connectedThreads.put(bluetoothSocket.getRemoteDevice().getAddress(), connectedThreadTask);
            }
        }
    }

    /***
     * Looper thread that hosts serviceHandler and dispatches service commands.
     */
    private final class ServiceThread extends Thread {

        @Override
        public void run() {

            setName("ServiceThread");
            // prepare must come before the handler is created, because the handler binds to this
            // thread's looper.
            Looper.prepare();

            serviceHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    MessageManager.mLog(3, TAG, "[ServiceHandler.handleMessage(message): Thread id:" + Thread.currentThread().getId() + "] handling message:: message what: " + msg.what);

                    // Code 10060 carries the MeshMessage to send in msg.obj.
                    if (msg.what == 10060) {
                        MeshMessage meshMessage = (MeshMessage) msg.obj;
                        writeMessage(meshMessage);
                    } else if (msg.what == 10063) {
                        sendMessages();
                    } else if (msg.what == 10061) {
                        // Code 10061 sets the flag before startService, which only builds and
                        // starts the server.
                        isServiceRunning = true;
                        startService();
                    } else if (msg.what == 10062) {
                        // Code 10062 stops the components and pauses 300 ms; the finally block
                        // calls stopSelf even if shutdown throws.
                        try {
                            shutdown();

                            sleep(300);

                        } catch (Exception e) {
                            MessageManager.mLog(4, TAG, "[ServiceHandler.handleMessage(message): Exception: " + e.getLocalizedMessage());
                        } finally {
                            MessageManager.mLog(3, TAG, "[ServiceHandler.handleMessage(message): STOPPING SERVICE");
                            stopSelf();
                        }
                    }

                    // Every message, unknown codes included, is reported as handled.
                    return true;
                }
            });
            // Counted down only after serviceHandler is assigned, which releases onStartCommand.
            serviceHandlerReady.countDown();
            // Processes messages until onDestroy quits the looper.
            Looper.loop();
        }
    }

    /***
     * "ConnectedThread" reads and writes 0xFF-delimited mesh messages over a connected Bluetooth socket.
     */
    private final class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        /**
         * True from construction unless opening the streams fails; cancel sets it to false, and
         * connectedSocket replaces a device's entry only when it is false.
         */
        private boolean isRunning = true;

        /**
         * If either stream fails to open, both streams stay null, the flag is false and the socket
         * is closed; run then returns at once.
         */
        ConnectedThread(BluetoothSocket socket) {

            mmSocket = socket;
            InputStream tmpIn;
            OutputStream tmpOut;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                MessageManager.mLog(3, TAG, "[ConnectedThread] Adapter: " + adapterName + " temp sockets not created" + e.getLocalizedMessage());
                isRunning = false;
                try {
                    socket.close();
                } catch (IOException ce) {
                    MessageManager.mLog(3, TAG, "[ConnectedThread] Adapter: " + adapterName + " close() of socket failed" + ce.getLocalizedMessage());
                }
                return;
            }

            this.mmInStream = tmpIn;
            this.mmOutStream = tmpOut;
        }

        /***
         * Run method for this thread
         */
        @Override
        public void run() {
            // Bytes of the frame being read; replaced by an empty list after each delimiter.
            CopyOnWriteArrayList<Byte> messageBytes = new CopyOnWriteArrayList<>();
            int b = 0;
            MeshMessage msg;
            // read returns an int from 0 to 255, or -1 at end of stream, so comparing with the
            // char 0xFF matches exactly the byte 255 and never -1.
            char delimiter = (char) 0xFF;

            MessageManager.mLog(1, TAG, "[ConnectedThread run()] Adapter: " + adapterName + " Read inputStream from device: " + mmSocket.getRemoteDevice().getName());

            if (mmInStream == null) {
                return;
            }

            do {
                try {
                    // Blocks until a byte arrives; if another thread's cancel closes the stream or
                    // socket, read throws and the loop ends.
                    b = mmInStream.read();
                } catch (IOException e) {
                    MessageManager.mLog(3, TAG, "[connectedThread run()] Adapter: " + adapterName + " disconnected: device: " + adapterName + " to remote: [" + mmSocket.getRemoteDevice().getName() + "] exception: " + e.getLocalizedMessage());
                    // The thread interrupts itself and closes its streams and socket before
                    // leaving the loop; its map entry stays until it is replaced or the map is
                    // cleared.
                    interrupt();
                    cancel();
                    break;
                }

                // At end of stream, -1 is cast to the byte 0xFF and appended as a data byte before
                // the loop exits; the buffer is then dropped along with the thread.
                byte currentByte = (byte) b;
                //realize we reached end of message on the same thread
                if (b == delimiter) {
                    //create real byte array out of mine
                    byte[] toDecode = new byte[messageBytes.size()];
                    int i = 0;
                    for (Byte aByte : messageBytes) toDecode[i++] = aByte;

                    String messageAsString = MeshMessage.getMessageAsString(toDecode);
                    try {
                        msg = MeshMessage.fromString(messageAsString);
                        if (msg != null) {
                            String messageKey;
                            // The message is rebuilt with the same content, TTL, origin, IDs and
                            // signature, but marked as arrived via Bluetooth, stamped with the
                            // current UTC time and given an empty route list.
                            MeshMessage.MessageBuilder tempMessageBuilder =  new MeshMessage.MessageBuilder(msg.getMessageBytes(), msg.getTTL(), msg.getGenTimeUTC(), msg.getOrigin(), msg.getReceivedFrom(), msg.getMessageID(), msg.getAppID(), msg.getTarget());
                            MeshMessage finalMessage = tempMessageBuilder.hopCount(msg.getHopCount()).arrivedVia(JugaadMesh.ArrivedVia.VIA_BT).arrivedStamp(getUTCTime()).numberOfTimesAdvertised(msg.getNumberOfTimesAdvertised()).sig(msg.getSignatureBytes()).routeList(new ArrayList<String>()).build();

                            Map<String, MeshMessage> updateMessageMap = new HashMap<>();
                            messageKey = finalMessage.genKey();
                            updateMessageMap.put(messageKey, finalMessage);
                            // Handed to MessageManager as a one-entry map keyed by the rebuilt
                            // message's genKey.
                            mmInstance.updateActiveAlerts(updateMessageMap, JugaadMesh.ArrivedVia.VIA_BT);

                        } else {
                            // A null parse result is only logged; nothing is sent back to the
                            // peer.
                            MessageManager.mLog(3, TAG, "[connectedThread] Adapter: " + adapterName + " <" + mmSocket.getRemoteDevice().getName() + ">  BUFFER ISSUE:  sending error mesh message to client");
                        }
                    } catch (Exception exception) {
                        // Any exception during parsing or rebuilding is logged, and reading
                        // continues with the next frame.
                        MessageManager.mLog(3, TAG, "[connectedThread run] Adapter: " + adapterName + " :: " + exception.getLocalizedMessage());
                    }
                    // Reset after both success and failure, so one bad frame does not spill into
                    // the next.
                    messageBytes = new CopyOnWriteArrayList<>();
                } else {
                    messageBytes.add(currentByte);
                }

            } while (b != -1);

            // After the loop, b is -1 only at end of stream; the IOException path has already
            // cancelled and broken out with b still holding the last byte read.
            if (b == -1) {
                cancel();
            }
        }

        /**
         * Called from sendMessages on the writer's thread, not on this reader thread; a socket
         * that is no longer connected, or a failed write, cancels this thread, and the caller is
         * not told.
         */
        void write(byte[] bytes) {
            if (mmSocket.isConnected()) {
                try {
                    mmOutStream.write(bytes);
                } catch (IOException e) {
                    MessageManager.mLog(3, TAG, "[connectedThread write] Adapter: " + adapterName + " exception:" + e.getLocalizedMessage());
                    interrupt();
                    cancel();
                }
            }
            else {
                interrupt();
                cancel();
            }
        }

        /**
         * Can run several times, from run, write and sendMessages; each call closes both streams,
         * waits one second, closes the socket and logs status, and an IOException from any close
         * skips the remaining steps.
         */
        void cancel() {
            MessageManager.mLog(1, TAG, "[ConnectedThread cancel()] Adapter: " + adapterName + " CANCEL called on remote: " +  mmSocket.getRemoteDevice().getName());
            isRunning = false;
            try {
                if(mmInStream != null) mmInStream.close();
                if(mmOutStream != null) mmOutStream.close();
                if(mmSocket != null ){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        MessageManager.mLog(4, TAG, "[connectedThread cancel()] Adapter: " + adapterName + " exception: " + ie.getLocalizedMessage());
                    }
                    mmSocket.close();
                }

               // status is synchronized, so a reader thread calling it here waits while another
               // thread holds the service monitor.
               status();
            } catch (IOException e) {
                MessageManager.mLog(3, TAG, "[connectedThread cancel()] Adapter: " + adapterName + " close() of connect socket failed" + e.getLocalizedMessage());
            }
        }

    }
}
