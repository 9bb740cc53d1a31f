package com.ibm.research.jugaadmesh.service.dns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;

import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.service.MessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovers Wifi P2P peers and reports discovery events and peer names to the UI handler.
 */
class WifiPeerSearcher {

    private static final String TAG = "WifiPeerSearcher";

    /**
     * Bound to the looper of the thread that constructs the searcher; the one-second retries after
     * a failed discovery run there.
     */
    private final Handler handler = new Handler();
    private final WifiP2pManager p2pManager;
    private final WifiP2pManager.Channel channel;
    private final Context context;
    private BroadcastReceiver receiver = null;
    private volatile boolean running = false;
    private WifiP2pManager.PeerListListener peerListListener;

    /**
     * Constructor
     * @param context The context to use
     * @param p2pManager manager to keep track of peers
     * @param channel the channel to run on
     */
    WifiPeerSearcher(Context context,  WifiP2pManager p2pManager, WifiP2pManager.Channel channel){
        this.context = context;
        this.p2pManager = p2pManager;
        this.channel = channel;
    }

    /**
     * Run this to start the searcher: registers the receiver and starts peer discovery.
     */
    void Start() {
        // Every call creates and registers a new receiver. Stop() unregisters only the one last
        // assigned here.
        this.running = true;
        this.receiver = new PeerSearcherReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        try {
          this.context.registerReceiver(this.receiver, intentFilter);
        } catch (RuntimeException exc) {
          // A failed registration is only logged, and discovery is still started.
          MessageManager.mLog(4, TAG, "onChannelDisconnected: RuntimeException in registerReceiver" + exc.getLocalizedMessage());
        }

        this.peerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                // An empty peer list sends no message, so the UI keeps whatever it last showed.
                if (peers.getDeviceList().size() > 0) {
                    List<String> peersName = new ArrayList<>();
                    for(WifiP2pDevice dev : peers.getDeviceList()) {
                        peersName.add(dev.deviceName);
                    }
                    // peers discovered
                    Message uiMessage = Message.obtain(null, 20012);
                    uiMessage.obj = peersName;
                    // uiHandler is static and may be null; the message is then dropped.
                    if (JugaadMeshController.uiHandler != null) {
                        JugaadMeshController.uiHandler.sendMessage(uiMessage);
                    }
                }
            }
        };

        startPeerDiscovery();
    }

    /**
     * Invoke to stop the searcher.
     */
    void Stop() {
      // The pending retry callbacks are removed and peer discovery is stopped even if
      // unregistering throws.
      this.running = false;
      this.handler.removeCallbacksAndMessages(null);
      try {
        this.context.unregisterReceiver(this.receiver);
      } catch (IllegalArgumentException e) {
        // receiver was not registered
      }
      stopPeerDiscovery();
    }

    /**
     * Invoke to start peer discovery on the underlying Wifi transport.
     */
    private void startPeerDiscovery() {
      WifiManager wifiMgr = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // With Wi-Fi off, discovery is not attempted and no retry is scheduled.
      if (wifiMgr.isWifiEnabled()) {
        p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
          @Override
          public void onSuccess() {
            // discovery start succeeded
            Message uiMessage = Message.obtain(null, 20011);
            if (JugaadMeshController.uiHandler != null) {
              JugaadMeshController.uiHandler.sendMessage(uiMessage);
            }
          }

          @Override
          public void onFailure(int reason) {
            // discovery start failed; retry after a second
            Message uiMessage = Message.obtain(null, 20010);
            if (JugaadMeshController.uiHandler != null) {
              JugaadMeshController.uiHandler.sendMessage(uiMessage);
            }
            // On every failure discovery is retried after 1000 ms, once per second until it
            // succeeds, with the receiver Start() registered.
            if (running) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (running) {
                    startPeerDiscovery();
                  }
                }
              }, 1000);
            }
          }
        });
      }
    }

    /**
     * Invoke to stop peer discovery on the underlying Wifi transport.
     */
    private void stopPeerDiscovery() {
        p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });
    }

    /**
     * Handle various result from WIFI stack.
     */
    private final class PeerSearcherReceiver extends BroadcastReceiver {
        PeerSearcherReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Call WifiP2pManager.requestPeers() to get a list of current peers
                p2pManager.requestPeers(channel, peerListListener);
            }
            else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

                // Report this device's name
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // The UI receives this device's own name as a String in obj.
                Message uiMessage = Message.obtain(null, 20020);
                uiMessage.obj = device.deviceName;
                if (JugaadMeshController.uiHandler != null) {
                  JugaadMeshController.uiHandler.sendMessage(uiMessage);
                }

            }
            else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                // A broadcast without the state extra counts as stopped.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                String stateString;
                if (state ==  WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                    stateString = "Discovery state changed to " + "Stopped.";
                    // Only the stopped state notifies the UI; started and unknown states are only
                    // logged.
                    Message uiMessage = Message.obtain(null, 20009);
                    if (JugaadMeshController.uiHandler != null) {
                      JugaadMeshController.uiHandler.sendMessage(uiMessage);
                    }

                }
                else if (state ==  WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    stateString = "Discovery state changed to " + "Started.";
                }
                else {
                    stateString = "Discovery state changed to unknown  " + state;
                }
                MessageManager.mLog(1, TAG, stateString);
            }
        }
    }
}
