/*
 * Runs Wifi P2P peer discovery for one manager and channel, and reports to the UI handler what the
 * framework broadcasts. Start registers a fresh PeerSearcherReceiver and requests discovery.
 * Peer-change broadcasts then trigger requestPeers, whose listener sends the peers' device names
 * as message 4108. A failed discovery request is retried by calling Start again one second later,
 * but only while the running flag is set. Stop clears the flag, cancels pending retries,
 * unregisters the receiver and asks the framework to stop discovery.
 */
package com.ibm.research.jugaadmesh.service;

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

import java.util.ArrayList;

/**
 * Runs Wifi P2P peer discovery and reports the names of the available peers to the UI.
 */
class WifiPeerSearcher {
    private final Context context;
    private final WifiP2pManager p2pManager;
    private final WifiP2pManager.Channel channel;
    private static final String TAG = WifiPeerSearcher.class.getSimpleName();
    private BroadcastReceiver receiver = null;
    /**
     * Volatile because it is read inside framework callbacks and delayed retries that may run on
     * another thread than Stop.
     */
    private volatile boolean running = false;
    private WifiP2pManager.PeerListListener peerListListener;
    /**
     * Holds only discovery retries; Stop clears it.
     */
    private final Handler handler = new Handler();

    WifiPeerSearcher(Context context, WifiP2pManager theManager, WifiP2pManager.Channel theChannel) {
        this.context = context;
        this.p2pManager = theManager;
        channel = theChannel;
    }

    void Start() {
        running = true;
        // Start can run again through the retry path, so the previous receiver is removed first to
        // avoid duplicate broadcast deliveries. The exception means it was never registered.
        if ( receiver != null ) {
            try {
                context.unregisterReceiver(receiver);
            } catch ( java.lang.IllegalArgumentException iae ) {
                //do nothing - receiver has not been registered
            }
        }
        receiver = new PeerSearcherReceiver();
        IntentFilter intentFilters = new IntentFilter();
        intentFilters.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilters.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilters.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        try {
            context.registerReceiver(receiver, intentFilters);
        } catch ( RuntimeException re ) {
            MessageManager.mLog(4, "PeerSearcher", "onChannelDisconnected: RuntimeException in registerReceiver" + re.getLocalizedMessage());

        }

        peerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                // An empty peer list sends nothing, so the UI keeps the last names it received.
                if ( peers.getDeviceList().size() > 0 ) {
                    ArrayList<String> deviceListArray = new ArrayList<>();

                    for ( WifiP2pDevice aPeer : peers.getDeviceList() ) {
                        deviceListArray.add(aPeer.deviceName);
                    }
                    Message m = Message.obtain(null, 4108);
                    m.obj = deviceListArray;
                    if (JugaadMeshController.uiHandler != null ) {
                        JugaadMeshController.uiHandler.sendMessage(m);
                    }
                }
            }
        };
        startPeerDiscovery();
    } //end start

    void Stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        try {
            context.unregisterReceiver(receiver);
        } catch ( java.lang.IllegalArgumentException iae) {
            //do nothing - receiver has not been registered

        }
        stopPeerDiscovery();
    }

    private void startPeerDiscovery() {
        // With Wifi off, no discovery is requested and no retry is scheduled; the next Start is
        // the only way to try again.
        if (((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {

            p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

                public void onSuccess() {
                    Message m = Message.obtain(null, 4107);
                    if (JugaadMeshController.uiHandler != null ) {
                        JugaadMeshController.uiHandler.sendMessage(m);
                    }
                }

                public void onFailure(int reason) {

                    Message m = Message.obtain(null, 4106);
                    if (JugaadMeshController.uiHandler != null) {
                        JugaadMeshController.uiHandler.sendMessage(m);
                    }
                    //retry a second later, unless stopped
                    if (running) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (running) Start();
                            }
                        }, 1 * 1000);
                    }
                }
            });
        }
    }

    private void stopPeerDiscovery() {
        try {
            // The outcome is ignored either way; only an IllegalArgumentException from the call
            // itself is logged.
            p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                    //no op - this is absorbable for now.
                }
            });
        } catch ( IllegalArgumentException iae ) {
            MessageManager.mLog(4, TAG, "stopPeerDiscovery accessing channel causing IllegalArgumentException:" + iae.getLocalizedMessage());
        }
    } //end stopPeerDiscovery()

    private final class PeerSearcherReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

                // The broadcast carries no list here; the names arrive asynchronously in
                // peerListListener.
                p2pManager.requestPeers(channel,  peerListListener ); //kick off a call for peer list

            } else if ( WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action )) {

                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                Message m = Message.obtain(null, 4116 );
                m.obj = device.deviceName;
                if (JugaadMeshController.uiHandler != null ) {
                    JugaadMeshController.uiHandler.sendMessage(m);
                }

            } else if ( WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action) ) {
                // A missing state extra defaults to STOPPED, so it is reported to the UI as 4105.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                String logString = "Discovery state changed to ";

                if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                    logString += "Stopped.";
                    Message m = Message.obtain(null, 4105);
                    if (JugaadMeshController.uiHandler != null ) {
                        JugaadMeshController.uiHandler.sendMessage(m);
                    }

                } else if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    logString += "Started.";
                }
                else {
                    logString += "unknown  " + state;
                }
                MessageManager.mLog(1,TAG, logString);
            }
        }
    } //end PeerSearcherReceiver
}
