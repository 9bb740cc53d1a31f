/*
 * Gives the app one shared entry point that starts, stops and feeds the Wifi (DNS), Bluetooth and
 * Nearby mesh services, and passes their results back to a single listener. getInstance stores the
 * logger, keys and notification in static fields, builds the controller once, and creates the
 * static main-thread uiHandler that the services use to post numeric status codes and received
 * messages. startMesh launches services through Intents. stopMesh, sendEventBroadcast and
 * setDNSIntervals reach running services only through each service's static serviceHandler field,
 * so a service that has not published its handler is skipped or only logged. isDNSRunning is set
 * and cleared only by codes arriving on uiHandler, and setDNSIntervals checks it before doing
 * anything.
 */
package com.ibm.research.jugaadmesh.api;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.bluetooth.BluetoothMeshService;
import com.ibm.research.jugaadmesh.service.dns.IntervalSettings;
import com.ibm.research.jugaadmesh.service.dns.WifiMeshService;
import com.ibm.research.jugaadmesh.service.nearby.NearbyService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Use this controller to start and stop the mesh services and to send messages over them.
 * Status codes and received messages are passed to the registered listener.
 */

public class JugaadMeshController implements JugaadMesh {

    /**
     * Intents are built once and reused; startMesh overwrites their data URI each time before
     * starting the service.
     */
    private final Intent dnsServiceIntent;
    private final Intent btServiceIntent;
    private final Intent nearbyServiceIntent;
    /**
     * Always the application context, whatever context the caller passes to getInstance.
     */
    private final Context mainContext;
    private JugaadMessageListener listener;
    /**
     * Static, so it is shared with any other controller code; becomes true on status 20000 and
     * false on status 20022.
     */
    private static boolean isDNSRunning = false;
    /**
     * Set only on the first getInstance call; the Nearby send path logs through this object rather
     * than MessageManager.
     */
    public static JugaadLogger logger;
    public static int notificationID;
    public static Notification notification;
    public static HashMap<String, String> keys;
    /**
     * Posted to from outside this class to report statuses; assigned in the constructor, which
     * runs once per process.
     */
    static public Handler uiHandler;

    private static final String TAG = JugaadMeshController.class.getSimpleName();
    /**
     * Holds the single controller; once set, it is never cleared by the shown code.
     */
    private static JugaadMesh jugaadMeshControllerinstance;

    /**
     * Gets an instance of the controller
     * @param context The app Context; for non-activity calls use app context, for activity calls use activity context
     * @param listener for receiving messages
     * @param logger for centralized logging
     * @param keys for end-to-end key storage
     * @param notification for displaying notification in Android O+
     * @param notificationID for displaying notification in Android O+
     * @return instance
     */
    public static JugaadMesh getInstance(Context context,
                                         JugaadMessageListener listener,
                                         JugaadLogger logger,
                                         HashMap<String, String> keys,
                                         Notification notification,
                                         int notificationID) {

        // Only the first call stores its arguments; later calls return the existing instance and
        // ignore every argument, including a different listener. The listener is assigned after
        // construction, so uiHandler reads it from the field at the moment each message is
        // handled.
        if (jugaadMeshControllerinstance == null) {
            JugaadMeshController.logger = logger;
            JugaadMeshController.keys = keys;
            JugaadMeshController.notification = notification;
            JugaadMeshController.notificationID = notificationID;
            jugaadMeshControllerinstance = new JugaadMeshController(context);
            ((JugaadMeshController) jugaadMeshControllerinstance).listener = listener;
            MessageManager.getInstance(context);
        }
        return jugaadMeshControllerinstance;
    }

    /**
     * The handler is bound to the main looper, so each listener callback runs on the UI thread no
     * matter which thread posted the message.
     */
    @SuppressLint("HandlerLeak")
    private JugaadMeshController(Context context) {

        mainContext = context.getApplicationContext();
        dnsServiceIntent = new Intent(mainContext, WifiMeshService.class);
        btServiceIntent = new Intent(mainContext, BluetoothMeshService.class);
        nearbyServiceIntent = new Intent(mainContext, NearbyService.class);

        // Routes each incoming message by its what code, from 20000 upward. Most codes are
        // forwarded unchanged to onStatusReceived(int); a few also log, carry a payload, or update
        // isDNSRunning.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                //status codes from the mesh services (2xxxx)
                switch (msg.what) {
                    // The only code that marks DNS as running, which is what allows
                    // setDNSIntervals to proceed.
                    case 20000:
                        isDNSRunning = true;
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20001:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "DNS_RESULT_START_MESH_ALREADY_STARTED");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20002:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20003:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20005:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20006:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20007:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20008:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20009:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20010:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20011:
                        listener.onStatusReceived(msg.what);
                        break;
                    // Codes 20012, 20015 and 20020 are accepted but not passed on to the listener.
                    case 20012:
                        break;
                    case 20013:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20014:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20015:
                        break;
                    case 20016:
                        // The only code that delivers a received mesh message; msg.obj must be a
                        // MeshMessage, or the cast throws on the main thread.
                        MeshMessage mm = (MeshMessage) msg.obj;
                        MessageManager.mLog(1, TAG, "[uiHandler] DNS_RESULT_TXTREC_FOUND");
                        listener.onMessageReceived(mm);
                        break;
                    case 20017:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20018:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20019:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20020:
                        break;
                    case 20021:
                        // msg.obj must be a String for this code; it goes to the two-argument
                        // String overload.
                        String messagestring = (String) msg.obj;
                        listener.onStatusReceived(msg.what, messagestring);
                        break;
                    case 20022:
                        // Clears the running flag, so later setDNSIntervals calls return 20046.
                        isDNSRunning = false;
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20024:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "DNS_RESULT_START_INACTIVE_NO_WIFI");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20025:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "DNS_RESULT_START_ACTIVE_WIFI_ENABLED");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20026:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "Bluetooth Adapter is not discoverable");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20027:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "Bluetooth Adapter is no longer enabled");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20028:
                        MessageManager.mLog(1, "UIHandler", "DNS WAKEUP ON");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20029:
                        MessageManager.mLog(1, "UIHandler", "DNS WAKEUP OFF");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20030:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20031:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20032:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20033:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20034:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20035:
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20037:
                        MessageManager.mLog(1, "UIHandler", "Bluetooth Service connection successful");
                        // Codes 20037, 20038, 20041, 20042, 20043 and 20045 each expect a
                        // BluetoothConnectionStatus in msg.obj and use the matching listener
                        // overload.
                        BluetoothConnectionStatus btMessageConsSuccess = (BluetoothConnectionStatus) msg.obj;
                        listener.onStatusReceived(msg.what, btMessageConsSuccess);
                        break;
                    case 20038:
                        BluetoothConnectionStatus btMessageserverConnFailed = (BluetoothConnectionStatus) msg.obj;
                        MessageManager.mLog(1, "UIHandler", "Bluetooth Service connection failed");
                        listener.onStatusReceived(msg.what, btMessageserverConnFailed);
                        break;
                    case 20041:
                        BluetoothConnectionStatus btMessagecancelConn = (BluetoothConnectionStatus) msg.obj;
                        MessageManager.mLog(1, "UIHandler", "Bluetooth Service cancels connection");
                        listener.onStatusReceived(msg.what, btMessagecancelConn);
                        break;
                    case 20042:
                        BluetoothConnectionStatus btMessageWrite = (BluetoothConnectionStatus) msg.obj;
                        MessageManager.mLog(1, "UIHandler", "Bluetooth Service connection write");
                        listener.onStatusReceived(msg.what, btMessageWrite);
                        break;
                    case 20043:
                        BluetoothConnectionStatus btMessageRead = (BluetoothConnectionStatus) msg.obj;
                        MessageManager.mLog(1, "UIHandler", "Bluetooth Service connection read");
                        listener.onStatusReceived(msg.what, btMessageRead);
                        break;
                    case 20045:
                        BluetoothConnectionStatus sendingMessage = (BluetoothConnectionStatus) msg.obj;
                        MessageManager.mLog(1, "UIHandler", "Bluetooth service sending messages");
                        listener.onStatusReceived(msg.what, sendingMessage);
                        break;
                    case 20052:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "BLUETOOTH_ADAPTER_ON");
                        listener.onStatusReceived(msg.what);
                        break;
                    case 20053:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "BLUETOOTH_ADAPTER_OFF");
                        listener.onStatusReceived(msg.what);
                        break;

                    // Unrecognised codes, for example 20004 or 20036, are logged only and never
                    // reach the listener.
                    default:
                        MessageManager.mLog(Log.DEBUG, "UIHandler", "UNKNOWN MESSAGE CODE" + msg.what);
                }
            }
        };
    }

    /**
     * Starts the mesh service(s) for the given radio choice
     */
    @Override
    public void startMesh(int radioChoice) {

        // radioChoice is 1-based over RadioChoice's declaration order: 1 selects the first
        // constant. 0, a negative value, or a value above the constant count throws
        // ArrayIndexOutOfBoundsException.
        switch (RadioChoice.values()[radioChoice - 1]) {
            case DNS_ONLY:
                dnsServiceIntent.setData(Uri.parse("com.ibm.research.jugaadmesh.wifi.WIFI_MESH_SERVICE_START_COMMAND"));
                // From API 26 a background start must use startForegroundService, and the started
                // service must then call startForeground or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mainContext.startForegroundService(dnsServiceIntent);
                } else {
                    mainContext.startService(dnsServiceIntent);
                }
                break;

            case BT_ONLY:
                btServiceIntent.setData(Uri.parse("BLUETOOTH_MESH_SERVICE_START"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mainContext.startForegroundService(btServiceIntent);
                } else {
                    mainContext.startService(btServiceIntent);
                }
                break;

            case NEARBY_ONLY:
                nearbyServiceIntent.setData(Uri.parse("NEARBY_MESH_SERVICE_START"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mainContext.startForegroundService(nearbyServiceIntent);
                } else {
                    mainContext.startService(nearbyServiceIntent);
                }
                break;

            case BT_AND_DNS:
                dnsServiceIntent.setData(Uri.parse("com.ibm.research.jugaadmesh.wifi.WIFI_MESH_SERVICE_START_COMMAND"));
                btServiceIntent.setData(Uri.parse("BLUETOOTH_MESH_SERVICE_START"));

                // DNS is started before Bluetooth here; the Intents are independent, so each
                // service starts even if the other fails later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mainContext.startForegroundService(dnsServiceIntent);
                    mainContext.startForegroundService(btServiceIntent);
                } else {
                    mainContext.startService(dnsServiceIntent);
                    mainContext.startService(btServiceIntent);
                }
                break;

            case NEARBY_AND_DNS:
                nearbyServiceIntent.setData(Uri.parse("NEARBY_MESH_SERVICE_START"));
                dnsServiceIntent.setData(Uri.parse("com.ibm.research.jugaadmesh.wifi.WIFI_MESH_SERVICE_START_COMMAND"));

                // In this combination Nearby is started first, then DNS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mainContext.startForegroundService(nearbyServiceIntent);
                    mainContext.startForegroundService(dnsServiceIntent);
                } else {
                    mainContext.startService(nearbyServiceIntent);
                    mainContext.startService(dnsServiceIntent);
                }
                break;
        }

    }

    /**
     * Stops the mesh service(s) for the given radio choice
     */

    @Override
    public void stopMesh(int radioChoice) {

        Message stopMessage;

        // Stopping is asynchronous: each service gets a message code on its own handler, and this
        // method reports nothing back directly.
        switch (RadioChoice.values()[radioChoice - 1]) {
            case DNS_ONLY:
                if (WifiMeshService.serviceHandler != null) {
                    // The message has no target yet; sendMessage on the service handler sets it.
                    stopMessage = Message.obtain(null, 4356);
                    WifiMeshService.serviceHandler.sendMessage(stopMessage);
                } else {
                    MessageManager.mLog(1, "UIHandler", "[stopMesh] WifiMeshServie.serviceHandler is null...");
                }
                break;

            case BT_ONLY:
                if (BluetoothMeshService.serviceHandler != null) {
                    stopMessage = Message.obtain(null, 10062);
                    BluetoothMeshService.serviceHandler.sendMessage(stopMessage);
                } else {
                    MessageManager.mLog(1, "UIHandler", "[stopMesh] BluetoothMeshServie.serviceHandler is null...");
                }
                break;


            case NEARBY_ONLY:
                if (NearbyService.serviceHandler != null) {
                    stopMessage = Message.obtain(null, 30070);
                    NearbyService.serviceHandler.sendMessage(stopMessage);
                } else {
                    MessageManager.mLog(1, "UIHandler", "[stopMesh] NearbyMeshServie.serviceHandler is null...");
                }
                break;


            case BT_AND_DNS:
                if (WifiMeshService.serviceHandler != null) {
                    stopMessage = Message.obtain(null, 4356);
                    WifiMeshService.serviceHandler.sendMessage(stopMessage);
                } else {
                    MessageManager.mLog(1, "UIHandler", "[stopMesh] WifiMeshServie.serviceHandler is null...");
                }
                if (BluetoothMeshService.serviceHandler != null) {
                    stopMessage = Message.obtain(null, 10062);
                    BluetoothMeshService.serviceHandler.sendMessage(stopMessage);
                } else {
                    MessageManager.mLog(1, "UIHandler", "[stopMesh] BluetoothMeshServie.serviceHandler is null...");
                }
                break;


            case NEARBY_AND_DNS:
                if (NearbyService.serviceHandler != null) {
                    stopMessage = Message.obtain(null, 30070);
                    NearbyService.serviceHandler.sendMessage(stopMessage);
                } else {
                    MessageManager.mLog(1, "UIHandler", "[stopMesh] NearbyMeshServie.serviceHandler is null...");
                }
                if (WifiMeshService.serviceHandler != null) {
                    stopMessage = Message.obtain(null, 4356);
                    WifiMeshService.serviceHandler.sendMessage(stopMessage);
                } else {
                    MessageManager.mLog(1, "UIHandler", "[stopMesh] WifiMeshServie.serviceHandler is null...");
                }
                break;
        }

    }

    /**
     * Builds the message with its headers
     * <p>
     * Passes the message to the running mesh services for broadcast
     */
    @Override
    public void sendEventBroadcast(ApplicationMessage message) {

        //if a map was passed, make sure it has the app ID listed.  if it wasn't, return
        if(MessageManager.appKeys != null) {
            // When appKeys is null, any app ID is accepted; when it is present, an unknown ID
            // drops the message with no status reported.
            if (!MessageManager.appKeys.containsKey(message.getAppID())) {
                //app ID does not match any ID in the keys file, so return
                return;
            }
        }

        //check to make sure the message object is valid
        if (message.getMessageBytes() == null || message.getMessageBytes().length == 0) {
            //the message is invalid
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 100 ms later on the main thread, so the listener receives 20018 after
                    // sendEventBroadcast has already returned.
                    listener.onStatusReceived(20018);
                }
            }, 100);
            return;
        }

        //if no TTL was set, use default 30 mins
        long ttlLong = message.getTtl();
        // Zero means unset and is replaced by 1800000 ms, which is 30 × 60 × 1000. Any other
        // value, even a negative one, is used as given.
        if (ttlLong == 0) {
            ttlLong = 1800000;
        }


        // Two separate clock reads, so the creation and arrival stamps can differ slightly.
        long timeStampLong = MeshMessage.generateUTCTime();
        long receivedStamp = MeshMessage.generateUTCTime();

        // A null message ID, or a null origin below, returns silently without notifying the
        // listener.
        String messageid = "";
        if (message.getMessageID() != null)
            messageid = message.getMessageID();
        else {//nothing is sent if the message id was not set
            return;
        }

        String origin = "";
        if (message.getOrigin() != null)
            origin = message.getOrigin();
        else {//nothing is sent if the origin was not set
            return;
        }

        // The origin is passed to the builder twice. The byte array and app ID are taken from the
        // ApplicationMessage as they are.
        MeshMessage.MessageBuilder mb = new MeshMessage.MessageBuilder(
                message.getMessageBytes(),
                ttlLong,
                timeStampLong,
                origin,
                origin,
                messageid,
                message.getAppID(),
                "*");

        // The outgoing message starts at hop count 0 and zero advertisements, with an empty route
        // list, and is marked as arriving from this device.
        MeshMessage messageWithHeaders = mb
                .hopCount(0)
                .arrivedVia(JugaadMesh.ArrivedVia.VIA_SELF)
                .arrivedStamp(receivedStamp)
                .numberOfTimesAdvertised(0)
                .sig(message.getSignatureBytes())
                .routeList(new ArrayList<String>())
                .build();

        // One MeshMessage object is handed to every running service below, so each service's
        // message holds the same reference.
        if (WifiMeshService.serviceHandler != null) {
            MessageManager.mLog(1, TAG, "[sendEventBroadcast] sending message to DNS");
            // Integer arithmetic with multiplication first: 1088 bytes gives 4352/3 = 1450 and is
            // sent, while 1089 bytes gives 4356/3 = 1452 and is rejected.
            int messageSize = message.getMessageBytes().length * 4/3;

            //if the message is too large for the DNS datagram size, report it and send it nowhere
            if (messageSize > 1450) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusReceived(20017);
                    }
                }, 100);
                // This return also skips the Bluetooth and Nearby sends, so an oversized message
                // goes out on no radio while DNS is running.
                return;
            }
            //else send the message
            else {
                sendDNSMessage(messageWithHeaders);
            }

        }

        // Bluetooth and Nearby have no size check here; they are reached only when DNS is not
        // running or the message passed its size check.
        if (BluetoothMeshService.serviceHandler != null) {
            MessageManager.mLog(1, TAG, "[sendEventBroadcast] sending message to Bluetooth");
            sendBTMessage(messageWithHeaders);
        }

        if(NearbyService.serviceHandler != null){
            // Logs through the static logger set in getInstance.
            logger.log(1, TAG, "[sendEventBroadcast] sending message to Nearby");
            sendNearbyMessage(messageWithHeaders);
        }

    }

    //helper to send message to DNS
    private void sendDNSMessage(MeshMessage messageWithHeaders) {
        // The handler is checked again here, so a handler that is cleared in between only causes a
        // log entry; the obtained Message is then not sent.
        Message dnsMessage = Message.obtain(null, 4355);
        dnsMessage.obj = messageWithHeaders;
        if (WifiMeshService.serviceHandler == null) {
            MessageManager.mLog(Log.DEBUG, TAG, "DNS not ready, message won't be forwarded");
        } else {
            WifiMeshService.serviceHandler.sendMessage(dnsMessage);
        }
    }

    //helper to send message to Bluetooth
    private void sendBTMessage(MeshMessage messageWithHeaders) {
        // Same pattern as the DNS helper, with the Bluetooth service's send code and handler.
        Message btMessage = Message.obtain(null, 10060);
        btMessage.obj = messageWithHeaders;
        if (BluetoothMeshService.serviceHandler == null) {
            MessageManager.mLog(Log.DEBUG, TAG, "BT not ready, message won't be forwarded");
        } else {
            MessageManager.mLog(1, TAG, "[sendBTMessage] writing message...");
            BluetoothMeshService.serviceHandler.sendMessage(btMessage);
        }
    }

    //helper to send message to Nearby
    private void sendNearbyMessage(MeshMessage messageWithHeaders) {
        // Same pattern again for Nearby, logging through the static logger instead of
        // MessageManager.
        Message nearbyMessage = Message.obtain(null, 30072);
        nearbyMessage.obj = messageWithHeaders;
        if (NearbyService.serviceHandler == null) {
            logger.log(Log.DEBUG, TAG, "Nearby ServiceHandler not ready, message won't be forwarded");
        } else {
            logger.log(1, TAG, "[sendNearbyMessage] writing message...");
            NearbyService.serviceHandler.sendMessage(nearbyMessage);
        }
    }

    /**
     * Sets interval timings for DNS advertising and discovery
     * <p>
     * Returns 0 on success, or an error code if DNS is not running
     * or one of the intervals is out of its allowed range.
     */

    @Override
    public int setDNSIntervals(int shortestInterval, int longestInterval, int wakeupInterval, int backoffInterval) {

        // Checks run in this order, and the first failure decides the code. For example, shortest
        // 5 with DNS stopped returns 20046, not 20047.
        if (!isDNSRunning) {
            return 20046;
        }

        //check to make sure intervals are within allowed ranges
        if (shortestInterval < 10 || shortestInterval > 900)
            return 20047;

        // Longest and wakeup must lie in [shortestInterval, 900]. With shortest 30, a longest of
        // 20 returns 20048.
        if (longestInterval < shortestInterval || longestInterval > 900)
            return 20048;

        if (wakeupInterval < shortestInterval || wakeupInterval > 900)
            return 20049;

        // Backoff must be at least twice the shortest. With shortest 10, a backoff of 20 passes
        // but 15 returns 20050; shortest above 450 makes every backoff fail, because the lower
        // bound then exceeds 900.
        if (backoffInterval < shortestInterval * 2 || backoffInterval > 900)
            return 20050;


        // The four validated values travel together as one object in msg.obj for the DNS service
        // to apply.
        IntervalSettings params = new IntervalSettings();
        params.shortestInterval = shortestInterval;
        params.longestInterval = longestInterval;
        params.wakeupInterval = wakeupInterval;
        params.backoffInterval = backoffInterval;


        Message dnsMessage = Message.obtain(null, 4358);
        dnsMessage.obj = params;

        if (WifiMeshService.serviceHandler == null) {
            MessageManager.mLog(Log.DEBUG, TAG, "DNS not ready, intervals won't be set");
        } else {
            WifiMeshService.serviceHandler.sendMessage(dnsMessage);
        }

        // 0 is returned after validation even when the DNS handler is null and the intervals were
        // never delivered.
        return 0;
    }
}
