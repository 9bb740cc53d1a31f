/*
 * Test helper that serves as the mesh listener, recording statuses, the latest interval text and
 * delivered messages into public lists that tests read. newMesh first clears the static singletons
 * by reflection. It then registers the hex of one lazily made EC public key under APP_ID, so
 * anything signed by sign() passes the controller's check. peerMessage builds messages as a peer
 * would relay them. messagesIn rebuilds messages from TXT entries through MeshMessageInputBuffer,
 * so tests can read what the store advertises.
 */
package com.ibm.research.jugaadmesh.api;

import android.content.Context;

import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.bluetooth.BluetoothMeshService;
import com.ibm.research.jugaadmesh.service.dns.WifiMeshService;
import com.ibm.research.jugaadmesh.service.nearby.NearbyService;

import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fresh mesh whose listener and logger record what they hear, and messages signed with the app's key.
 */
public final class MeshTesting implements JugaadMessageListener {

    /**
     * Used as the key of the public-key map, as each message's app id, and as the prefix of store
     * keys such as "TWCLiteG8#a-1".
     */
    public static final String APP_ID = "TWCLiteG8";
    /**
     * Static, so one key pair serves every test in the JVM and signatures made in any test verify
     * under the key that any newMesh registers.
     */
    private static KeyPair keyPair;

    public final List<Integer> statuses = new ArrayList<>();
    public final List<MeshMessage> received = new ArrayList<>();
    public String interval;
    /** What the mesh logged, from any of its threads. */
    public final List<String> logged = new CopyOnWriteArrayList<>();

    /**
     * Drops the singletons of earlier tests and builds the controller around this listener.
     */
    public JugaadMesh newMesh(Context context) throws Exception {
        reset();
        HashMap<String, String> keys = new HashMap<>();
        StringBuilder hex = new StringBuilder();
        // The public key's encoded bytes as lowercase hex, two digits per byte; a byte of -1
        // formats as "ff".
        for (byte b : keyPair().getPublic().getEncoded()) {
            hex.append(String.format("%02x", b));
        }
        keys.put(APP_ID, hex.toString());
        // The logger keeps only the message text; logged is a copy-on-write list because the mesh
        // logs from its own threads.
        return JugaadMeshController.getInstance(context, this, (level, tag, message) -> logged.add(message), keys, null, 1);
    }

    /** Drops the controller, message store and service singletons of earlier tests. */
    public static void reset() {
        // Private statics are cleared through reflection, and public ones are assigned directly.
        // The handlers are nulled so each test's service sets its own.
        ReflectionHelpers.setStaticField(JugaadMeshController.class, "jugaadMeshControllerinstance", null);
        ReflectionHelpers.setStaticField(JugaadMeshController.class, "isDNSRunning", false);
        ReflectionHelpers.setStaticField(MessageManager.class, "messageManagerInstance", null);
        MessageManager.appKeys = null;
        WifiMeshService.serviceHandler = null;
        BluetoothMeshService.serviceHandler = null;
        NearbyService.serviceHandler = null;
    }

    /** The key that checks {@link #sign}'s signatures. */
    public static PublicKey publicKey() throws Exception {
        return keyPair().getPublic();
    }

    private static KeyPair keyPair() throws Exception {
        // Made on first use and never replaced; the check is unsynchronized, so it relies on tests
        // calling it from one thread.
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /** The base64 signature of the text, as the app's server sends it. */
    public static String sign(String text) throws Exception {
        // Signs the UTF-8 bytes with SHA256withECDSA and base64-encodes the result with the JDK
        // encoder. Callers pass on the UTF-8 bytes of that base64 text as the signature.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair().getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** A message as another peer would relay it. */
    public static MeshMessage peerMessage(String id, String content, String sig, long genTime, long ttl) {
        // Built with an empty route list and the UTF-8 bytes of the base64 signature text, as
        // AppMessage supplies them.
        return new MeshMessage.MessageBuilder(content.getBytes(StandardCharsets.UTF_8), ttl, genTime, "TWCCloud",
                "peer0000000b", id, APP_ID, "*").sig(sig.getBytes(StandardCharsets.UTF_8))
                .routeList(new ArrayList<String>()).build();
    }

    /** The complete messages among TXT entries keyed advertID:index:count. */
    public static List<MeshMessage> messagesIn(Map<String, String> txt) {
        // Buffers are keyed by advert id, so blocks from several entries for one message are
        // joined; an entry key without two colons would throw.
        Map<String, MeshMessageInputBuffer> buffers = new HashMap<>();
        List<MeshMessage> messages = new ArrayList<>();
        for (Map.Entry<String, String> entry : txt.entrySet()) {
            String[] key = entry.getKey().split(":");
            MeshMessageInputBuffer buffer = buffers.computeIfAbsent(key[0], k -> new MeshMessageInputBuffer());
            // A message is decoded only when setBlockForIndex returns true, and the result is
            // added even when decoding refuses it and returns null.
            if (buffer.setBlockForIndex(Integer.parseInt(key[1]), Integer.parseInt(key[2]), entry.getValue())) {
                messages.add(MeshMessage.fromStringDNS(buffer.stringFromMessageBlocks(), key[0], "peer0000000b"));
            }
        }
        return messages;
    }

    static class AppMessage implements ApplicationMessage {
        private String messageID;
        private String origin = "TWCCloud";
        private String appID = APP_ID;
        /**
         * Left at 0 unless set, which is the case in every send the tests make.
         */
        private long ttl;
        private final String content;
        private final String sig;

        AppMessage(String messageID, String content, String sig) {
            this.messageID = messageID;
            this.content = content;
            this.sig = sig;
        }

        public String getMessageID() { return messageID; }
        public void setMessageID(String messageID) { this.messageID = messageID; }
        public String getOrigin() { return origin; }
        public void setOrigin(String origin) { this.origin = origin; }
        public String getAppID() { return appID; }
        public void setAppID(String appID) { this.appID = appID; }
        public long getTtl() { return ttl; }
        public void setTtl(long ttl) { this.ttl = ttl; }
        public byte[] getMessageBytes() { return content.getBytes(StandardCharsets.UTF_8); }
        public byte[] getSignatureBytes() { return sig.getBytes(StandardCharsets.UTF_8); }
    }

    @Override
    public void onMessageReceived(MeshMessage message) {
        // Callbacks only append; tests read the lists after run() has drained the loopers.
        received.add(message);
    }

    @Override
    public void onStatusReceived(int msgCode) {
        statuses.add(msgCode);
    }

    @Override
    public void onStatusReceived(int msgCode, String message) {
        statuses.add(msgCode);
        // Only this overload stores text, and each call overwrites the previous interval.
        interval = message;
    }

    @Override
    public void onStatusReceived(int msgCode, BluetoothConnectionStatus connectionStatus) {
        statuses.add(msgCode);
    }
}
