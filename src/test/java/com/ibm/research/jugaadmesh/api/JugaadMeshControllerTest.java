/*
 * Robolectric tests that run the mesh controller with DNS-SD only, using a shadow Wi-Fi P2P
 * manager. The shadow records the advertised local service and exposes the TXT listener, so tests
 * can inject peer records. setUp builds a fresh mesh through MeshTesting, starts the service from
 * the intent the controller sent, and drains startup work. Each test then advances time with run()
 * and checks the recorded statuses, the delivered messages and the MessageManager store. The
 * shadow's fields and the service handler are static, so setUp must clear or rebuild them for
 * every test.
 */
package com.ibm.research.jugaadmesh.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Looper;

import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.dns.WifiMeshService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The mesh over Wi-Fi DNS-SD, driven through the controller as the app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowDnsSdWifiP2pManager.class)
public class JugaadMeshControllerTest {

    /**
     * A small JSON body, signed with the test key wherever a test needs a message that passes
     * verification.
     */
    private static final String CONTENT = "{\"g8phenomena\":\"FL\",\"g8identifier\":\"a-1\"}";

    private final MeshTesting mesh = new MeshTesting();
    private Application app;
    private JugaadMesh controller;
    private Intent started;
    private WifiMeshService service;
    private MessageManager store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // no Wi-Fi power cycle: Robolectric's Wi-Fi is on without a Wi-Fi network
        app.getSharedPreferences("wifimeshservice", 0).edit().putBoolean("powerCycle", false).commit();
        // The shadow's field is static and would still hold an earlier test's service;
        // startRunsTheDnsSdService relies on it being null.
        ShadowDnsSdWifiP2pManager.localService = null;
        controller = mesh.newMesh(app);
        // Fetched after newMesh has dropped the old store singleton, so this is the store the new
        // controller uses.
        store = MessageManager.getInstance(app);
        controller.startMesh(JugaadMesh.RadioChoice.DNS_ONLY);
        started = shadowOf(app).getNextStartedService();
        // Building the service from the started intent runs its create and start command; this
        // sets the static serviceHandler that run() reads.
        service = Robolectric.buildService(WifiMeshService.class, started).create().startCommand(0, 1).get();
        // Drains the work queued by startup without advancing the clock.
        run(0);
    }

    /** Lets the service thread and then the main thread work for the given seconds. */
    private void run(int seconds) {
        // Service looper first, so work it posts to the main thread runs in the timed step. Then
        // each looper is drained again to pick up what the other posted. This only works after
        // setUp, since it reads the static handler.
        shadowOf(WifiMeshService.serviceHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(WifiMeshService.serviceHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver(Map<String, String> txt) {
        // Calls the listener the shadow captured during discovery, as if a peer's record had
        // arrived; the instance name carries the same peer id that peerMessage and messagesIn use.
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "peer";
        ShadowDnsSdWifiP2pManager.txtListener.onDnsSdTxtRecordAvailable("peer0000000b._twc._tcp.local.", txt, device);
    }

    /** The message's blocks as TXT entries advertID:index:count. */
    private static Map<String, String> txtRecord(String advertID, MeshMessage message) {
        Map<String, String> blocks = message.generateBlocksForSending();
        Map<String, String> txt = new HashMap<>();
        for (Map.Entry<String, String> block : blocks.entrySet()) {
            // For example, three blocks under "adv001" become keys adv001:0:3, adv001:1:3 and
            // adv001:2:3, each holding that block's text.
            txt.put(advertID + ":" + block.getKey() + ":" + blocks.size(), block.getValue());
        }
        return txt;
    }

    @Test
    public void startRunsTheDnsSdService() {
        assertEquals("com.ibm.research.jugaadmesh.wifi.WIFI_MESH_SERVICE_START_COMMAND", started.getDataString());
        // The listener records every status code. The interval is the text of the last status that
        // came with a message.
        assertTrue(mesh.statuses.contains(20000));
        assertEquals("10", mesh.interval);
        // Advances past the 10 s mark, so both the advertising and the discovery steps have run.
        run(11);
        // advertising starts at 1 s (nothing stored, so no TXT record) and discovery at 10 s
        assertTrue(mesh.statuses.contains(20002));
        assertTrue(mesh.statuses.contains(20014));
        assertNull(ShadowDnsSdWifiP2pManager.localService);
    }

    @Test
    public void sentMessageIsStoredAndAdvertisedInTxtBlocks() throws Exception {
        // Three sends: an empty body, 1089 characters of x, and CONTENT. The asserts below show
        // that the store keeps only a-1.
        controller.sendEventBroadcast(new MeshTesting.AppMessage("empty", "", MeshTesting.sign("")));
        String large = String.join("", Collections.nCopies(1089, "x"));
        controller.sendEventBroadcast(new MeshTesting.AppMessage("large", large, MeshTesting.sign(large)));
        controller.sendEventBroadcast(new MeshTesting.AppMessage("a-1", CONTENT, MeshTesting.sign(CONTENT)));
        // the next cycle, at 40 s, builds the TXT record from the store; it is advertised 1 s later
        run(42);

        assertTrue(mesh.statuses.contains(20018));
        assertTrue(mesh.statuses.contains(20017));
        assertEquals(Collections.singleton(MeshTesting.APP_ID + "#a-1"), store.getActiveAlertsMap().keySet());
        // The stored TTL is 1800000 ms (30 minutes), although the app message's own ttl is 0 here,
        // so the value is set on the way into the store.
        assertEquals(1800000, store.getActiveAlertsMap().get(MeshTesting.APP_ID + "#a-1").getTTL());
        // The advertised service must be built from the peer id, the "_twc._tcp" type and
        // store.map exactly, so the TXT record is the store's map.
        assertEquals(WifiP2pDnsSdServiceInfo.newInstance(MessageManager.messageManagerPeerID, "_twc._tcp", store.map),
                ShadowDnsSdWifiP2pManager.localService);
        // Decoding the advertised map back yields only a-1, with its body unchanged.
        List<MeshMessage> advertised = MeshTesting.messagesIn(store.map);
        assertEquals(1, advertised.size());
        assertEquals("a-1", advertised.get(0).getMessageID());
        assertEquals(CONTENT, advertised.get(0).getMessageString());
    }

    @Test
    public void receivedMessageIsVerifiedStoredDeliveredAndRelayed() throws Exception {
        // Advances past the start of discovery, so the shadow's txtListener is set before deliver
        // uses it.
        run(11); // service discovery is running
        long now = MeshMessage.generateUTCTime();
        // Generated now with a 600000 ms (10 minute) TTL, so the message is current.
        deliver(txtRecord("adv001", MeshTesting.peerMessage("p-1", CONTENT, MeshTesting.sign(CONTENT), now, 600000)));
        // Signed over different text, so the signature check fails and only p-1 may reach the
        // listener.
        deliver(txtRecord("adv002", MeshTesting.peerMessage("p-2", CONTENT, MeshTesting.sign("forged"), now, 600000)));
        run(30);

        assertEquals(1, mesh.received.size());
        assertEquals(CONTENT, mesh.received.get(0).getMessageString());
        assertEquals(Collections.singleton(MeshTesting.APP_ID + "#p-1"), store.getActiveAlertsMap().keySet());
        MeshMessage relayed = MeshTesting.messagesIn(store.map).get(0);
        assertEquals("p-1", relayed.getMessageID());
        // The copy the store re-advertises carries hop count 1 after one relay.
        assertEquals(1, relayed.getHopCount());
        assertNotNull(ShadowDnsSdWifiP2pManager.localService);
    }

    @Test
    public void blocksAreJoinedAcrossRecords() throws Exception {
        run(11);
        StringBuilder content = new StringBuilder();
        // Twelve UUID strings of 36 characters give 432 characters, which the assert below
        // confirms needs more than two blocks.
        for (int i = 0; i < 12; i++) {
            content.append(UUID.randomUUID());
        }
        String text = content.toString();
        Map<String, String> txt = txtRecord("adv003", MeshTesting.peerMessage("p-3", text, MeshTesting.sign(text),
                MeshMessage.generateUTCTime(), 600000));
        int count = txt.size();
        assertTrue(count > 2);
        // Block 0 is moved to index count, outside 0..count-1. Without block 0 the first delivery
        // cannot complete, and nothing is received.
        String first = txt.remove("adv003:0:" + count);
        txt.put("adv003:" + count + ":" + count, first); // an index past the last block is ignored
        deliver(txt);
        run(0);
        assertTrue(mesh.received.isEmpty());

        // Block 0 arrives alone in a later record under the same advert id. It completes the
        // blocks kept from the first record, and the full text is received.
        deliver(Collections.singletonMap("adv003:0:" + count, first));
        run(0);
        assertEquals(1, mesh.received.size());
        assertEquals(text, mesh.received.get(0).getMessageString());
    }

    @Test
    public void expiredOrOverlongMessagesAreRefused() throws Exception {
        long now = MeshMessage.generateUTCTime();
        String sig = MeshTesting.sign(CONTENT);
        // With a generation time of now minus 600001 and a TTL of 600000, the message expired 1 ms
        // ago and the store refuses it. The same message generated now is accepted.
        assertFalse(store.addOutboundMessage(MeshTesting.peerMessage("old", CONTENT, sig, now - 600001, 600000),
                JugaadMesh.ArrivedVia.VIA_DNS));
        assertTrue(store.addOutboundMessage(MeshTesting.peerMessage("new", CONTENT, sig, now, 600000),
                JugaadMesh.ArrivedVia.VIA_DNS));
        // read from TXT blocks, a TTL of up to 24 hours is accepted and a longer one refused
        long day = 24 * 60 * 60 * 1000L;
        assertNotNull(MeshTesting.messagesIn(txtRecord("adv004", MeshTesting.peerMessage("day", CONTENT, sig, now, day))).get(0));
        assertNull(MeshTesting.messagesIn(txtRecord("adv005", MeshTesting.peerMessage("long", CONTENT, sig, now, day + 1))).get(0));
    }

    @Test
    public void messagesWhoseBodyIsNotGzipOrUnzipsPastAMegabyteAreRefused() throws Exception {
        MeshMessage message = MeshTesting.peerMessage("gz", CONTENT, MeshTesting.sign(CONTENT), MeshMessage.generateUTCTime(), 600000);
        // valid base64 of a length prefix and bytes that are not gzip, in place of the compressed body
        String notGzip = android.util.Base64.encodeToString(new byte[] {16, 0, 0, 0, 'n', 'o', 't', ' ', 'g', 'z', 'i', 'p'},
                android.util.Base64.NO_WRAP);
        // Only the compressed body before the first "|||" is replaced; the rest of each encoding
        // stays as produced. The plain, nearby and TXT-block forms all yield null.
        String sent = message.toStringForSending();
        assertNull(MeshMessage.fromString(notGzip + sent.substring(sent.indexOf("|||"))));
        String nearby = message.toStringForSendingNearby();
        assertNull(MeshMessage.fromStringNearby(notGzip + nearby.substring(nearby.indexOf("|||"))));
        Map<String, String> txt = txtRecord("adv006", message);
        String first = "adv006:0:" + txt.size();
        txt.put(first, notGzip + txt.get(first).substring(txt.get(first).indexOf("|||")));
        assertNull(MeshTesting.messagesIn(txt).get(0));
        // 2 MiB of 'a' compresses small but unzips past a megabyte, so decoding it yields null.
        String twoMegabytes = new String(new char[2 * 1024 * 1024]).replace('\0', 'a');
        assertNull(MeshMessage.fromString(MeshTesting.peerMessage("big", twoMegabytes, MeshTesting.sign(twoMegabytes), MeshMessage.generateUTCTime(), 600000)
                .toStringForSending()));
    }

    @Test
    public void powerChangesTheDnsIntervals() {
        // Only the third set of values is accepted, returning 0. The first two are refused with
        // different nonzero codes.
        assertEquals(20047, controller.setDNSIntervals(5, 120, 30, 120));
        assertEquals(20050, controller.setDNSIntervals(20, 215, 30, 30));
        assertEquals(0, controller.setDNSIntervals(20, 215, 30, 120));
        // Past the cycle scheduled at the old interval, so the next cycle reports the new interval
        // "20".
        run(41); // the next cycle starts at the new shortest interval
        assertEquals("20", mesh.interval);
    }

    @Test
    public void shutdownStopsTheService() {
        controller.stopMesh(JugaadMesh.RadioChoice.DNS_ONLY);
        run(0);
        assertTrue(mesh.statuses.contains(20022));
        // Stopping the mesh makes the service stop itself; afterwards setDNSIntervals returns a
        // nonzero code instead of 0.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(20046, controller.setDNSIntervals(10, 120, 30, 120));
        // Counting statuses now, then advancing 60 s, shows that no cycle runs after shutdown.
        int heard = mesh.statuses.size();
        run(60); // no further advertising or discovery
        assertEquals(heard, mesh.statuses.size());
    }
}
