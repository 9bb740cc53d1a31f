/*
 * Turns Wifi off and back on, then restarts mesh peer search and advertising once the radio is
 * back on. startWifiCycle registers a receiver for Wifi state broadcasts, warns the UI with
 * message 4102 and disables Wifi. The receiver re-enables Wifi 500 ms after it sees DISABLED. On
 * the first ENABLED after that it waits one second, then polls WifiMeshService once a second until
 * Wifi reports on. It then tells the UI with 4101, starts the peer searcher and advertiser, and
 * calls stopWifiCycle to unregister. The hasDisabled and hasEnabled flags, shared with the
 * receiver, keep one cycle from starting a second check.
 */
package com.ibm.research.jugaadmesh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.ibm.research.jugaadmesh.api.JugaadMeshController;

/**
 * When called performs a power cycle on the Wifi, waits till the Wifi is powered
 * back on and starts the WifiPeerSearcher.
 *<p/>
 * {@hide}
 */
class WifiPowerCycle {

	private static final String TAG = WifiPowerCycle.class.getSimpleName();

	private final Context context;

	private final Handler handler = new Handler();

	private WifiManager wifiManager = null;

	/**
	 * Set only on a DISABLED broadcast, so an ENABLED state seen before the radio went down is
	 * ignored. This includes the current state delivered right after registering.
	 */
	private boolean hasDisabled = false;

	private BroadcastReceiver receiver = null;

	/**
	 * Set on the first ENABLED after a disable. stopWifiCycle unregisters the receiver only when
	 * this is true.
	 */
	private boolean hasEnabled = false;

	WifiPowerCycle(Context context) {
		this.context = context;
		this.receiver = new WifiPowerCycleReceiver();
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (this.wifiManager == null) {
			// this should NEVER EVER happen
			MessageManager.mLog(3, TAG, "this.wifiManager is null");
		}
	}

	void startWifiCycle() {
		if (wifiManager == null) {
			MessageManager.mLog(3, TAG, "wifiManager is null");
		} else {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			try {
				context.registerReceiver(receiver, filter);
				// The receiver is registered before Wifi is disabled so the DISABLED broadcast
				// cannot be missed. The flags are reset here so each call starts a fresh cycle.
				hasDisabled = false;
				hasEnabled = false;
				/*
				Send warning to UI that Power cycle will begin
				 */
				Message messageToUI = Message.obtain(null, 4102);
				if (JugaadMeshController.uiHandler != null) {
					JugaadMeshController.uiHandler.sendMessage(messageToUI);
				}

				wifiManager.setWifiEnabled(false);
			} catch (SecurityException se) {
				MessageManager.mLog(4, TAG, "Security exception:" + se.getLocalizedMessage());
			} catch (RuntimeException re) {
				MessageManager.mLog(4, TAG, "Runtime exception:" + re.getLocalizedMessage());
			}
		}
	}


	void stopWifiCycle() {
		if (hasEnabled){
			try {
				context.unregisterReceiver(receiver);
				handler.removeCallbacks(null);
			} catch (IllegalArgumentException e) {
				MessageManager.mLog(3, TAG, "IllegalArgumentException while un-registering receiver:" + e.getLocalizedMessage());
			}
		}
	}

	private final class WifiPowerCycleReceiver extends BroadcastReceiver {

		// number of the current attempt to see the wifi enabled
		private int cycleCounter = 1;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the state extra falls to UNKNOWN, which is only logged.
			switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
				case WifiManager.WIFI_STATE_DISABLED:
					MessageManager.mLog(1, TAG, "disabled Re-enabling");
					hasDisabled = true;
					if (wifiManager == null) {
						MessageManager.mLog(3, TAG, "wifiManager is null");
					} else {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								wifiManager.setWifiEnabled(true);
							}
						}, 500);
					}
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					MessageManager.mLog(1, TAG, "disabling");
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					MessageManager.mLog(1, TAG, "enabled");
					// Later ENABLED broadcasts in the same cycle skip this block, so only one
					// status check is scheduled.
					if (hasDisabled && !hasEnabled) {
						hasEnabled = true;
						MessageManager.mLog(1, TAG, "enabled notifying");
						// wait 1 sec before performing Android checks
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// reset cycleCounter to 1, this is the first attempt
								cycleCounter = 1;
								checkWifiStatusAndNotifyIfDone();
							}
						}, 1000L);
					}
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					MessageManager.mLog(1, TAG, "enabling");
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					MessageManager.mLog(1, TAG, "unknown");
					break;
			}
		}

		/**
		 * Calls itself again each second with no upper limit until WifiMeshService reports Wifi
		 * enabled. cycleCounter only numbers the attempts in the log: a first failed check logs
		 * attempt #1 and leaves the counter at 2.
		 */
		public void checkWifiStatusAndNotifyIfDone() {
			final WifiMeshService wms = WifiMeshService.getInstance();
			MessageManager.mLog(1, TAG, "Checking WifStatus");
			if (wms.isWifiEnabled()) {
				MessageManager.mLog(1, TAG, "Checking WifStatus - enabled, notifiying powercycle complete");
				Message messageToUI = Message.obtain(null, 4101);
				if (JugaadMeshController.uiHandler != null) {
					JugaadMeshController.uiHandler.sendMessage(messageToUI);
				}
				// Start the peer-searcher in the WifiMeshService
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((wms.mWifiPeerSearcher) != null)
							(wms.mWifiPeerSearcher).Start();
					}
				}, 1000L);

				// Only the first completed cycle starts the interval restarts and sets
				// restartAlreadyRunning. Later cycles just start the existing advertiser.
				if (!wms.restartAlreadyRunning) {
					wms.restartAdvertiseAtInterval();
					wms.restartAlreadyRunning = true;
				} else {
					if ((wms.mWifiServiceAdvertiser) != null)
						(wms.mWifiServiceAdvertiser).Start();
				}
				// hasEnabled is already true on this path, so the receiver is unregistered and the
				// cycle ends.
				stopWifiCycle();
			} else {
				MessageManager.mLog(1, TAG, "Checking WifStatus - not enabled, waiting 1 sec to try again - attempt #" + (cycleCounter++));
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkWifiStatusAndNotifyIfDone();
					}
				}, 1000L);
			}
		}

	}
}
