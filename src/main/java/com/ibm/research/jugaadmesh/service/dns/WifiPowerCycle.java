/*
 * Turns the Wifi radio off and back on, then restarts discovery in WifiMeshService. startWifiCycle
 * registers a receiver for Wifi state changes and disables Wifi. On DISABLED the receiver
 * re-enables it after 5 s; on the first ENABLED it polls WifiMeshService once a second until Wifi
 * reports enabled. notifyIfDone then clears the cycle flags, restarts the peer searcher and
 * advertising, and unregisters through stopWifiCycle. The handler, the flags and the single
 * receiver are shared by these steps, and stopWifiCycle only unregisters once isCycling is false.
 */
package com.ibm.research.jugaadmesh.service.dns;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.service.MessageManager;

/**
 * Power-cycles the Wifi radio and notifies WifiMeshService once it is enabled again.
 */
class WifiPowerCycle {
    private static final String TAG = "WifiPowerCycle";

    /**
     * Every delayed step (re-enable, poll, forced disable, searcher restart) is posted here, on
     * the looper of the thread that constructed this object.
     */
    private final Handler handler = new Handler();
    private WifiManager wifiManager = null;
    /**
     * Set on DISABLED, and together with hasEnabled it makes only the first ENABLED after a
     * disable start the polling.
     */
    private boolean hasDisabled = false;
    private boolean hasEnabled = false;
    /**
     * While true, ENABLING and UNKNOWN broadcasts turn Wifi off again, so a radio that will not
     * come up is cycled once more.
     */
    private boolean isFailingToStart = false;
    /**
     * Tracks whether receiver is registered; startWifiCycle refuses to start while it is true, so
     * only one cycle runs at a time.
     */
    private boolean hasRegistered = false;
    private boolean isCycling = false;
    private BroadcastReceiver receiver = null;
    private final Context context;

    /**
     * Constructor.
     *
     * @param context The context to use
     */
    WifiPowerCycle(Context context) {
        this.context = context;
        // One receiver instance is reused for every cycle, so its cycleCounter carries over
        // between cycles.
        this.receiver = new WifiPowerCycleReceiver();

        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (this.wifiManager == null) {
            MessageManager.mLog(3, TAG, "this.wifiManager is null");
        }
    }

    /**
     * Whether a power cycle is in progress
     * @return isCycling
     */
    boolean isCycling() {
        return isCycling;
    }

    /**
     * Start the power cycle
     */
    void startWifiCycle() {
        MessageManager.mLog(0, TAG, "startWiFiCycle() called");
        if (this.wifiManager == null) {
            MessageManager.mLog(3, TAG, "wifiManager is null");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        try {
            // A second call while a cycle is registered only logs and leaves the running cycle
            // alone.
            if (!hasRegistered) {
                context.registerReceiver(receiver, intentFilter);
                hasRegistered = true;
                // Flags are reset before Wifi is switched off so the broadcasts of this cycle are
                // read against a fresh state.
                hasDisabled = false;
                hasEnabled = false;
                isCycling = true;
                isFailingToStart = false;
              // power cycle started
              Message uiMessage = Message.obtain(null, 20006);
              if (JugaadMeshController.uiHandler != null) {
                JugaadMeshController.uiHandler.sendMessage(uiMessage);
              }
                // A false return means the disable request was refused; isCycling is cleared first
                // because stopWifiCycle only unregisters when no cycle is in progress.
                if (!wifiManager.setWifiEnabled(false)) {
                    isCycling = false;
                    stopWifiCycle();
                }
            } else {
                MessageManager.mLog(3, TAG, "startWiFiCycle: hasRegistsred is true, how come?");
            }
        } catch (SecurityException exc) {
            MessageManager.mLog(4, TAG, "Security exception:" + exc.getLocalizedMessage());
            // Same cleanup as a refused disable: clear isCycling so the receiver registered above
            // is removed.
            isCycling = false;
            stopWifiCycle();
        } catch (RuntimeException exc) {
            MessageManager.mLog(4, TAG, "Runtime exception:" + exc.getLocalizedMessage());
            isCycling = false;
            stopWifiCycle();
        }

    }

    /**
     * Stop the powercycle
     */
    void stopWifiCycle() {
        MessageManager.mLog(1, TAG, "stopWiFiCycle()  called, hasRegistered=" + hasRegistered + ", isCycling=" + isCycling);
        // While a cycle is in progress this does nothing; notifyIfDone clears isCycling before
        // calling it so the cycle can end here.
        if (hasRegistered && !isCycling) {
            try {
                MessageManager.mLog(1, TAG, "stopWiFiCycle, hasRegistered, not cycling");
                this.hasRegistered = false;
                this.handler.removeCallbacks(null);
                this.context.unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException e) {
                MessageManager.mLog(3, TAG, "IllegalArgumentException while un-registering receiver:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Handle different possible states from WIFI stack and move on the next cycle
     */
    private final class WifiPowerCycleReceiver extends BroadcastReceiver {

        /**
         * Counts one-second status polls after Wifi reports enabled; it is reset to 1 before each
         * polling run.
         */
        private int cycleCounter = 1;

        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                MessageManager.mLog(0, TAG, "onReceive state:" + state);
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        MessageManager.mLog(1, TAG, "disabled Re-enabling");
                        // isFailingToStart is cleared so that the ENABLING broadcast caused by the
                        // re-enable below does not turn Wifi off again.
                        hasDisabled = true;
                        isFailingToStart = false;
                        if (wifiManager == null) {
                            MessageManager.mLog(3, TAG, "wifiManager is null");
                            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        }

                        // Re-enabling waits 5000 ms after DISABLED. Without the CHANGE_WIFI_STATE
                        // permission or a WifiManager, the power cycle is switched off in
                        // preferences instead.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (wifiManager == null) {
                                    MessageManager.mLog(3, TAG, "wifiManager is null again");
                                    wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                }
                                try {
                                    if (wifiManager != null && checkWifiPermission(context.getApplicationContext())) {
                                        wifiManager.setWifiEnabled(true);
                                    } else {
                                        MessageManager.mLog(3, TAG, "disable, cannot enable, wifi manager is null or no permission");
                                        disablePowerCycle(context.getApplicationContext());
                                    }
                                } catch (SecurityException exc) {
                                    MessageManager.mLog(3, TAG, "Security exception thrown, cannot re-enable wifi, disabling power cycle:" + exc.getLocalizedMessage());
                                    disablePowerCycle(context.getApplicationContext());
                                }
                            }
                        }, 5000);
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        MessageManager.mLog(1, TAG, "disabling");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        MessageManager.mLog(1, TAG, "enabling");

                        // In failing mode Wifi is switched off 500 ms after it starts enabling,
                        // which leads back to the DISABLED branch and a new re-enable.
                        if (isFailingToStart) {
                            MessageManager.mLog(1,TAG, "enabling, isFailingToStart");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wifiManager.setWifiEnabled(false);
                                }
                            }, 500);
                        }
                        break;

                    case WifiManager.WIFI_STATE_ENABLED:
                        MessageManager.mLog(1, TAG, "enabled");

                        // Repeated ENABLED broadcasts in one cycle start polling only once, and
                        // only after this cycle has seen DISABLED.
                        if (hasDisabled && !hasEnabled) {
                            hasEnabled = true;
                            MessageManager.mLog(1, TAG, "enabled notifying");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // Polling starts 1000 ms after ENABLED with the counter back
                                    // at 1.
                                    cycleCounter = 1;
                                    checkWifiStatusAndNotifyIfDone();

                                }
                            }, 1000);
                        }
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        MessageManager.mLog(1, TAG, "unknown");

                        if (isFailingToStart) {
                            MessageManager.mLog(1,TAG, "unknown, isFailingToStart");

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wifiManager.setWifiEnabled(false);
                                }
                            }, 500);
                        }

                        break;
                    default:
                        MessageManager.mLog(3, TAG, "Default, no match, state is:" + state);
                        break;
                }
            } else {
                MessageManager.mLog(3, TAG, "wifiPowerCycleReceiver, intent action does not match, ignoring");
            }
        }

        /**
         * Stores powerCycle=false under the "wifimeshservice" preferences, then finishes as if the
         * cycle completed so discovery still restarts.
         */
        private void disablePowerCycle(Context applicationContext) {
            SharedPreferences mSharedPreferences = applicationContext.getSharedPreferences("wifimeshservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putBoolean("powerCycle", false);
            mEditor.apply();
            // start new searcher, wifiServiceAdvertiser, etc.
            notifyIfDone(WifiMeshService.getInstance());
        }

        /**
         * Checks CHANGE_WIFI_STATE for the calling process or this app, which setWifiEnabled
         * needs.
         */
        private boolean checkWifiPermission(Context context) {
            int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
            MessageManager.mLog(1, TAG, "checkWifiPermission, is permission granted?:" + (permissionCheck == PackageManager.PERMISSION_GRANTED));
            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }

        /**
         * Ends a cycle: clears isCycling and isFailingToStart, posts the completion message,
         * restarts the peer searcher after 1000 ms and restarts advertising.
         */
        private void notifyIfDone(final WifiMeshService wms) {
            isCycling = false;
            isFailingToStart = false;
            MessageManager.mLog(1, TAG, "Checking WifStatus - enabled, notifiying powercycle complete");
          // power cycle complete
          Message uiMessage = Message.obtain(null, 20005);
          if (JugaadMeshController.uiHandler != null) {
            JugaadMeshController.uiHandler.sendMessage(uiMessage);
          }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (wms.mWifiPeerSearcher != null) {
                        wms.mWifiPeerSearcher.Start();
                    }
                }
            }, 1000);

            // restartAlreadyRunning guards against starting the periodic advertise restart twice;
            // if it is already set, only the advertiser is started directly.
            if (!wms.restartAlreadyRunning) {
                MessageManager.mLog(0, TAG, "Checking WifStatus - restart not running");
                wms.restartAlreadyRunning = true;
                wms.restartAdvertiseAtInterval();
            } else{
                MessageManager.mLog(0, TAG, "Checking WifStatus - restart running, how come?");
            if (wms.mWifiServiceAdvertiser != null) {
                wms.mWifiServiceAdvertiser.Start();
            }
            }
            // Runs after isCycling was cleared at the top of this method, so the receiver is
            // unregistered here.
            stopWifiCycle();

        }

        public void checkWifiStatusAndNotifyIfDone() {
            WifiMeshService wms = WifiMeshService.getInstance();
            MessageManager.mLog(1, TAG, "Checking WifStatus");
            if (wms.isWifiEnabled()) {
                notifyIfDone(wms);
            } else {
                // Counter values 1 to 120 each schedule another poll 1000 ms later; the check that
                // sees 121 gives up waiting, about two minutes after polling began.
                if (cycleCounter > 120) {
                    MessageManager.mLog(1, TAG, "Checking WifStatus - not enabled, After 30 sec, retrying off/onn" + cycleCounter++);

                    // Flags are reset so the forced disable below runs a full new cycle in failing
                    // mode: DISABLED re-enables, and ENABLED polls again from 1.
                    cycleCounter = 1; // reset the counter such that we will do another 120 iteration re-waits
                    hasEnabled = false;
                    hasDisabled = false;
                    isFailingToStart = true;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wifiManager.setWifiEnabled(false);
                        }
                    }, 500);
                } else {
                    // run loop
                    MessageManager.mLog(1, TAG, "Checking WifStatus - not enabled, waiting 1 sec to try again - attempt #" + cycleCounter++);
                    // Retries this same check in one second while the counter stays at or below
                    // 120.
                    handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        checkWifiStatusAndNotifyIfDone();
                      }
                    }, 1000);
                }
            }
        }
    }
}
