/*
 * Runs a Wi-Fi peer-to-peer mesh as an Android service. A start intent spins up a looper thread,
 * and that thread's handler takes integer command codes to start or stop the mesh, queue outbound
 * mesh messages and change timing settings. Starting the mesh begins a self-rescheduling loop on
 * the service's own handler. In it, restartAdvertiseAtInterval picks the next interval and packs
 * active alerts into key/value text records under a size budget, then
 * restartAdvertisingAndDiscovery tears everything down and posts a restart, discovery rounds and
 * the next loop step. Every tenth launch, startService may power-cycle Wi-Fi instead of
 * advertising, and the flags meshServiceRunning, serviceRunning and restartAlreadyRunning decide
 * which branch each path takes.
 */
package com.ibm.research.jugaadmesh.service.dns;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.service.MessageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WifiMeshService extends Service {
    private final String TAG = WifiMeshService.class.getSimpleName();

    /**
     * Public and static so other code can post command codes; it is null until ServiceThread has
     * built it, and again after onDestroy.
     */
    public static Handler serviceHandler;

    int SHORTEST_INTERVAL = 10;  // this is in seconds
    int LONGEST_INTERVAL = 120;  // this is in seconds
    /**
     * WAKEUP_INTERVAL caps the doubled restart interval in seconds while wake-up mode is on.
     * BACKOFF_INTERVAL is the quiet time in seconds after the last message timestamp before the
     * interval doubles. A 4358 command replaces all four values.
     */
    int WAKEUP_INTERVAL = 30;
    int BACKOFF_INTERVAL = 120;


    /**
     * startService checks for a power cycle whenever the incremented launchCounter exceeds this
     * value.
     */
    private static final int DISCOVER_PEERS_EVERY_X_CYCLES = 9;
    private int launchCounter = 10; // increments each time around

    /**
     * Epoch milliseconds when wake-up mode was switched on, 0 while it is off.
     */
    long wakeupArrivedTime;
    private boolean wakeup_mode = false;
    /**
     * Makes the Wi-Fi off and on UI notices go out once per change rather than on every recheck.
     */
    private boolean inactiveMessageSent = false;

    private MessageManager mmInstance = null;
    /**
     * meshServiceRunning is set by a start command and cleared by a stop. serviceRunning is true
     * while the advertiser and its helpers are started, and only stopService clears it.
     */
    private Boolean meshServiceRunning = false;
    private Boolean serviceRunning = false;

    /**
     * Whether the self-rescheduling restart chain is currently armed; it is cleared just before a
     * power cycle so the chain can be rebuilt afterwards.
     */
    boolean restartAlreadyRunning = false;
    /**
     * Current restart interval in seconds; it stays 0 until the first restartAdvertiseAtInterval
     * sets it to SHORTEST_INTERVAL.
     */
    private int currentRestartInterval = 0;

    WifiServiceAdvertiser mWifiServiceAdvertiser = null;
    WifiPeerSearcher mWifiPeerSearcher = null;
    private WifiPowerCycle powerCycle; // this is the thing that starts/stops wifi

    BatteryUtilities batteryUtility = null;

    /**
     * Set by onStartCommand; the service handler drops every command while it is null.
     */
    private static WifiMeshService wifiMeshServiceSingletonInstance;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start command is prepared before the intent is checked, but it is sent only when the
        // data string matches and the service handler exists.
        Message msg = Message.obtain(null, 4353);

        // A sticky service restarted by the system receives a null intent, and then nothing is
        // started, so the mesh stays down until a new start intent arrives.
        if (intent == null) {
            MessageManager.mLog(3, TAG, "null intent");
            return START_STICKY;
        } else {
            MessageManager.mLog(3, TAG, "GOOD intent");
        }

        // The command is carried in the intent's data string, not its action.
        String action = intent.getDataString();

        if (action != null && action.equals("com.ibm.research.jugaadmesh.wifi.WIFI_MESH_SERVICE_START_COMMAND")) {
            MessageManager.mLog(3, TAG, "GOOD datastring");
            wifiMeshServiceSingletonInstance = this;

            // The looper thread is created once and reused by later start intents. serviceHandler
            // is cleared first, so the check below only passes once the new thread has built its
            // handler.
            if (serviceThread == null) {
                MessageManager.mLog(3, TAG, "null serviceThread creating");
                serviceThread = new ServiceThread();
                serviceHandler = null;
                serviceThread.start();
            }

            // Fixed one-second wait for ServiceThread to create its handler; if that takes longer,
            // the start command is dropped and only logged.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                MessageManager.mLog(3, TAG, "Sleep interrupted:" + e.getLocalizedMessage());
            } // wait 1 second for handler creation
            if (serviceHandler == null) {
                MessageManager.mLog(3, TAG, "null serviceHandler");
            } else {
                serviceHandler.sendMessage(msg);
                MessageManager.mLog(1, TAG, "DONE sending message");
            }

            // Foreground mode is entered only on Android O and later, and only when the controller
            // already holds a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (JugaadMeshController.notification != null) {
                    startForeground(JugaadMeshController.notificationID, JugaadMeshController.notification);
                }
            }

            return START_STICKY; //restart service if it dies

        } else {
            MessageManager.mLog(3, TAG, "null datastring");
        }

        // Any other data string tells the UI through code 20023 that nothing was started, yet
        // START_STICKY is still returned.
        Message msgNoService = Message.obtain(null, 20023);

        if (JugaadMeshController.uiHandler != null) {
            JugaadMeshController.uiHandler.sendMessage(msgNoService);
        }

        return START_STICKY; //restart service if it dies
    }

    private ServiceThread serviceThread = null;

    public static WifiMeshService getInstance() {
        return wifiMeshServiceSingletonInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Looper thread that owns serviceHandler; it handles command codes one at a time, in arrival
     * order, until onDestroy quits its looper.
     */
    private final class ServiceThread extends Thread {
        @SuppressLint("HandlerLeak")
        @Override
        public void run() {

            setName("ServiceThread");

            // prepare must come before the Handler is constructed so that the handler binds to
            // this thread's looper.
            Looper.prepare();

            serviceHandler = new Handler() {

                @Override
                public void handleMessage(Message message) {
                    MessageManager.mLog(3, TAG, "[ServiceHandler.handleMessage(message): Thread id:" + Thread.currentThread().getId() + "] handling message:: message what: " + message.what);

                    // MessageManager is fetched lazily because a command can arrive before
                    // onStartCommand has stored the singleton.
                    if (mmInstance == null && wifiMeshServiceSingletonInstance != null) // take care of race condition
                        mmInstance = MessageManager.getInstance(wifiMeshServiceSingletonInstance.getApplicationContext());

                    if (wifiMeshServiceSingletonInstance != null) {
                        switch (message.what) {
                            // 4353 starts the mesh and 4356 stops it, 4355 and 4357 both queue the
                            // MeshMessage carried in obj, and 4358 replaces the timing settings;
                            // any other code is ignored.
                            case 4353:
                                startMeshService();
                                break;

                            case 4356:
                                stopMeshService();
                                break;

                            case 4355:

                                // The message is queued on the same channel it arrived by; a null
                                // obj is skipped.
                                MeshMessage messageToSend = (MeshMessage) message.obj;
                                if (messageToSend != null) {
                                    mmInstance.addOutboundMessage(messageToSend, messageToSend.getArrivedVia());
                                }

                                break;

                            case 4357:

                                MeshMessage messageToSendFile = (MeshMessage) message.obj;
                                if (messageToSendFile != null) {
                                    mmInstance.addOutboundMessage(messageToSendFile, messageToSendFile.getArrivedVia());
                                }

                                break;

                            case 4358:

                                // New values are read by the next loop step, while delayed posts
                                // already scheduled keep their old delays.
                                IntervalSettings intSettings = (IntervalSettings) message.obj;

                                SHORTEST_INTERVAL = intSettings.shortestInterval;
                                LONGEST_INTERVAL = intSettings.longestInterval;
                                WAKEUP_INTERVAL = intSettings.wakeupInterval;
                                BACKOFF_INTERVAL = intSettings.backoffInterval;

                                break;

                            default:
                                break;
                        }
                    } else {
                        MessageManager.mLog(3, TAG, "[ServiceHandler.handleMessage(message), service instance is null, skipping message:" + message.what);
                    }
                }
            };

            // Blocks here processing messages until onDestroy quits the looper.
            Looper.loop();
        }
    }

    /**
     * A second start while running only reports 20001. Otherwise the restart loop is begun, or, if
     * it is already armed, only the advertiser is started; 20000 reports success.
     */
    private void startMeshService() {
        if (meshServiceRunning) {
            Message uiMessage = Message.obtain(null, 20001, 0, 0);
            if (JugaadMeshController.uiHandler != null) {
                JugaadMeshController.uiHandler.sendMessage(uiMessage);
            }
            return;
        }

        meshServiceRunning = true;
        if (!restartAlreadyRunning) {
            MessageManager.mLog(0, TAG, "startMeshService - restart not running");

            restartAdvertiseAtInterval();
            restartAlreadyRunning = true;
        } else {
            MessageManager.mLog(0, TAG, "startMeshService - restart running, how come?");

            if (mWifiServiceAdvertiser == null) return; // this should not happen
            mWifiServiceAdvertiser.Start();
        }

        Message uiMessage = Message.obtain(null, 20000, 0, 0);
        if (JugaadMeshController.uiHandler != null) {
            JugaadMeshController.uiHandler.sendMessage(uiMessage);
        }
    }

    /**
     * Works only while the mesh runs. It cancels every pending delayed post, ends battery
     * monitoring, stops the advertiser, power cycle and peer searcher, reports 20022 and stops the
     * service. launchCounter returns to 10, so the first startService after a new start checks for
     * a power cycle at once.
     */
    private void stopMeshService() {
        MessageManager.mLog(0, TAG, "stopMeshService called");
        if (meshServiceRunning) {
            meshServiceRunning = false;
            /* clean up */
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(null);

            if (batteryUtility != null) {
                batteryUtility.stopMonitoringBattery();
                batteryUtility = null;
            }
            stopService();
            Message uiMessage = Message.obtain(null, 20022, 0, 0);
            if (JugaadMeshController.uiHandler != null) {
                JugaadMeshController.uiHandler.sendMessage(uiMessage);
            }
            stopSelf();
            launchCounter = 10;
        } else {
            MessageManager.mLog(0, TAG, "stopMeshService - mesh not running, how come?");
        }
    }

    /**
     * Same teardown as stopMeshService, but unconditional and without a UI message; startService
     * uses it when it runs after the mesh was already switched off.
     */
    private void internalStopMeshService() {
        MessageManager.mLog(0, TAG, "internalStopMeshService called");
        meshServiceRunning = false;
        /* clean up */
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(null);

        if (batteryUtility != null) {
            batteryUtility.stopMonitoringBattery();
            batteryUtility = null;
        }
        stopService();
        stopSelf();
        launchCounter = 10;
    }


    /**
     * Switching on reports 20028 and stamps the time that expireWakeUp compares against; switching
     * off reports 20029 and clears the stamp to 0.
     */
    public void setWakeupMode(boolean tf) {
        Message uiMessage;

        wakeup_mode = tf;
        if (wakeup_mode) {
            uiMessage = Message.obtain(null, 20028);
            if (JugaadMeshController.uiHandler != null) {
                JugaadMeshController.uiHandler.sendMessage(uiMessage);
            }

            wakeupArrivedTime = generateUTCTime();
        } else {
            uiMessage = Message.obtain(null, 20029);
            if (JugaadMeshController.uiHandler != null) {
                JugaadMeshController.uiHandler.sendMessage(uiMessage);
            }
            wakeupArrivedTime = 0;
        }
    }

    /**
     * Runs at the top of every restartAdvertiseAtInterval. The threshold is twice
     * WAKEUP_EXPIRATION, 2 × 86,400,000 ms = 172,800,000 ms, so wake-up mode ends once more than
     * 48 hours have passed since it was switched on.
     */
    public void expireWakeUp() {
        final int WAKEUP_EXPIRATION = 24 * 60 * 60 * 1000; // 24 hours

        if (wakeup_mode) {
            long nowTime = generateUTCTime();

            if (nowTime > wakeupArrivedTime + (2 * WAKEUP_EXPIRATION)) {
                setWakeupMode(false);
            }
        }
    }

    /**
     * Epoch milliseconds; the time zone of the Calendar does not change this value.
     */
    private long generateUTCTime() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
    }

    /**
     * Runs as one delayed step of the restart loop. It tears everything down if the mesh was
     * switched off while the step was pending, and does nothing if the parts are already started.
     */
    private void startService() {
        MessageManager.mLog(0, TAG, "startService() called");
        if (meshServiceRunning == false) {
            MessageManager.mLog(1, TAG, "mesh is NOT running when startservice was called THIS IS THE WINDOW");
            internalStopMeshService();
            return;
        }
        if (!serviceRunning) {
            serviceRunning = true;

            if (batteryUtility == null) {
                batteryUtility = new BatteryUtilities();
            }

            // The low-battery action reports 20030 and then stops the mesh the same way a stop
            // command would.
            batteryUtility.setBatteryLowActionAndStartMonitoring(this, new Runnable() {
                @Override
                public void run() {
                    if (JugaadMeshController.uiHandler != null) {
                        Message uiMessage = Message.obtain(null, 20030, 0, 0);
                        JugaadMeshController.uiHandler.sendMessage(uiMessage);
                    }
                    stopMeshService();
                }
            });

            if (mWifiServiceAdvertiser == null) {
                mWifiServiceAdvertiser = new WifiServiceAdvertiser(this, mmInstance);
            }

            // The peer searcher shares the advertiser's P2P manager and channel. Without a
            // manager, the UI gets 20019 and nothing further starts in this step.
            WifiP2pManager p2pManager = mWifiServiceAdvertiser.p2pManager;
            if (p2pManager == null) {

                Message uiMessage = Message.obtain(null, 20019);
                if (JugaadMeshController.uiHandler != null) {
                    JugaadMeshController.uiHandler.sendMessage(uiMessage);
                }

                return;
            }
            WifiP2pManager.Channel channel = mWifiServiceAdvertiser.channel;
            if (mWifiPeerSearcher == null) {
                mWifiPeerSearcher = new WifiPeerSearcher(this, p2pManager, channel);
            }

            MessageManager.mLog(1, TAG, "startService - is it time to power cycle? launchCounter=" + launchCounter  + ", currentRestartInterval=" + currentRestartInterval + ", DISCOVER_PEERS_EVERY_X_CYCLES=" + DISCOVER_PEERS_EVERY_X_CYCLES);

            // Pre-increment: launchCounter starts at 10, so the first call reaches 11 and checks.
            // After a reset to 0, the counter reaches 10 on the tenth call, so a check happens
            // every tenth launch.
            if (++launchCounter > DISCOVER_PEERS_EVERY_X_CYCLES) {
                launchCounter = 0;

                if (powerCycle == null) {
                    powerCycle = new WifiPowerCycle(this);
                }

                // only power cycle wifi when it is on and we are not
                //  connected to a wifi network

                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                MessageManager.mLog(1, TAG, "startService - but can we power cycle? DO_POWER_CYCLE=true, isWifiEnabled=" + (wifiManager == null ? "null" : wifiManager.isWifiEnabled() + ", activeNetwork=" + (activeNetwork == null ? "null" : activeNetwork) + ", network type=" + (activeNetwork == null ? "null" : activeNetwork.getTypeName())));

                // A cycle needs Wi-Fi switched on, no active Wi-Fi network connection, and the
                // powerCycle preference, which defaults to true.
                if (wifiManager != null && wifiManager.isWifiEnabled() && (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) && isPowerCycleEnabled()) {
                    // The chain is marked unarmed and all pending posts are cancelled, so no
                    // scheduled restart runs while Wi-Fi is being cycled.
                    restartAlreadyRunning = false;
                    /* clean up */
                    handler.removeCallbacksAndMessages(null);

                    powerCycle.startWifiCycle();
                    // A cycle that could not start turns Wi-Fi neither off nor on again, so
                    // nothing else would rebuild the restart loop.
                    if (!powerCycle.isCycling()) {
                        restartAlreadyRunning = true;
                        restartAdvertiseAtInterval();
                    }
                    return;
                }

                // Setting the counter back to 10 makes the very next call check again instead of
                // waiting another ten launches.
                launchCounter = 10; // do not power cycle

                // The loop is rebuilt if it is not armed. Otherwise only the advertiser is
                // started, because the loop has already scheduled its own next steps.
                if (!restartAlreadyRunning) {
                    MessageManager.mLog(1, TAG, "startService - time to but cannot power cycle case, restart not running, how come?");

                    restartAlreadyRunning = true;
                    restartAdvertiseAtInterval();
                } else {
                    MessageManager.mLog(1, TAG, "startService - time to but cannot power cycle case, restart running");

                    mWifiServiceAdvertiser.Start();
                }
            } else {
                if (!restartAlreadyRunning) {
                    MessageManager.mLog(1, TAG, "startService - not time to power cycle, restart not running, how come?");

                    restartAlreadyRunning = true;
                    restartAdvertiseAtInterval();
                } else {
                    MessageManager.mLog(1, TAG, "startService - not time to power cycle, restart running");

                    mWifiServiceAdvertiser.Start();
                }
            }
        } else {
            MessageManager.mLog(3, TAG, "startService - service is already running, this should not be!");
        }
    }

    /**
     * Reads the boolean powerCycle from the private wifimeshservice preferences; it is true when
     * the key is absent.
     */
    private boolean isPowerCycleEnabled() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("wifimeshservice", Context.MODE_PRIVATE);
        boolean isEnabled = sharedPreferences.getBoolean("powerCycle", true);
        MessageManager.mLog(1, TAG, "isPowerCycleEnabled: " + isEnabled);
        return isEnabled;
    }

    /**
     * Clears serviceRunning so the next startService starts the parts again, cancels every pending
     * delayed post, then stops each part that exists. restartAdvertisingAndDiscovery calls this
     * first, so old posts are gone before it schedules new ones.
     */
    private void stopService() {
        MessageManager.mLog(1, TAG, "stopService called");

        if (serviceRunning) {
            serviceRunning = false;
        }

        /* clean up */
        handler.removeCallbacksAndMessages(null);

        if (mWifiServiceAdvertiser != null) {
            mWifiServiceAdvertiser.Stop();
        }
        if (powerCycle != null) {
            powerCycle.stopWifiCycle();
        }
        if (mWifiPeerSearcher != null) {
            mWifiPeerSearcher.Stop();
        }
    }

    /**
     * Only a real change updates currentRestartInterval and sends 20021 with the new value as a
     * string; for example, going from 10 to 10 sends nothing.
     */
    private void notifyIntervalChangedTo(int newInterval) {
        MessageManager.mLog(0, TAG, "notifyIntervalChangedTo: newInterval=" + newInterval);
        if (currentRestartInterval != newInterval) {
            currentRestartInterval = newInterval;

            Message uiMessage;

            uiMessage = Message.obtain(null, 20021);

            uiMessage.obj = String.valueOf(currentRestartInterval);

            if (JugaadMeshController.uiHandler != null) {
                JugaadMeshController.uiHandler.sendMessage(uiMessage);
            } else {
                MessageManager.mLog(1, TAG, "notifyIntervalChangedTo: cannot send, uiHandler is null, newInterval:" + newInterval);
            }
        }
    }

    /**
     * Pulls a backed-off loop back to SHORTEST_INTERVAL, for example from 80 s to 10 s, and
     * nothing happens if the interval is already at or below it. The immediate restart, which
     * cancels pending posts, needs a WifiPowerCycle that exists and is not cycling. Otherwise the
     * shorter interval waits for the next scheduled step.
     */
    public void stopWaitingAndRestartAdvetising() {
        MessageManager.mLog(1, TAG, "stopWaitingAndRestartAdvertising - currentRestartInterval=" + currentRestartInterval + ", meshServiceRunning=" + meshServiceRunning + ", serviceRunning=" + serviceRunning + ", restartAlreadyRunning=" + restartAlreadyRunning);

        if (meshServiceRunning && currentRestartInterval > SHORTEST_INTERVAL) {
            notifyIntervalChangedTo(SHORTEST_INTERVAL);
            if (powerCycle != null && !powerCycle.isCycling()) {
                /* clean up */
                handler.removeCallbacksAndMessages(null);

                restartAdvertiseAtInterval();
            } else {
                MessageManager.mLog(1, TAG, "stopWaitingAndRestartAdvertising - We're in the middle of power cycle, so do not immediately restart");
            }
        }
    }

    /**
     * One loop step: it decides the next interval, refreshes the advertised records and hands off
     * to restartAdvertisingAndDiscovery, which schedules the next call at four times the interval.
     */
    public void restartAdvertiseAtInterval() {
        /*  set the interval to double the current setting, but cap it */
        expireWakeUp();

        if (mmInstance == null) {  // take care of a null condition
            mmInstance = MessageManager.getInstance(getApplicationContext());
        }

        // Records are rebuilt only once an interval is set. This runs before the checks below, so
        // any advertise counts it raises are already seen by isNumAdvertisedMaxed.
        if (currentRestartInterval > 0) {
            mmInstance.map = combinedMessagesForAdverting();
        }

        long nowTime = generateUTCTime();
        // Milliseconds since the last message timestamp, compared below against BACKOFF_INTERVAL
        // converted from seconds.
        long lastMessageTime = nowTime - mmInstance.getLastMessageTimeStamp();

        // The first matching case wins. The first three cases reset to SHORTEST_INTERVAL, and only
        // a quiet period longer than BACKOFF_INTERVAL doubles it; otherwise the interval stays as
        // it is.
        if (currentRestartInterval == 0) {
            MessageManager.mLog(1, TAG, "WARNING restart interval is zero, fixing ");
            /*  we need to set it back to something sensible, so chose the shortest interval */
            notifyIntervalChangedTo(SHORTEST_INTERVAL);
        } else if (mmInstance.getLastMessageTimeStamp() == 0) {
            // service just restarted, reset to shortest
            mmInstance.setLastMessageTimeStamp();
            notifyIntervalChangedTo(SHORTEST_INTERVAL);
        } else if (isNumAdvertisedMaxed(mmInstance.getActiveAlertsMap()) == false) {
            // messages have not been advertise enough times - reset to shortest
            notifyIntervalChangedTo(SHORTEST_INTERVAL);
        } else if (lastMessageTime > BACKOFF_INTERVAL * 1000L) {
            // we have sent some messages but not anything in a while, back off
            mmInstance.setLastMessageTimeStamp();
            // Doubling with a cap: with the defaults the interval goes 10, 20, 40, 80, 120 and
            // then stays at 120, and in wake-up mode 10, 20, 30. The timestamp was just refreshed,
            // so the next doubling needs another full backoff period.
            int interval = currentRestartInterval * 2;
            if (wakeup_mode) {
                if (interval > WAKEUP_INTERVAL)
                    interval = WAKEUP_INTERVAL;
            } else {
                if (interval > LONGEST_INTERVAL)
                    interval = LONGEST_INTERVAL;
            }
            notifyIntervalChangedTo(interval);
        }

        restartAdvertisingAndDiscovery();
    }

    /*
        are all messages in this map advertised enough times
     */
    private boolean isNumAdvertisedMaxed(Map<String, MeshMessage> activeAlertsMap) {
        // Null or empty means nothing needs more advertising. Expired messages are ignored, and
        // any live message advertised fewer than 3 times gives false.
        if (activeAlertsMap == null)
            return true;
        if (activeAlertsMap.size() == 0) {
            return true;
        }

        Set<String> setOfKeys = activeAlertsMap.keySet();
        MeshMessage m;
        for (String key : setOfKeys) {
            m = activeAlertsMap.get(key);
            if (!m.hasExpired() && m.getNumberOfTimesAdvertised() < 3) {
                MessageManager.mLog(0, TAG, "[isNumAdvertisedMaxed]: message not advertised enough:" + key + ", times advertised:" + m.getNumberOfTimesAdvertised());
                return false;
            }
        }
        MessageManager.mLog(0, TAG, "[isNumAdvertisedMaxed]: advertisement threshold is maxed");
        return true;
    }

    /*
        insert a message into the sorted array based on criteria
        messages with unsent blocks come first,
        then messages advertised fewer times,
        and among those with the same count, the ones closest to expiring
    */
    private void insertIntoActiveAlertArray(MeshMessage m, ArrayList<MeshMessage> alerts) {
        if (m.hasExpired()) { // don't even look at expired messages
            return;
        }

        if (alerts.size() == 0) {
            alerts.add(m);
            return;
        }

        // Every message with unsent blocks goes to index 0, so among such messages the one
        // inserted last comes first.
        if (m.hasUnsentBlocks()) { // this is the top priority
            alerts.add(0, m);
            return;
        }

        int i;
        MeshMessage tempM;
        // The scan skips entries with unsent blocks. It inserts before the first entry advertised
        // more often, or advertised as often but with more time left. Example: in [A unsent, B 1
        // adv 50 left, C 2 adv], m with 1 adv and 30 left goes to index 1, before B.
        for (i = 0; i < alerts.size(); i++) {
            tempM = alerts.get(i);

            if (tempM.hasUnsentBlocks()) { // this is the top priority
                continue;
            }

            if (m.getNumberOfTimesAdvertised() < tempM.getNumberOfTimesAdvertised()) { // less times advertised gets first priority
                alerts.add(i, m);
                return;
            } else if (m.getNumberOfTimesAdvertised() == tempM.getNumberOfTimesAdvertised() && m.getRemainingTime() < tempM.getRemainingTime()) { // less time remaining is more urgent
                alerts.add(i, m);
                return;
            }
        }
        // No earlier position qualified, so the message goes at the end.
        alerts.add(alerts.size(), m);
    }

    /**
     * Builds the text-record map for the next advertisement and writes each message's progress
     * back into the active alerts map. Messages are taken in priority order, and each gets as many
     * of its blocks as fit a 765 budget, where each record costs 12 plus its block's string
     * length. Synchronized on the service instance.
     */
    synchronized ConcurrentHashMap<String, String> combinedMessagesForAdverting() {
        final int NUM_BYTES_TOTAL = 765; // anything more than this is ignored
        final int NUM_BYTES_PER_PAIR = 12;

        ArrayList<MeshMessage> alerts = new ArrayList<MeshMessage>();

        MeshMessage m;
        ConcurrentHashMap<String, MeshMessage> activeAlertsMap = mmInstance.getActiveAlertsMap();
        for (Map.Entry<String, MeshMessage> entry : activeAlertsMap.entrySet()) {
            m = entry.getValue();
            insertIntoActiveAlertArray(m, alerts);
        }
        ConcurrentHashMap<String, String> txtrecs = new ConcurrentHashMap<String, String>();

        // iterate through all of the unexpired messages in the map
        // grab some unsent data in each one and advertise it
        MessageManager.mLog(1, TAG, "PREPARING OUTPUT BUFFER FOR ADVERTISING: there are " + alerts.size() + " unexpired messages");
        String dnsRecRef = "";
        int totalsent = 0;
        // Each 100-character block costs 112, so six fit (672) and a seventh would make 784 > 765.
        for (MeshMessage messageToSend : alerts) {
            Map<String, String> recs = messageToSend.generateBlocksForSending();

            if (recs == null) {  // no more blocks to send
                continue;
            }

            // Resumes where the last round stopped; a saved index equal to the block count wraps
            // back to 0.
            int numBlocksSent = messageToSend.getNumberOfAdvertisedBlocks();
            int numBlocks = recs.size();

            if (numBlocksSent == numBlocks)
                numBlocksSent = 0; // all blocks for this message was sent


            String dns_record_block = recs.get(String.valueOf(numBlocksSent)); // will start at 0
            // A missing block, or a first block that does not fit, ends the whole pass, so smaller
            // lower-priority messages are not tried this round.
            if (dns_record_block == null) {
                MessageManager.mLog(3, TAG, "dns_record_block is null:");
                break;
            }

            int newarraysize = totalsent + NUM_BYTES_PER_PAIR + dns_record_block.length();
            if (newarraysize > NUM_BYTES_TOTAL) { // we ran out of space
                break;
            }

            // An empty advert ID gets a random 6-character one, which is stored in the rebuilt
            // message so later rounds reuse it.
            final String advertID = messageToSend.getAdvertID().equalsIgnoreCase("") ? generateRandomID() : messageToSend.getAdvertID();

            // Each next block's size is checked before it is put. When it does not fit, the index
            // moves past the block just put, so the saved progress points at the first unsent
            // block. Example: 8 blocks of 100 starting at 0 put blocks 0 to 5 and save 6.
            for (; numBlocksSent < numBlocks; numBlocksSent++) {
                dnsRecRef = advertID + ":" + numBlocksSent + ":" + numBlocks; // same id for all blocks of this message, format advertID:index:count
                MessageManager.mLog(1, TAG, "Message key: " + messageToSend.genKey() + " ADVERTISING key:" + advertID +" block#(" + (NUM_BYTES_PER_PAIR + dns_record_block.length()) + "):" + (numBlocksSent + 1) + " of " + numBlocks + " data:" + messageToSend.getMessageString());
                txtrecs.put(dnsRecRef, dns_record_block);
                totalsent += NUM_BYTES_PER_PAIR + dns_record_block.length();
                if (numBlocksSent < numBlocks - 1) {
                    dns_record_block = recs.get(String.valueOf(numBlocksSent + 1));
                    newarraysize = totalsent + NUM_BYTES_PER_PAIR + dns_record_block.length();
                    if (newarraysize > NUM_BYTES_TOTAL) { // we ran out of space
                        numBlocksSent++; // count the block just sent
                        break;
                    }
                }
            }
            int timesAdvertised = messageToSend.getNumberOfTimesAdvertised();
            // A complete send resets progress to 0 of 0 and counts one more advertisement.
            if (numBlocksSent >= numBlocks && numBlocksSent != 0) {  // all blocks for this message was sent
                numBlocksSent = 0; // all blocks for this message was sent
                numBlocks = 0;
                timesAdvertised++;
            }

            // The message is rebuilt with the new progress, advert ID and count and an empty route
            // list. If the old message has a key, it is removed under that key and the rebuilt one
            // is stored under its own key.
            final MeshMessage newM = new MeshMessage.MessageBuilder(messageToSend.getMessageBytes(), messageToSend.getTTL(), messageToSend.getGenTimeUTC(), messageToSend.getOrigin(), messageToSend.getReceivedFrom(), messageToSend.getMessageID(), messageToSend.getAppID(), numBlocksSent, numBlocks, advertID, messageToSend.getTarget())
                    .hopCount(messageToSend.getHopCount())
                    .arrivedVia(messageToSend.getArrivedVia())
                    .arrivedStamp(messageToSend.getArrivedStamp())
                    .numberOfTimesAdvertised(timesAdvertised)
                    .sig(messageToSend.getSignatureBytes())
                    .routeList(new ArrayList<>())
                    .build();
            if (messageToSend.genKey() != null) {
                activeAlertsMap.remove(messageToSend.genKey()); // retrieve the message based on key
                activeAlertsMap.put(newM.genKey(), newM);
            }
        }

        MessageManager.mLog(1, TAG, "output buffer total size is " + totalsent + ": there are " + txtrecs.size() + " txtrecs");

        return txtrecs;
    }

    /**
     * First 6 hex characters of a random UUID with its dashes removed.
     */
    private String generateRandomID() {
        final int BYTES_TO_NEED = 6;
        return UUID.randomUUID().toString().replaceAll("-", "").substring(0, BYTES_TO_NEED);
    }

    /**
     * False when the Wi-Fi system service is unavailable.
     */
    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Tears down the running parts, then schedules on the service handler: startService after 1 s,
     * discovery at 1, 2 and 3 times the interval, and the next restartAdvertiseAtInterval at 4
     * times. With a 10 s interval that is 10, 20, 30 and 40 s.
     */
    private void restartAdvertisingAndDiscovery() {
        MessageManager.mLog(1, TAG, "restartAdvertisingAndDiscovery called");

        stopService();

        /* post things for the future */

        /* next few things may throw exception in a few cases */
        try {
            // While Wi-Fi is off, 20024 is sent once and only a recheck after 4 ×
            // SHORTEST_INTERVAL seconds (40 s by default) is scheduled. The first pass with Wi-Fi
            // back on sends 20025 once.
            if (!isWifiEnabled()) {
                if (!inactiveMessageSent) {
                    inactiveMessageSent = true;

                    Message uiMessage = Message.obtain(null, 20024);
                    if (JugaadMeshController.uiHandler != null) {
                        JugaadMeshController.uiHandler.sendMessage(uiMessage);
                    } else {
                        MessageManager.mLog(1, TAG, "wifi is off, service inactive, uiHandler is null, UI message won't show");
                    }
                }

                // until the wifi is on, queue up something to check all the time
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartAdvertiseAtInterval();
                    }
                }, 4 * SHORTEST_INTERVAL * 1000); // recheck wifi

                return; // no wifi, or a problem
            } else if (inactiveMessageSent) {
                inactiveMessageSent = false;

                Message uiMessage = Message.obtain(null, 20025);
                if (JugaadMeshController.uiHandler != null) {
                    JugaadMeshController.uiHandler.sendMessage(uiMessage);
                } else {
                    MessageManager.mLog(1, TAG, "wifi is on, service active, uiHandler is null, UI message won't show");
                }
            }
        } catch (RuntimeException e) {
            // A runtime error here is only logged, and the normal schedule below still runs.
            MessageManager.mLog(4, TAG, "restartAdvertisingAndDiscovery: RuntimeException in isWifiEnabled:" + e.getLocalizedMessage());
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(); // try and start everything up, otherwise we no longer will be trying
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartAdvertiseAtInterval();
            }
        }, currentRestartInterval * 4 * 1000);

        // Three discovery rounds thus fall between one restart and the next.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWifiServiceAdvertiser.startServiceDiscovery();
            }
        }, currentRestartInterval * 1 * 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWifiServiceAdvertiser.startServiceDiscovery();
            }
        }, currentRestartInterval * 2 * 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWifiServiceAdvertiser.startServiceDiscovery();
            }
        }, currentRestartInterval * 3 * 1000);
    }

    /**
     * Quits ServiceThread's looper and clears the static handler and the thread, so the next start
     * intent builds a new thread; pending posts on the service handler are removed too.
     */
    @Override
    public void onDestroy() {
        if (batteryUtility != null) {
            batteryUtility.stopMonitoringBattery();
            batteryUtility = null;
        }

        handler.removeCallbacksAndMessages(null);
        if (serviceHandler != null) {
            serviceHandler.getLooper().quit();
            serviceHandler = null;
        }
        serviceThread = null;

        MessageManager.mLog(3, TAG, "onDestroy of WiFiMeshService called");
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        MessageManager.mLog(3, TAG, "onCreate of WiFiMeshService called");
    }

    /**
     * Handler bound to the thread that constructs the service. Every delayed step of the restart
     * loop runs through it, and removeCallbacksAndMessages(null) on it cancels them all at once.
     */
    private final Handler handler = new Handler();
}
