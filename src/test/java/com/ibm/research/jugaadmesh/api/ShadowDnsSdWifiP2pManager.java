/*
 * Stands in for WifiP2pManager under Robolectric so a DNS-SD mesh service can run without a radio.
 * Its static fields hold the state shared by every shadow instance and the test. The local service
 * and TXT listener that the code under test registers are kept for the test to inspect or call.
 * peerDiscoveryFailures counts down how many discoverPeers calls fail before calls succeed. peers
 * is what requestPeers hands back.
 */
package com.ibm.research.jugaadmesh.api;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's Wi-Fi P2P shadow plus the DNS-SD and peer calls it lacks: every call succeeds (but the
 * given number of peer discoveries), the local service and the TXT listener are kept for the test to read
 * and drive, and a peer request answers the given peers.
 */
@Implements(WifiP2pManager.class)
public class ShadowDnsSdWifiP2pManager extends ShadowWifiP2pManager {

    /**
     * Last service info given to addLocalService, and null after clearLocalServices; it is
     * package-private, so tests in this package can read it.
     */
    static WifiP2pServiceInfo localService;
    /**
     * The TXT listener the code under test registered; a test can call it to deliver TXT records
     * as if they came from a peer.
     */
    static WifiP2pManager.DnsSdTxtRecordListener txtListener;
    /**
     * Number of upcoming discoverPeers calls that fail with BUSY. Each failure takes one off, and
     * at zero or below every call succeeds.
     */
    public static int peerDiscoveryFailures;
    public static WifiP2pDeviceList peers = new WifiP2pDeviceList();

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener services,
                                             WifiP2pManager.DnsSdTxtRecordListener txt) {
        // Only the TXT listener is kept and the service-response listener is dropped, so no
        // service responses ever reach the code under test.
        txtListener = txt;
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        localService = null;
        listener.onSuccess();
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        localService = info;
        listener.onSuccess();
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        // Example: set to 1, the first call fails with BUSY and leaves 0, and the second call
        // succeeds.
        if (peerDiscoveryFailures > 0) {
            peerDiscoveryFailures--;
            listener.onFailure(WifiP2pManager.BUSY);
        } else {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
        // Answers at once with the current list, so a test that swaps peers before a PEERS_CHANGED
        // broadcast gets those peers reported.
        listener.onPeersAvailable(peers);
    }
}
