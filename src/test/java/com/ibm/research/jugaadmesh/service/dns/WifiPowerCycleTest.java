/*
 * Tests the DNS-SD Wi-Fi mesh service's timed starts. It focuses on the Wi-Fi off-and-on cycle run
 * on the first start and on the peer search begun after it. setUp starts the mesh in DNS-only mode
 * and builds the service from the intent the controller issued. It also wraps the controller's UI
 * handler, so every message the service sends is logged in told as its what code plus payload
 * before being handled as usual. Time is moved on with run(n), in the seconds the test's comments
 * count. The radio's answers are faked with WIFI_STATE_CHANGED broadcasts, and the P2P manager is
 * the shadow, whose failure count and peer list the tests set.
 */
package com.ibm.research.jugaadmesh.service.dns;

import static com.weather.alps.mesh.MeshAppTesting.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshTesting;
import com.ibm.research.jugaadmesh.api.ShadowDnsSdWifiP2pManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Wi-Fi power cycle the DNS-SD service runs on its first start, and the peer search it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowDnsSdWifiP2pManager.class)
public class WifiPowerCycleTest {

    private final MeshTesting mesh = new MeshTesting();
    /** What the service told the controller, with what it sent along. */
    private final List<String> told = new ArrayList<>();
    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadow's count is static, so it is zeroed here; otherwise a count left by an earlier
        // test would make discoverPeers fail.
        ShadowDnsSdWifiP2pManager.peerDiscoveryFailures = 0;
        JugaadMesh controller = mesh.newMesh(app);
        // The controller's own handler is captured before it is replaced, so each message still
        // reaches it after being logged.
        final Handler controllerHandler = JugaadMeshController.uiHandler;
        JugaadMeshController.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Entries look like "20012 [peer]": the code, a space and obj's string form, or
                // just the code when obj is null.
                told.add(msg.what + (msg.obj == null ? "" : " " + msg.obj));
                controllerHandler.handleMessage(msg);
            }
        };
        controller.startMesh(JugaadMesh.RadioChoice.DNS_ONLY);
        Robolectric.buildService(WifiMeshService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // run(0) handles what the start posted for the current moment before the intervals are
        // changed.
        run(0);
        controller.setDNSIntervals(10, 10, 10, 120); // a steady interval: a start every 40 s
    }

    /** The system's broadcast of the Wi-Fi radio's state. */
    private void wifiState(int state) {
        // The cycle moves on from this broadcast, so the test sends it in the system's place and
        // then runs what is due.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        run(0);
    }

    /** Runs the first start's power cycle to its end, the radio doing as it is told. */
    private void powerCycle() {
        // Steps: 1 s to the first start, which turns Wi-Fi off; DISABLED reported; 5 s off;
        // ENABLED reported; then 2 s more. That is 8 s in all, by which time the tests expect the
        // peer search to have been tried.
        run(1);
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        run(5);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        run(2);
    }

    @Test
    public void powerCycleTurnsWifiOffAndOnThenResumesTheMesh() {
        // Granted so the cycle can switch Wi-Fi back on; the last test leaves it out and sees
        // Wi-Fi stay off.
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        run(1); // the first start: Wi-Fi is on, and not on a Wi-Fi network
        assertTrue(told.contains("20006"));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(told.contains("20002")); // nothing advertised during the cycle

        wifiState(WifiManager.WIFI_STATE_DISABLED);
        run(4);
        assertFalse(wifi.isWifiEnabled());
        run(1); // off for 5 s, then on again
        assertTrue(wifi.isWifiEnabled());
        // ENABLING alone does not move the cycle on; only ENABLED followed by one more second
        // yields 20005.
        wifiState(WifiManager.WIFI_STATE_ENABLING);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertFalse(told.contains("20005"));
        run(1);
        assertTrue(told.contains("20005"));

        run(11); // the peer search starts, and advertising and service discovery run again
        assertTrue(told.contains("20011"));
        assertTrue(told.contains("20002"));
        assertTrue(told.contains("20014"));
        // the next cycle comes on the tenth start
        run(40 * 8);
        // After 8 × 40 s, nine starts have run, counting the first, so 20006 still appears once;
        // the next 40 s brings the tenth start and the second cycle.
        assertEquals(1, told.stream().filter("20006"::equals).count());
        run(40);
        assertEquals(2, told.stream().filter("20006"::equals).count());
    }

    @Test
    public void peerSearchReportsPeersAndOwnNameUntilTheNextCycleStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        // The single failure is used up by the first discoverPeers call, so the retry a second
        // later succeeds and yields 20011.
        ShadowDnsSdWifiP2pManager.peerDiscoveryFailures = 1;
        powerCycle();
        assertTrue(told.contains("20010")); // discovery busy, tried again a second later
        run(1);
        assertTrue(told.contains("20011"));

        WifiP2pDevice own = new WifiP2pDevice();
        own.deviceName = "me";
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "peer";
        peer.deviceAddress = "02:00:00:00:00:01";
        // Kept in a final variable so the same list can be put back after the next cycle.
        final WifiP2pDeviceList onePeer = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peer)));
        ShadowDnsSdWifiP2pManager.peers = onePeer;
        // Cleared so that the exact list below holds only what these four broadcasts cause.
        told.clear();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, own));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
        run(0);
        // Four broadcasts give three messages. The peer change becomes the list of names, this
        // device gives its name, STARTED sends nothing and STOPPED sends 20009, in broadcast
        // order.
        assertEquals(Arrays.asList("20012 [peer]", "20020 me", "20009"), told);

        // no peers: nothing to report
        ShadowDnsSdWifiP2pManager.peers = new WifiP2pDeviceList();
        told.clear();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        run(0);
        assertTrue(told.isEmpty());

        run(40); // the next cycle stops the search
        ShadowDnsSdWifiP2pManager.peers = onePeer;
        told.clear();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // A discovery-changed broadcast with no state extra; after the cycle has stopped the
        // search, neither it nor the peer change is reported.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION));
        run(0);
        assertFalse(told.contains("20012 [peer]"));
        assertFalse(told.contains("20009"));
    }

    @Test
    public void meshGoesOnWhenWifiCannotBeTurnedOff() {
        shadowOf(wifi).setWifiModifiable(false); // turning Wi-Fi off fails
        run(1); // the first start tries a power cycle
        assertTrue(told.contains("20006"));
        // Still on, because the shadow refused to turn it off.
        assertTrue(wifi.isWifiEnabled());

        run(11); // advertising and service discovery run regardless
        assertTrue(told.contains("20002"));
        assertTrue(told.contains("20014"));
        // Cleared so that the check after the next start can't be met by the first start's 20002.
        told.clear();
        run(40); // and the next start comes
        assertTrue(told.contains("20002"));
    }

    @Test
    public void cycleOnlyOffAWifiNetworkAndGivesUpForGoodWithoutPermissionToTurnWifiBackOn() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network: the first start skips the cycle, so there is no
        // 20006, but it still advertises.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run(1);
        assertFalse(told.contains("20006"));
        assertTrue(told.contains("20002"));

        // With no active network, the next start runs the cycle.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run(40); // the next start
        assertTrue(told.contains("20006"));
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        run(5);
        assertFalse(wifi.isWifiEnabled());
        // No CHANGE_WIFI_STATE was granted here, so Wi-Fi is still off after the 5 s. The flag is
        // read with a default of true, so false shows the service wrote it.
        assertFalse(app.getSharedPreferences("wifimeshservice", 0).getBoolean("powerCycle", true));
        assertTrue(told.contains("20005"));
        wifi.setWifiEnabled(true); // by the user
        run(40 * 11);
        // Eleven more starts, past the tenth where the first test saw a second cycle, still show a
        // single 20006 while the flag stays false; 20025 is sent during them.
        assertEquals(1, told.stream().filter("20006"::equals).count());
        assertTrue(told.contains("20025"));
    }
}
