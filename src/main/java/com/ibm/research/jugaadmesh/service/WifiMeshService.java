/*
 * Runs the mesh's repeating Wifi P2P advertise-and-discover cycle as a sticky Android service,
 * driven by numbered messages. onStartCommand starts a ServiceThread whose looper handler
 * (DNSServiceHandler) receives start, stop, outbound-message and interval-setting messages. Start
 * sets meshServiceRunning and schedules restartAdvertiseAtInterval on the main-thread handler.
 * Each cycle stops everything, picks a new interval, and posts a delayed startService plus three
 * discovery passes and the next cycle. State is kept in instance fields: the running flags, the
 * current interval, launchCounter and the wakeup timestamp. Status changes are posted to
 * JugaadMeshController.uiHandler only when that handler is non-null.
 */
package com.ibm.research.jugaadmesh.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Note that this is a singleton per app.
 */

public class WifiMeshService extends Service {

    private final String TAG = WifiMeshService.class.getSimpleName();

    /**
     * Interval values in seconds; message 4358 on the service thread replaces all four, and later
     * cycles read the new values.
     */
    int SHORTEST_INTERVAL = 10;   //seconds
    int LONGEST_INTERVAL = 120;
    int WAKEUP_INTERVAL = 30 ;
    int BACKOFF_INTERVAL = 120;




    long wakeupArrivedTime ;
    /**
     * Starts at 20 so that the first startService with a 10 s interval already passes the
     * power-cycle test: 20*10*4 = 800 > 780.
     */
    private int launchCounter = 20;
    private boolean wakeup_mode = false;
    /**
     * Set when the "Wifi off" notice (4120) has gone out, so it is sent once per off period and
     * 4121 is sent once when Wifi returns.
     */
    private boolean inactiveMessageSent = false;
    private MessageManager mmInstance = null;

    /**
     * meshServiceRunning tracks the user-level start/stop; serviceRunning tracks whether the
     * current cycle's startService setup has run and is cleared by stopService at each cycle.
     */
    private Boolean meshServiceRunning = false;
    private Boolean serviceRunning =false;
    /**
     * True while a restartAdvertiseAtInterval chain is scheduled, so callers only start the
     * advertiser instead of scheduling a second chain.
     */
    boolean restartAlreadyRunning = false;

    private static WifiMeshService wifiMeshServiceSingletonInstance = null;
    /**
     * Seconds; 0 until the first cycle sets it to SHORTEST_INTERVAL. One full cycle lasts four
     * times this value.
     */
    private int currentRestartInterval = 0;
    WifiServiceAdvertiser mWifiServiceAdvertiser = null;
    WifiPeerSearcher mWifiPeerSearcher =null;
    BatteryUtilities batteryUtility = null;

    private WifiPowerCycle powerCycle;
    /**
     * Created with the service object, so it posts to the looper of the thread that constructs the
     * service. All cycle callbacks run there and are cancelled together with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();
    private ServiceThread serviceThread = null;
    /**
     * Assigned inside ServiceThread.run; onStartCommand treats null as "thread not ready yet" and
     * drops the start message.
     */
    public static Handler DNSServiceHandler = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message messageToService = Message.obtain(null, 4353);

        if (intent == null) {
            MessageManager.mLog(Log.DEBUG,TAG,"null intent");
        } else {
            MessageManager.mLog(Log.DEBUG,TAG,"GOOD intent");

            String datastring= intent.getDataString();

            if (datastring != null && datastring.equals("com.ibm.research.jugaadmesh.wifi.WIFI_MESH_SERVICE_START_COMMAND" ) ) {
                MessageManager.mLog(Log.DEBUG,TAG,"GOOD datastring");
                // Each valid start command makes this instance the one getInstance returns.
                wifiMeshServiceSingletonInstance = this; // REPLACE SINGLETON
                if (  serviceThread == null ) {
                    MessageManager.mLog(Log.DEBUG,TAG,"null serviceThread creating");
                    serviceThread = new ServiceThread();
                    DNSServiceHandler = null;
                    serviceThread.start();
                }
                // evil hack, as the start intent fires before the handler has been created.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    MessageManager.mLog(Log.DEBUG, TAG, "Sleep interrupted:" + ie.getLocalizedMessage());

                }
                // If the thread's handler still doesn't exist after the one-second wait, the 4353
                // start request is lost and only logged.
                if (DNSServiceHandler == null ) {
                    MessageManager.mLog(Log.DEBUG,TAG, "null serviceHandler");

                } else {
                    DNSServiceHandler.sendMessage(messageToService);
                    //If this is sent before the DNSServiceHandler is created --- BAD.
                    MessageManager.mLog(1,TAG,"DONE sending message");
                }
            } else {
                MessageManager.mLog(Log.DEBUG,TAG,"null datastring");

                Message m = Message.obtain(null, 4119);
                if (JugaadMeshController.uiHandler != null ) {
                    JugaadMeshController.uiHandler.sendMessage(m);
                }
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, usually with a
        // null intent, which the branch above only logs.
        return START_STICKY;
    }

    public static WifiMeshService getInstance() {
        return wifiMeshServiceSingletonInstance;
    }

    /**
     * Owns a Looper so that start, stop and queued-message requests are handled one at a time on
     * one thread, apart from the main-thread cycle handler.
     */
    final class ServiceThread extends Thread {

        @Override
        @SuppressLint("HandlerLeak")
        // No leaked view context here - this handler belongs to a service.
        public void run() {
            setName("ServiceThread");
            Looper.prepare();

            DNSServiceHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    MessageManager.mLog(Log.DEBUG,"DNSServiceHandler", "[ServiceHandler.handleMessage(message): Thread id:" + Thread.currentThread().getId() + "] handling message:: message what: " + message.what);
                    // Codes 4355 and 4357 both queue a non-null MeshMessage into mmInstance. 4353
                    // and 4356 start and stop the mesh. 4358 applies an IntervalSettings object.
                    // Any other code is ignored.
                    switch (message.what) {

                        case 4355: {
                            MeshMessage outMsg = (MeshMessage) message.obj;
                            if ( outMsg != null )
                                mmInstance.addOutboundMessage(outMsg);
                            break;
                        }
                        case 4353: {
                            startMeshService();
                        }
                        break;
                        case 4356: {
                            stopMeshService();
                        }
                        break;
                        case 4357: {
                            MeshMessage dnsMsg = (MeshMessage) message.obj;
                            if ( dnsMsg != null )
                                mmInstance.addOutboundMessage(dnsMsg);
                            break;
                        }
                        case 4358: {
                            IntervalSettings is = (IntervalSettings) message.obj;
                            SHORTEST_INTERVAL = is.shortestInterval;
                            LONGEST_INTERVAL = is.longestInterval;
                            WAKEUP_INTERVAL = is.wakeupInterval;
                            BACKOFF_INTERVAL = is.backoffInterval;
                            break;
                        }
                    }
                }
            };
            // Blocks here handling messages until onDestroy quits this looper.
            Looper.loop();

        } // run
    } // serviceThread

    /**
     *
     * receives incoming that initiate service startup.
     */

    private void startMeshService() {
        // A repeated start only sends 4097 to the UI; otherwise 4096 follows after the cycle or
        // the advertiser has been started.
        if (meshServiceRunning) {
            Message m = Message.obtain(null, 4097, 0, 0);
            if (JugaadMeshController.uiHandler != null ) {
                JugaadMeshController.uiHandler.sendMessage(m);
            }
        } else {
            meshServiceRunning = true;

            if (!restartAlreadyRunning) {
                restartAdvertiseAtInterval();
                restartAlreadyRunning = true;
            } else {
                mWifiServiceAdvertiser.Start(); //just start the service, the outer cycle is running
            }
            Message m = Message.obtain(null, 4096, 0, 0); //arg1, arg2
            if (JugaadMeshController.uiHandler != null ) {
                JugaadMeshController.uiHandler.sendMessage(m);
            }
        }
    }
    /**
     * receives incoming that initiate service shutdown.
     */

    private void stopMeshService() {
        // Does nothing unless the mesh is running; cancels every pending cycle callback before
        // tearing down, so no delayed startService fires afterwards.
        if(meshServiceRunning) {
            meshServiceRunning = false;
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(null);
            if ( batteryUtility != null ) {
                batteryUtility.stopMonitoringBattery();
                batteryUtility = null;
            }
            stopService();
            Message m = Message.obtain(null, 4118, 0, 0);
            if (JugaadMeshController.uiHandler != null ) {
                JugaadMeshController.uiHandler.sendMessage(m);
            }
            stopSelf();
            // Resetting to 20 lets the next start attempt a Wifi power cycle at once.
            launchCounter = 20;  //restart
        }
    }
    /**
     * called from internal methods
     * don't send message back, since internal caller will already know.
     */

    private void internalStopMeshService() {
        // Same teardown as stopMeshService but without the running check and without the 4118 UI
        // notice.
        meshServiceRunning = false;
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(null);
        if ( batteryUtility != null ) {
            batteryUtility.stopMonitoringBattery();
            batteryUtility = null;
        }
        stopService();
        stopSelf();
        launchCounter = 20;  //restart
    }

    public void setWakeupMode(boolean onoff) {
        wakeup_mode = onoff;
        if(wakeup_mode) {
            Message m = Message.obtain(null, 4124);
            if (JugaadMeshController.uiHandler != null ) {
                JugaadMeshController.uiHandler.sendMessage(m);
            }
            // The arrival time is what expireWakeUp measures the 48-hour limit from.
            wakeupArrivedTime = generateUTCTime();
        } else {
            Message m = Message.obtain(null, 4125);
            if (JugaadMeshController.uiHandler != null ) {
                JugaadMeshController.uiHandler.sendMessage(m);
            }
            wakeupArrivedTime = 0;
        }
    }
    public void expireWakeUp() {
        if ( wakeup_mode ) {
            long now = generateUTCTime();
            long start = wakeupArrivedTime;
            long expire = 172800000L; // 48 hours

            // Example: wakeup set at time T expires on the first cycle after T + 172,800,000 ms; a
            // cycle exactly at that sum keeps it on.
            if ( ( start + expire ) < now ) { //if the start+expire is LESS THAN now, then that expiration has happened
                setWakeupMode(false); //this sets the UI
            }
        }
    }
    private long generateUTCTime() {
        // getTimeInMillis returns epoch milliseconds, so the GMT zone does not change the value;
        // it only names the intent.
        Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone("GMT") );
        long gmtNowMillis = calendar.getTimeInMillis();
        return gmtNowMillis;

    }
    private void startService() {

        // A delayed startService can fire after the mesh was marked stopped; in that case it tears
        // everything down again rather than starting.
        if (!meshServiceRunning) {
            MessageManager.mLog(1,TAG,"mesh is NOT running when startservice was called THIS IS THE WINDOW");
            internalStopMeshService();
        } else {
            if (!serviceRunning) { //if the service is NOT running, let's start it.
                serviceRunning = true;

                if (batteryUtility == null )
                    batteryUtility = new BatteryUtilities();
                // When the battery-low action fires, it sends 4126 if a UI handler exists and then
                // stops the mesh through the normal stop path.
                batteryUtility.setBatteryLowActionAndStartMonitoring(this, new Runnable() {
                    @Override
                    public void run() {
                        // The 4126 notice is skipped when no UI handler is registered.
                        if (JugaadMeshController.uiHandler != null ) {
                            Message m = Message.obtain(null, 4126, 0, 0);
                            JugaadMeshController.uiHandler.sendMessage(m);
                        }
                        stopMeshService();
                    }
                });
                if ( mWifiServiceAdvertiser == null ) {
                    mWifiServiceAdvertiser = new WifiServiceAdvertiser(WifiMeshService.this, mmInstance);
                }

                WifiP2pManager p2pManager = mWifiServiceAdvertiser.p2pManager;
                // Without a P2P manager, neither advertising nor peer searching is started, and
                // the cycle keeps being rescheduled by restartAdvertisingAndDiscovery.
                if ( p2pManager == null ) {
                    Message m = Message.obtain(null, 4115);
                    if (JugaadMeshController.uiHandler != null) {
                        JugaadMeshController.uiHandler.sendMessage(m);
                    }

                    // here we will just not even enable the advertising or peer searching.
                } else {
                    WifiP2pManager.Channel channel = mWifiServiceAdvertiser.channel;
                    if (mWifiPeerSearcher == null) {
                        mWifiPeerSearcher = new WifiPeerSearcher(WifiMeshService.this, p2pManager, channel);
                    }

                    // after enough launches, try power cycling the Wifi card
                    if ((launchCounter++ * currentRestartInterval * 4) > 780) {

                        launchCounter = 0;
                        if (powerCycle == null)
                            powerCycle = new WifiPowerCycle(WifiMeshService.this);
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        // Power cycling happens only when Wifi is on and the active network is
                        // missing or is not Wifi.
                        if (((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()
                                && (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI)) {
                            // Wifi is on but not connected to a Wifi network - we can power cycle
                            restartAlreadyRunning = false;
                            // Clears the pending cycle and the restart flag, so the next start
                            // schedules a fresh chain rather than only restarting the advertiser.
                            handler.removeCallbacksAndMessages(null);
                            powerCycle.startWifiCycle();
                        } else {
                            // Keeps the counter at 20 so the power-cycle test passes again on the
                            // next start.
                            launchCounter = 20;  // reset it for the next try.
                            if (!restartAlreadyRunning) { // add this to avoid recall.
                                restartAdvertiseAtInterval();
                                restartAlreadyRunning = true;
                            } else {
                                mWifiServiceAdvertiser.Start(); //just start the service, the outer cycle is running
                            }
                        }
                    } else {
                        // no power cycle this time, so let's just try to restart.
                        if (!restartAlreadyRunning) { // add this to avoid recall.
                            restartAdvertiseAtInterval();
                            restartAlreadyRunning = true;
                        } else {
                            mWifiServiceAdvertiser.Start(); //just start the service, the outer cycle is running
                        }
                    }
                }
            }
        }
    }

    private void stopService() {
        // Clears the per-cycle flag so the next delayed startService runs its setup again.
        if ( serviceRunning ) {
            serviceRunning = false;
        }
        // Also cancels any pending cycle, so each new cycle replaces the old one rather than
        // running beside it.
        handler.removeCallbacksAndMessages(null);
        if( mWifiServiceAdvertiser != null )
            mWifiServiceAdvertiser.Stop();
        if ( powerCycle != null )
            powerCycle.stopWifiCycle();

        if ( mWifiPeerSearcher != null )
            mWifiPeerSearcher.Stop();

    }

    private void notifyIntervalChangedTo (int newInterval) {
        // The UI receives 4117 with the interval as a string only when the value actually changes.
        if ( currentRestartInterval != newInterval ) {
            currentRestartInterval = newInterval;

            Message m = Message.obtain(null, 4117);
            m.obj = String.valueOf(currentRestartInterval);
            if (JugaadMeshController.uiHandler != null ) {
                JugaadMeshController.uiHandler.sendMessage(m);
            }
        }
    }

    public void stopWaitingAndRestartAdvetising(){
        // Only shortens a longer wait. Example: at an 80 s interval, the pending restart up to 320
        // s away is cancelled and a new 10 s cycle begins now.
        if (( meshServiceRunning ) && ( currentRestartInterval > SHORTEST_INTERVAL)) {
            notifyIntervalChangedTo(SHORTEST_INTERVAL);
            handler.removeCallbacksAndMessages(null);
            restartAdvertiseAtInterval();
        }
    }

    /**
     * Chooses the interval for the next cycle. Zero is set to SHORTEST_INTERVAL. A first call with
     * no timestamp records one and uses the shortest interval. Pending combined messages force the
     * shortest interval. Otherwise, once more than BACKOFF_INTERVAL seconds pass since the stamp,
     * the interval doubles: 10, 20, 40, 80, then capped at 120, or 10, 20, 30 in wakeup mode. In
     * every other case the interval is unchanged.
     */
    public void restartAdvertiseAtInterval() {
        expireWakeUp();
        if ( mmInstance == null ) {
            mmInstance = MessageManager.getInstance(getApplicationContext()); // created on first call
        }

        // Snapshotting the combined messages is skipped on the very first call, while the interval
        // is still 0.
        if ( currentRestartInterval > 0 ) {
            mmInstance.map = mmInstance.combinedMessagesForAdverting(); //use what we have, we wont allow more than this to be added
        }
        long now = generateUTCTime();
        long lastMsgSentTimeStamp = mmInstance.getLastMessageTimeStamp(); //0 for first call
        // Computed before any branch resets the stamp, so it measures the gap since the previous
        // stamp.
        long interMessageLatency = now - lastMsgSentTimeStamp;

        if ( currentRestartInterval == 0 ) {
            MessageManager.mLog(1,"handler", "WARNING restart interval is zero, fixing ");
            notifyIntervalChangedTo (SHORTEST_INTERVAL);
        } else if ( mmInstance.getLastMessageTimeStamp() == 0 ) { //no discovery so far, use this to set the stamp
            mmInstance.setLastMessageTimeStamp();
            notifyIntervalChangedTo (SHORTEST_INTERVAL);
        } else if ( ( mmInstance.map != null ) && (mmInstance.map.size() != 0 ) ) {
            notifyIntervalChangedTo (SHORTEST_INTERVAL);
        }  else if ((interMessageLatency > BACKOFF_INTERVAL * 1000L)) {
            mmInstance.setLastMessageTimeStamp();
            int newInterval = currentRestartInterval * 2; //double
            if (wakeup_mode) {
                if (newInterval > WAKEUP_INTERVAL) {
                    newInterval = WAKEUP_INTERVAL;
                }
            } else {
                if (newInterval > LONGEST_INTERVAL) {
                    newInterval = LONGEST_INTERVAL;
                }
            }
            notifyIntervalChangedTo(newInterval);
        }
        restartAdvertisingAndDiscovery();
    }

    public boolean isWifiEnabled() {
        return ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }
    private void restartAdvertisingAndDiscovery() {
        // Tears down the running advertiser, searcher and pending callbacks first; the posts below
        // are then the only scheduled work.
        stopService();
        /**
         * You must have Wifi ON to start the service.
         */

        try {
            if ( ! ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() ) {
                if ( ! inactiveMessageSent ) {
                    inactiveMessageSent = true;
                    Message m = Message.obtain(null, 4120);
                    if (JugaadMeshController.uiHandler != null) {
                        JugaadMeshController.uiHandler.sendMessage(m);
                    }
                }
                //recall to keep trying - and self repair.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        restartAdvertiseAtInterval();
                    }}, SHORTEST_INTERVAL * 4 * 1000 );

                return;
            } else { // if the wifi is on, and we were not, then notify we are good.
                if ( inactiveMessageSent ) {
                    inactiveMessageSent = false;
                    Message m = Message.obtain(null, 4121);
                    if (JugaadMeshController.uiHandler != null) {
                        JugaadMeshController.uiHandler.sendMessage(m);
                    }
                }
            }

        } catch ( RuntimeException re ) {
            MessageManager.mLog(4, "WifiMeshService", "restartAdvertisingAndDiscovery: RuntimeException in isWifiEnabled:" + re.getLocalizedMessage());

        }
        handler.postDelayed(new Runnable() {
            public void run() {
                startService();
            }}, 1 * 1000 );

        /**
         * Reschedule this whole cycle at the end of the interval.
         */
        handler.postDelayed(new Runnable() {
            public void run() {
                restartAdvertiseAtInterval();
            }}, currentRestartInterval * 4 * 1000 );

        /**
         * Service discovery runs after the service has been started.
         */
        handler.postDelayed(new Runnable() {
            public void run() {
                mWifiServiceAdvertiser.startServiceDiscovery();
            }}, currentRestartInterval * 1 * 1000 );

        handler.postDelayed(new Runnable() {
            public void run() {
                mWifiServiceAdvertiser.startServiceDiscovery();
            }}, currentRestartInterval * 2* 1 * 1000 );


        handler.postDelayed(new Runnable() {
            public void run() {
                mWifiServiceAdvertiser.startServiceDiscovery();
            }}, currentRestartInterval * 3* 1 * 1000 );

    } // restartAdvertisingAndDiscovery



    @Override
    public void onDestroy() {
        MessageManager.mLog(Log.DEBUG,"service", "onDestroy of WiFiMeshService called");
        // Quitting the looper lets ServiceThread's run return, ending that thread.
        if (serviceThread != null && DNSServiceHandler != null) {
            DNSServiceHandler.getLooper().quit();
        }
        super.onDestroy();
    } //end service

    @Override
    public void onCreate() {
        super.onCreate();
        MessageManager.mLog(Log.DEBUG,"service", "onCreate of WiFiMeshService called");
    }
}
