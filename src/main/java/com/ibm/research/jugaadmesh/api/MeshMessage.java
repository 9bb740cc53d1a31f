/*
 * Holds one mesh message and converts it to and from three text wire formats that share one body
 * encoding. Senders call toStringForSending, toStringForSendingNearby or generateBlocksForSending.
 * Each compresses the body behind a 4-byte length prefix, Base64-encodes it and joins the fields
 * with "|||". Receivers call the matching fromString, fromStringNearby or fromStringDNS. These
 * tokenize the string, decompress the body, range-check each field in turn and return null at the
 * first bad one. Every instance is made through MessageBuilder, whose constructors take the
 * required fields and whose chained setters add the optional ones before build. Expiry is worked
 * out from TTL and genTimeUTC against the current epoch time.
 */
package com.ibm.research.jugaadmesh.api;

import com.ibm.research.jugaadmesh.service.MessageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class represents the data type for message handled by Jugaad/Mesh
 */
public final class MeshMessage {

    /**
     * Passed as the tag to every MessageManager.mLog call in this class, so log lines carry the
     * simple class name.
     */
    private static final String TAG = MeshMessage.class.getSimpleName();
    /** The most a message body may unzip to, whatever length its sender's prefix gives. */
    private static final int MAX_MESSAGE_LENGTH = 1024 * 1024;

    /**
     * Peer ID of the message creator; the builder replaces the literal "SELF_PEER_ID" with
     * MessageManager.messageManagerPeerID.
     */
    private final String origin;
    /**
     * When parsed, this comes from the sender slot of the string, which toStringForSending and
     * toStringForSendingNearby fill with the local peer ID rather than with this field.
     */
    private final String receivedFrom;
    private final String messageID;
    /**
     * Creation time in epoch milliseconds; expiry is measured from this value, not from arrival.
     */
    private final long genTimeUTC;
    /**
     * Epoch-millisecond time at which a parser built this object; every parser here takes it from
     * generateUTCTime.
     */
    private final long arrivedStamp;
    /**
     * Every parser in this class sets JugaadMesh.ArrivedVia.VIA_SELF here; any other value comes
     * only from callers using the builder directly.
     */
    private final int arrivedVia;
    /**
     * Lifetime in milliseconds. The parsers accept 0 to 86,400,000 (24 hours) and use 1,800,000
     * (30 minutes) when the field is absent.
     */
    private final long TTL;
    /**
     * Together with numberOfAdvertisedBlocks this drives hasUnsentBlocks. These block fields are
     * not final, but only the constructor assigns them, so they keep their builder values.
     */
    private int totalNumberOfBlocks;
    private int numberOfAdvertisedBlocks;
    /**
     * Set only through the 11-argument builder, as fromStringDNS does; otherwise it holds the
     * empty string.
     */
    private String advertID;
    /**
     * Uncompressed body; compression happens only when a wire string is produced.
     */
    private byte[] messageBytes;
    /**
     * UTF-8 decoding of messageBytes, done once at construction so that getMessageString does no
     * work.
     */
    private String messageString;
    private final String appID;
    private final String target;
    /**
     * The parsers reject values above 999; no method here increments it.
     */
    private final int hopCount;
    private final int numberOfTimesAdvertised;
    /**
     * Raw signature bytes, or null. When null, senders emit the Base64 of "null-sig" in place of
     * an empty field.
     */
    private byte[] sig;
    private List<String> routeList;   // This is for the nearby messages only


    /**
     * Copies every builder field by reference, so the body array, signature array and route list
     * are shared with the builder and its caller. The block counters and advertID are first reset
     * and then overwritten from the builder, so the builder values are what remain.
     */
    private MeshMessage(final MessageBuilder builder) {

        totalNumberOfBlocks = 0;
        numberOfAdvertisedBlocks = 0;
        advertID = "";
        messageBytes = null;
        messageString = null;
        messageBytes = builder.messageBytes;
        // new String on a null array throws, so a non-null body is a precondition of build.
        messageString = getMessageAsString(builder.messageBytes);

        origin = builder.origin;
        receivedFrom = builder.receivedFrom;
        messageID = builder.messageID;
        appID = builder.appID;
        target = builder.target;
        TTL = builder.TTL;
        genTimeUTC = builder.genTimeUTC;
        hopCount = builder.hopCount;
        totalNumberOfBlocks = builder.totalNumberOfBlocks;
        numberOfAdvertisedBlocks = builder.numberOfAdvertisedBlocks;
        advertID = builder.advertID;
        arrivedVia = builder.arrivedVia;
        arrivedStamp = builder.arrivedStamp;
        numberOfTimesAdvertised = builder.numberOfTimesAdvertised;
        sig = builder.sig;
        routeList = builder.routeList;
    }


    /**
     * Serialize MeshMessage to a String
     *
     * @return Serialized MeshMessage
     */
    public String toStringForSending() {
        // Produces ten fields in the order fromString reads them: body, TTL, origin, sender,
        // messageID, genTimeUTC, target, hopCount, signature and appID. The sender slot is
        // MessageManager.messageManagerPeerID, so the receiver's receivedFrom becomes this peer,
        // not the stored receivedFrom.
        String messageBase64;
        String sigBase64;

        byte[] compressed = compress(messageBytes);

        // compress returns an empty array only when gzip writing throws; an empty body still
        // yields a prefix plus a gzip header. An empty result therefore means failure, and the
        // method returns null.
        if (compressed.length == 0) {
            return null;
        }

        // NO_PADDING drops the trailing '=' and NO_WRAP drops line breaks. The Base64 alphabet has
        // no '|', so the encoded body cannot collide with the separator.
        try {
            // binary data can have any value. So need this
            messageBase64 = android.util.Base64.encodeToString(compressed,
                    android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);

            // The signature keeps its padding; the parsers decode it with NO_WRAP alone, which
            // matches this encoding.
            if (sig != null) {
                sigBase64 = android.util.Base64.encodeToString(sig,
                        android.util.Base64.NO_WRAP);
            } else {
                // A placeholder keeps the signature field non-empty. An empty field would produce
                // no token at the receiver and shift appID into the signature slot. Receivers
                // decode the placeholder as ordinary signature bytes.
                sigBase64 = android.util.Base64.encodeToString(getBytesFromString("null-sig"),
                        android.util.Base64.NO_WRAP);
            }
        } catch (Exception e) {
            // Any exception from encoding is logged and becomes a null result, the same signal as
            // a compression failure.
            MessageManager.mLog(3, TAG, "[toStringForSending] Base64.encodeToString: FAILED");
            return null;
        }

        // The string fields are appended as they are. A '|' inside origin, messageID, target or
        // appID would split into extra tokens on the receiving side, changing the token count the
        // parser checks.
        return messageBase64 + "|||"
                + TTL + "|||"
                + origin + "|||"
                + MessageManager.messageManagerPeerID + "|||"
                + messageID + "|||"
                + genTimeUTC + "|||"
                + target + "|||"
                + hopCount + "|||"
                + sigBase64 + "|||"
                + appID;
    }

    /**
     * Uses the same encoding as toStringForSending but inserts serializeString(routeList) before
     * the signature. That gives eleven fields, the exact count fromStringNearby requires. A null
     * or empty route list serializes to a single space, which keeps the field from vanishing on
     * the receiving side.
     */
    public String toStringForSendingNearby() {
        String messageBase64;
        String sigBase64;

        byte[] compressed = compress(messageBytes);

        if (compressed.length == 0) {
            return null;
        }

        try {
            // binary data can have any value. So need this
            messageBase64 = android.util.Base64.encodeToString(compressed,
                    android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);

            if (sig != null) {
                sigBase64 = android.util.Base64.encodeToString(sig,
                        android.util.Base64.NO_WRAP);
            } else {
                sigBase64 = android.util.Base64.encodeToString(getBytesFromString("null-sig"),
                        android.util.Base64.NO_WRAP);
            }
        } catch (Exception e) {
            MessageManager.mLog(3, TAG, "[toStringForSending] Base64.encodeToString: FAILED");
            return null;
        }

        return messageBase64 + "|||"
                + TTL + "|||"
                + origin + "|||"
                + MessageManager.messageManagerPeerID + "|||"
                + messageID + "|||"
                + genTimeUTC + "|||"
                + target + "|||"
                + hopCount + "|||"
                + serializeString(routeList) + "|||"
                + sigBase64 + "|||"
                + appID;
    }

    /**
     * Joins the list with commas, so ["a","b","c"] gives "a,b,c". It returns " " for a null or
     * empty list, so the wire field is never empty. The starting value " " also marks that nothing
     * has been appended yet, and it is checked case-insensitively.
     */
    public static String serializeString(List<String> lis) {

        String str = " ";

        if (lis == null) {
            return str;
        }

        Iterator<String> it = lis.iterator();
        while (it.hasNext()) {

            if (str.equalsIgnoreCase(" ")) {
                str = it.next();
            } else {
                str = str + "," + it.next();
            }
        }

        return str;
    }

    /**
     * Reverses serializeString. " " gives an empty list; otherwise the string is split on commas
     * and empty pieces are dropped, so "a,,b" yields [a, b]. fromStringNearby only passes
     * tokenizer output here, which is never null.
     */
    private static List<String> deserializeList(String str) {

        List<String> strings = new ArrayList<>();

        if (str.equalsIgnoreCase(" ")) {
            return strings;
        }

        String[] split = str.split(",");   // string.split() uses regex.    "," is fine char
        for (String s : split) {
            if (s != null && s.length() != 0) {
                strings.add(s);
            }
        }

        return strings;
    }

    /**
     * Case-insensitive linear scan that visits every element even after a match. A null list gives
     * false. For example, ["AB12"] with "ab12" gives true.
     */
    public static boolean isPeerInList(List<String> lis, String id) {

        if (lis == null) {
            return false;
        }

        Boolean found = false;
        Iterator<String> it = lis.iterator();
        while (it.hasNext()) {
            String nearbyID = it.next();
            if (nearbyID.equalsIgnoreCase(id)) {
                found = true;
            }
        }

        return found;
    }

    /**
     * This routine generates blocks and makes them available
     *
     * @return the blocks, keyed by block index
     */
    public Map<String, String> generateBlocksForSending() {

        // Builds a nine-field string in the order fromStringDNS reads it: body, TTL, origin,
        // genTimeUTC, target, hopCount, signature, messageID and appID. Unlike toStringForSending
        // it has no sender field, because fromStringDNS takes receivedFrom as a parameter.
        String sigBase64;
        byte[] compressed = compress(messageBytes);

        // Null is returned on compression or Base64 failure, so callers must check for it before
        // using the map.
        if (compressed.length == 0) {
            return null;
        }

        String messageBase64;
        try {
            messageBase64 = android.util.Base64.encodeToString(compressed,
                    android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);

            if (sig != null) {
                sigBase64 = android.util.Base64.encodeToString(sig,
                        android.util.Base64.NO_WRAP);
            } else {
                sigBase64 = android.util.Base64.encodeToString(getBytesFromString("null-sig"),
                        android.util.Base64.NO_WRAP);
            }

        } catch (Exception e) {
            MessageManager.mLog(3, TAG, "[generateBlocksForSending] Base64.encodeToString: FAILED");
            return null;
        }

        String serializedMessage = messageBase64 + "|||"
                + TTL + "|||"
                + origin + "|||"
                + genTimeUTC + "|||"
                + target + "|||"
                + hopCount + "|||"
                + sigBase64 + "|||"
                + messageID + "|||"
                + appID;

        // Each block holds at most 243 characters, so a 500-character string gives blocks of 243,
        // 243 and 14. Blocks are cut by character index, so a field may straddle two blocks. Only
        // the blocks joined in index order rebuild the string.
        String[] messageBlocks = splitInParts(serializedMessage, 243);

        // HashMap keeps no key order, so reading the blocks in sequence means looking them up by
        // key, "0" upward.
        Map<String, String> advMap = new HashMap<>();

        for (int i = 0; i < messageBlocks.length; i++) {
            // String.valueOf(i) produces keys from "0" to the block count minus one, with no gaps.
            advMap.put(String.valueOf(i), messageBlocks[i]);
        }

        return advMap;
    }


    /**
     * Ceiling division gives the part count: length 500 with part length 243 gives (500 + 242) /
     * 243 = 3. Every part is full length except possibly the last, and an empty string yields zero
     * parts. partLength must be positive, or the division fails.
     */
    private String[] splitInParts(String s, int partLength) {
        int len = s.length();

        // Number of parts
        int nparts = (len + partLength - 1) / partLength;
        String parts[] = new String[nparts];

        // Break into parts
        int offset = 0;
        int i = 0;
        while (i < nparts) {
            // Math.min clips the final part at the end of the string, so substring never reads
            // past len.
            parts[i] = s.substring(offset, Math.min(offset + partLength, len));
            offset = offset + partLength;
            i++;
        }

        return parts;
    }


    /**
     * Indicates whether this message has unsent blocks
     *
     * @return true if there are unsent blocks
     */
    public boolean hasUnsentBlocks() {
        // Only the 11-argument builder sets these counters. Every parser here passes or leaves 0
        // and 0, so parsed messages report false.
        return (numberOfAdvertisedBlocks < totalNumberOfBlocks);
    }

    /**
     * This routine constructs a MeshMessage from a serialized message String
     *
     * @param meshMessageString   the serialized message String
     * @return null - if meshMessageString is not valid
     */
    public static MeshMessage fromString(String meshMessageString) {

        // Parses the toStringForSending layout. Fields are checked in order, and the first failure
        // logs and returns null; fields whose tokens have run out fall back to defaults.
        int arrivedVia;
        long arrivedStamp;
        long TTL;
        long genTimeUTC;
        int hopCount;
        String origin;
        String receivedFrom;
        String messageID;
        String target;
        String appID;
        byte[] messageBytes;
        byte[] sigBytes;

        // The delimiter argument is a set of characters, so each '|' separates tokens and a run of
        // '|' counts as one: "|||" acts exactly like "|". An empty field produces no token at all,
        // which is why senders never emit one.
        StringTokenizer tokens = new StringTokenizer(meshMessageString, "|||", false);
        // Ten tokens is the full layout. With nine, the last field, appID, is missing and takes
        // its default. countTokens consumes nothing, so both calls see the same count.
        if ((tokens.countTokens() != 10) && (tokens.countTokens() != 9)) {
            MessageManager.mLog(3, TAG, "fromString: Malformed message string:" + meshMessageString);
            return null;
        }

        //
        // Defaults used for fields missing from the string:
        //    TTL - 1800000  // 30 minutes
        //    target - broadcast "*"
        //    hopCount - 0
        //    sigBytes - null
        //    appID - "TWCLiteG8"
        // Generated by the system
        //    genTimeUTC (replaced by the parsed value)
        //    arrivedStamp
        //    arrivedVia
        //

        target = "*";
        // genTimeUTC gets a placeholder here that the parsed token replaces; arrivedStamp is the
        // parse time and stays.
        genTimeUTC = generateUTCTime();
        arrivedStamp = generateUTCTime();
        arrivedVia = JugaadMesh.ArrivedVia.VIA_SELF;

        if (tokens.hasMoreTokens()) {
            // This is messageBytes and we need this
            String tempMessage = tokens.nextToken();
            if (tempMessage == null) {
                MessageManager.mLog(3, TAG, "fromString: tempMessage is null");
                return null;
            }
            if (tempMessage.length() == 0) {
                MessageManager.mLog(3, TAG, "fromString: tempMessage is 0 length ");
                return null;
            }
            try {
                // Malformed Base64 makes decode throw IllegalArgumentException, which the catch
                // below turns into a null result.
                messageBytes = android.util.Base64.decode(tempMessage,
                        android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
                if (messageBytes == null) {
                    MessageManager.mLog(3, TAG, "fromString: messageBytes is null ");
                    return null;
                }
                if (messageBytes.length == 0) {
                    MessageManager.mLog(3, TAG, "fromString: messageBytes is 0 length ");
                    return null;
                }
            } catch (Exception e) {
                MessageManager.mLog(3, TAG, "fromString: BASE64 decode messageBytes FAILED " + e.toString());
                return null;
            }
            // decompress returns an empty array in several cases: a bad length prefix, a body
            // longer than its prefix, corrupt gzip, input of 4 bytes or fewer, or an empty
            // original body. All of them are rejected here.
            byte[] decompr = decompress(messageBytes);
            if (decompr.length == 0) {
                MessageManager.mLog(3, TAG, "fromString: error in decompress");
                return null;
            } else {
                // Both the encoded token and the decoded text are written to the log on success.
                MessageManager.mLog(1, TAG, "messageBytes decode input String is: " + tempMessage);
                MessageManager.mLog(1, TAG, "messageBytes decode output String is: " + getMessageAsString(decompr));
            }
            messageBytes = decompr;
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            String strTTL = tokens.nextToken();
            try {
                // parseLong rejects blanks, decimals and values beyond the long range; the catch
                // turns each of these into a null result.
                TTL = Long.parseLong(strTTL);
            } catch (Exception e) {
                MessageManager.mLog(3, TAG, "fromString: TTL parse FAILED " + e.toString());
                return null;
            }
            if (TTL < 0) {
                MessageManager.mLog(3, TAG, "fromString: TTL < 0: ");
                return null;
            }
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, so a TTL of exactly 24 hours passes and one
            // millisecond more does not.
            if (TTL > 24 * 60 * 60 * 1000) {
                MessageManager.mLog(3, TAG, "fromString: TTL > 24 HRS ");
                return null;
            }
        } else {
            // 30 * 60 * 1000 is 1,800,000 ms.
            TTL = 30 * 60 * 1000;
        }

        if (tokens.hasMoreTokens()) {
            origin = tokens.nextToken();
            if ((origin == null) || (origin.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromString: Origin is null or empty");
                return null;
            }
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            // This token is the ID the sending peer wrote for itself, so receivedFrom names the
            // immediate neighbour rather than the origin.
            receivedFrom = tokens.nextToken();
            if ((receivedFrom == null) || (receivedFrom.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromString: receivedFrom is null ");
                return null;
            }
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            messageID = tokens.nextToken();
            if ((messageID == null) || (messageID.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromString: messageID is null ");
                return null;
            }
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            String genTime = tokens.nextToken();
            // The length test caps the token at 13 characters, enough for current epoch
            // milliseconds. It runs before parsing, so a longer token never reaches parseLong.
            if (genTime.length() <= 13) {
                try {
                    genTimeUTC = Long.parseLong(genTime);
                } catch (NumberFormatException e) {
                    MessageManager.mLog(3, TAG, "fromString: genTimeUTC parse FAILED " + e.toString());
                    return null;
                }
            } else {
                MessageManager.mLog(3, TAG, "fromString: UTC Time is bad it is > 13 digits ");
                return null;
            }
        }

        if (tokens.hasMoreTokens()) {
            target = tokens.nextToken();
            // Only the length is tested: a 12-character peer ID or any single character, such as
            // "*", passes.
            if ((target.length() != 12) && (target.length() != 1)) {  // 12 digits and "*" is allowed
                MessageManager.mLog(3, TAG, "fromString: target is not 12 digits and not *");
                return null;
            }
        }

        if (tokens.hasMoreTokens()) {
            String strHopCount = tokens.nextToken();
            try {
                // parseInt accepts a leading sign. Only the upper bound is checked below, so 999
                // passes and 1000 is rejected.
                hopCount = Integer.parseInt(strHopCount);
            } catch (NumberFormatException e) {
                MessageManager.mLog(3, TAG, "fromString: hopCount parse FAILED " + e.toString());
                return null;
            }
            if (hopCount > 999) {
                MessageManager.mLog(3, TAG, "fromString: hopcount > 999 ");
                return null;
            }
        } else {
            hopCount = 0;
        }

        if (tokens.hasMoreTokens()) {
            String sigStr = tokens.nextToken();
            if (sigStr != null) {
                if (!(sigStr.equalsIgnoreCase(""))) {
                    try {
                        // Bad Base64 in the signature rejects the whole message; the signature is
                        // not simply dropped.
                        sigBytes = android.util.Base64.decode(sigStr,
                                android.util.Base64.NO_WRAP);
                    } catch (Exception e) {
                        MessageManager.mLog(3, TAG, "fromString: BASE64 decode sigBytes FAILED " + e.toString());
                        return null;
                    }
                } else {
                    sigBytes = null;
                }
            } else {
                sigBytes = null;
            }
        } else {
            sigBytes = null;
        }

        if (tokens.hasMoreTokens()) {
            // When present, appID must be non-empty.
            appID = tokens.nextToken();
            if ((appID == null) || (appID.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromString: appID is null ");
                return null;
            }
        } else {
            // Nine-token strings end before appID, so they take this default.
            appID = "TWCLiteG8";
        }

        // Parsed messages start with zero advertisements, arrival via VIA_SELF, and an empty,
        // modifiable route list rather than null.
        return new MeshMessage.MessageBuilder(
                messageBytes,
                TTL,
                genTimeUTC,
                origin,
                receivedFrom,
                messageID,
                appID,
                target)
                .hopCount(hopCount)
                .arrivedVia(arrivedVia)
                .arrivedStamp(arrivedStamp)
                .numberOfTimesAdvertised(0)
                .sig(sigBytes)
                .routeList(new ArrayList<String>())
                .build();
    }


    /**
     * Parses the toStringForSendingNearby layout, which is the fromString layout with a route
     * field before the signature. It demands exactly eleven tokens, so every field below is read
     * from the string.
     */
    public static MeshMessage fromStringNearby(String meshMessageString) {

        long TTL;
        long genTimeUTC;
        long arrivedStamp;
        int arrivedVia;

        int hopCount;
        String origin;
        String receivedFrom;
        String messageID;
        String target;
        String appID;
        byte[] messageBytes;
        byte[] sigBytes;
        List<String> routeList = null;

        StringTokenizer tokens = new StringTokenizer(meshMessageString, "|||", false);
        if (tokens.countTokens() != 11) {
            MessageManager.mLog(3, TAG, "fromStringNearby: Malformed message string:" + meshMessageString);
            return null;
        }

        //
        // Defaults used for fields missing from the string:
        //    TTL - 1800000  // 30 minutes
        //    target - broadcast "*"
        //    hopCount - 0
        //    routeList - null
        //    sigBytes - null
        //    appID - null
        // Generated by the system
        //    genTimeUTC (replaced by the parsed value)
        //    arrivedStamp
        //    arrivedVia
        //

        target = "*";
        genTimeUTC = generateUTCTime();
        arrivedStamp = generateUTCTime();
        arrivedVia = JugaadMesh.ArrivedVia.VIA_SELF;


        if (tokens.hasMoreTokens()) {
            // This is messageBytes and we need this
            String tempMessage = tokens.nextToken();
            if (tempMessage == null) {
                MessageManager.mLog(3, TAG, "fromStringNearby: tempMessage is null");
                return null;
            }
            if (tempMessage.length() == 0) {
                MessageManager.mLog(3, TAG, "fromStringNearby: tempMessage is 0 length ");
                return null;
            }
            try {
                messageBytes = android.util.Base64.decode(tempMessage,
                        android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
                if (messageBytes == null) {
                    MessageManager.mLog(3, TAG, "fromStringNearby: messageBytes is null ");
                    return null;
                }
                if (messageBytes.length == 0) {
                    MessageManager.mLog(3, TAG, "fromStringNearby: messageBytes is 0 length ");
                    return null;
                }
            } catch (Exception e) {
                MessageManager.mLog(3, TAG, "fromStringNearby: BASE64 decode messageBytes FAILED " + e.toString());
                return null;
            }
            byte[] decompr = decompress(messageBytes);
            if (decompr.length == 0) {
                MessageManager.mLog(3, TAG, "fromStringNearby: error in decompress");
                return null;
            } else {
                MessageManager.mLog(1, TAG, "fromStringNearby: messageBytes decode input String is: " + tempMessage);
                MessageManager.mLog(1, TAG, "fromStringNearby: messageBytes decode output String is: " + getMessageAsString(decompr));
            }
            messageBytes = decompr;
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            String strTTL = tokens.nextToken();
            try {
                TTL = Long.parseLong(strTTL);
            } catch (Exception e) {
                MessageManager.mLog(3, TAG, "fromStringNearby: TTL parse FAILED " + e.toString());
                return null;
            }
            if (TTL < 0) {
                MessageManager.mLog(3, TAG, "fromStringNearby: TTL < 0: ");
                return null;
            }
            if (TTL > 24 * 60 * 60 * 1000) {
                MessageManager.mLog(3, TAG, "fromStringNearby: TTL > 24 HRS ");
                return null;
            }
        } else {
            TTL = 30 * 60 * 1000;
        }

        if (tokens.hasMoreTokens()) {
            origin = tokens.nextToken();
            if ((origin == null) || (origin.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromStringNearby: Origin is null or empty");
                return null;
            }
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            receivedFrom = tokens.nextToken();
            if ((receivedFrom == null) || (receivedFrom.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromStringNearby: receivedFrom is null ");
                return null;
            }
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            messageID = tokens.nextToken();
            if ((messageID == null) || (messageID.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromStringNearby: messageID is null ");
                return null;
            }
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            String genTime = tokens.nextToken();
            if (genTime.length() <= 13) {
                try {
                    genTimeUTC = Long.parseLong(genTime);
                } catch (NumberFormatException e) {
                    MessageManager.mLog(3, TAG, "fromStringNearby: genTimeUTC parse FAILED " + e.toString());
                    return null;
                }
            } else {
                MessageManager.mLog(3, TAG, "fromStringNearby: UTC Time is bad it is > 13 digits ");
                return null;
            }
        }

        if (tokens.hasMoreTokens()) {
            target = tokens.nextToken();
            if ((target.length() != 12) && (target.length() != 1)) {  // 12 digits and "*" is allowed
                MessageManager.mLog(3, TAG, "fromStringNearby: target is not 12 digits and not *");
                return null;
            }
        }

        if (tokens.hasMoreTokens()) {
            String strHopCount = tokens.nextToken();
            try {
                hopCount = Integer.parseInt(strHopCount);
            } catch (NumberFormatException e) {
                MessageManager.mLog(3, TAG, "fromStringNearby: hopCount parse FAILED " + e.toString());
                return null;
            }
            if (hopCount > 999) {
                MessageManager.mLog(3, TAG, "fromStringNearby: hopcount > 999 ");
                return null;
            }
        } else {
            hopCount = 0;
        }

        if (tokens.hasMoreTokens()) {
            // The route token is " " for an empty list, which deserializeList turns back into an
            // empty list. routeList is therefore non-null after a successful parse.
            String routeStr = tokens.nextToken();
            routeList = MeshMessage.deserializeList(routeStr);
        }

        if (tokens.hasMoreTokens()) {
            String sigStr = tokens.nextToken();
            if (sigStr != null) {
                if (!(sigStr.equalsIgnoreCase(""))) {
                    try {
                        sigBytes = android.util.Base64.decode(sigStr,
                                android.util.Base64.NO_WRAP);
                    } catch (Exception e) {
                        MessageManager.mLog(3, TAG, "fromStringNearby: BASE64 decode sigBytes FAILED " + e.toString());
                        return null;
                    }
                } else {
                    sigBytes = null;
                }
            } else {
                sigBytes = null;
            }
        } else {
            sigBytes = null;
        }

        if (tokens.hasMoreTokens()) {
            appID = tokens.nextToken();
            if ((appID == null) || (appID.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromStringNearby: appID is null ");
                return null;
            }
        } else {
            appID = null;
        }

        // Unlike fromString, this keeps the parsed route list on the message.
        return new MessageBuilder(
                messageBytes,
                TTL,
                genTimeUTC,
                origin,
                receivedFrom,
                messageID,
                appID,
                target)
                .hopCount(hopCount)
                .arrivedVia(arrivedVia)
                .arrivedStamp(arrivedStamp)
                .numberOfTimesAdvertised(0)
                .sig(sigBytes)
                .routeList(routeList)
                .build();
    }

    /**
     * This routine constructs a MeshMessage from a serialized message String received via DNS
     *
     * @param meshMessageString   the serialized message String
     * @return null - if meshMessageString is not valid
     */
    public static MeshMessage fromStringDNS(String meshMessageString, String advertID, String receivedFrom) {

        // Accepts the generateBlocksForSending layout of nine fields, or a seven-field form that
        // lacks messageID and appID. In that form messageID becomes advertID and appID takes its
        // default. Callers supply advertID and receivedFrom, because this layout carries no
        // sender.
        StringTokenizer tokens = new StringTokenizer(meshMessageString, "|||", false);
        if ((tokens.countTokens() != 9) && (tokens.countTokens() != 7)) {  // new stuff and the old stuff
            MessageManager.mLog(3, TAG, "fromStringDNS: Malformed message string:" + meshMessageString);
            return null;
        }

        //
        // Defaults used for fields missing from the string:
        //    TTL - 1800000  // 30 minutes
        //    target - broadcast "*"
        //    hopCount - 0
        //    sigBytes - null
        //    messageID - advertID
        //    appID - "TWCLiteG8"
        // Generated by the system
        //    genTimeUTC (replaced by the parsed value)
        //    arrivedStamp
        //    arrivedVia
        //

        long TTL;
        long genTimeUTC;
        long arrivedStamp;
        int arrivedVia;

        int hopCount;
        String origin;
        String target;
        String messageID;
        String appID;
        byte[] messageBytes;
        byte[] sigBytes;

        target = "*";
        genTimeUTC = generateUTCTime();
        // arrivedStamp copies genTimeUTC before the parsed creation time overwrites it, so it
        // holds the local parse time.
        arrivedStamp = genTimeUTC;
        arrivedVia = JugaadMesh.ArrivedVia.VIA_SELF;

        if (tokens.hasMoreTokens()) {
            // This is messageBytes and we need this
            String tempMessage = tokens.nextToken();
            if (tempMessage == null) {
                MessageManager.mLog(3, TAG, "fromStringDNS: tempMessage is null ");
                return null;
            }
            if (tempMessage.length() == 0) {
                MessageManager.mLog(3, TAG, "fromStringDNS: tempMessage is 0 length ");
                return null;
            }
            try {
                messageBytes = android.util.Base64.decode(tempMessage,
                        android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
                if (messageBytes == null) {
                    MessageManager.mLog(3, TAG, "fromStringDNS: messageBytes is null ");
                    return null;
                }
                if (messageBytes.length == 0) {
                    MessageManager.mLog(3, TAG, "fromStringDNS: messageBytes is 0 length ");
                    return null;
                }
            } catch (Exception e) {
                MessageManager.mLog(3, TAG, "fromStringDNS: BASE64 decode messageBytes FAILED " + e.toString());
                return null;
            }
            byte[] decompr = decompress(messageBytes);
            if (decompr.length == 0) {
                MessageManager.mLog(3, TAG, "fromStringDNS: error decompressing");
                return null;
            } else {
                MessageManager.mLog(1, TAG, "fromStringDNS: messageBytes decode input String is: " + tempMessage);
                MessageManager.mLog(1, TAG, "fromStringDNS: messageBytes decode output String is: " + getMessageAsString(decompr));
            }
            messageBytes = decompr;
        } else {
            return null;
        }

        if (tokens.hasMoreTokens()) {
            String strTTL = tokens.nextToken();
            try {
                TTL = Long.parseLong(strTTL);
            } catch (Exception e) {
                MessageManager.mLog(3, TAG, "fromStringDNS: TTL parse FAILED " + e.toString());
                return null;
            }
            if (TTL < 0) {
                MessageManager.mLog(3, TAG, "fromStringDNS: TTL < 0: ");
                return null;
            }
            // 86,400,000 ms is 24 hours, the same bound the other parsers compute as 24 * 60 * 60
            // * 1000.
            if (TTL > 86400000) {
                MessageManager.mLog(3, TAG, "fromStringDNS: TTL < 24 HRS ");
                return null;
            }
        } else {
            TTL = 30 * 60 * 1000;
        }

        if (tokens.hasMoreTokens()) {
            origin = tokens.nextToken();
            if ((origin == null) || (origin.isEmpty())) {
                MessageManager.mLog(3, TAG, "fromStringDNS: origin is null or empty");
                return null;
            }
        } else {
            return null;
        }


        if (tokens.hasMoreTokens()) {
            String genTime = tokens.nextToken();
            if (genTime.length() <= 13) {
                try {
                    genTimeUTC = Long.parseLong(genTime);
                } catch (NumberFormatException e) {
                    MessageManager.mLog(3, TAG, "fromStringDNS: genTimeUTC parse FAILED " + e.toString());
                    return null;
                }
            } else {
                MessageManager.mLog(3, TAG, "fromStringDNS: UTC Time is bad it is > 13 digits ");
                return null;
            }
        }

        if (tokens.hasMoreTokens()) {
            target = tokens.nextToken();
            // The non-short-circuit & evaluates both length tests, with the same outcome && would
            // give.
            if ((target.length() != 12) & (target.length() != 1)) {  // 12 digits and "*" is allowed
                MessageManager.mLog(3, TAG, "fromStringDNS: target is not 12 digits and not * ");
                return null;
            }
        }

        if (tokens.hasMoreTokens()) {
            String strHopCount = tokens.nextToken();
            try {
                hopCount = Integer.parseInt(strHopCount);
            } catch (NumberFormatException e) {
                MessageManager.mLog(3, TAG, "fromStringDNS: hopCount parse FAILED " + e.toString());
                return null;
            }
            if (hopCount > 999) {
                MessageManager.mLog(3, TAG, "fromStringDNS: hopcount > 999 ");
                return null;
            }
        } else {
            hopCount = 0;
        }

        if (tokens.hasMoreTokens()) {
            String sigStr = tokens.nextToken();
            if (sigStr != null) {
                if (!(sigStr.equalsIgnoreCase(""))) {
                    try {
                        sigBytes = android.util.Base64.decode(sigStr,
                                android.util.Base64.NO_WRAP);
                    } catch (Exception e) {
                        MessageManager.mLog(3, TAG, "fromStringDNS: BASE64 decode sigBytes FAILED " + e.toString());
                        return null;
                    }
                } else {
                    sigBytes = null;
                }
            } else {
                sigBytes = null;
            }
        } else {
            sigBytes = null;
        }

        // In this layout messageID follows the signature, whereas the other layouts place it right
        // after the sender.
        if (tokens.hasMoreTokens()) {
            messageID = tokens.nextToken();
            if ((messageID == null) || (messageID.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromStringDNS: messageID is null ");
                return null;
            }
        } else {
            // Seven-token strings end after the signature, so messageID and appID both fall back
            // here.
            messageID = advertID;
        }

        if (tokens.hasMoreTokens()) {
            appID = tokens.nextToken();
            if ((appID == null) || (appID.length() == 0)) {
                MessageManager.mLog(3, TAG, "fromStringDNS: appID is null ");
                return null;
            }
        } else {
            appID = "TWCLiteG8";
        }

        // The only parser using the 11-argument builder. Both block counters are 0 and advertID is
        // stored. For a seven-token string advertID is also the messageID that genKey uses.
        return new MessageBuilder(
                messageBytes,
                TTL,
                genTimeUTC,
                origin,
                receivedFrom,
                messageID,
                appID,
                0,
                0,
                advertID,
                target)
                .hopCount(hopCount)
                .arrivedVia(arrivedVia)
                .arrivedStamp(arrivedStamp)
                .numberOfTimesAdvertised(0)
                .sig(sigBytes)
                .routeList(new ArrayList<String>())
                .build();
    }

    /**
     * Provide a UTC time stamp
     *
     * @return the UTC time stamp
     */
    public static long generateUTCTime() {
        // getTimeInMillis is milliseconds since the epoch whatever the calendar's zone, so
        // choosing GMT does not change the value returned.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis();
    }


    /**
     * Generate a key to uniquely identify this message
     *
     * @return the key generated
     */
    public String genKey() {
        // Joins appID and messageID with '#', so appID "app" and messageID "42" give "app#42". Two
        // messages with the same pair produce the same key.
        return this.appID + "#" + this.messageID;
    }

    /**
     * Returns the internal array itself, so changing it changes this message's body.
     */
    public byte[] getMessageBytes() { return this.messageBytes; }

    public int getNumberOfAdvertisedBlocks() {
        return this.numberOfAdvertisedBlocks;
    }

    public String getAdvertID() { return this.advertID; }

    /**
     * Decoded once at construction, so it keeps the text from build time even if the array from
     * getMessageBytes is changed later.
     */
    public String getMessageString() {
        return this.messageString;
    }

    public long getTTL() {
        return this.TTL;
    }

    public String getOrigin() {
        return this.origin;
    }

    public String getReceivedFrom() {
        return this.receivedFrom;
    }

    public String getMessageID() {
        return this.messageID;
    }

    public String getAppID() {
        return this.appID;
    }

    public long getGenTimeUTC() {
        return this.genTimeUTC;
    }

    public long getArrivedStamp() {
        return this.arrivedStamp;
    }

    public int getArrivedVia() {
        return this.arrivedVia;
    }

    public String getTarget() {
        return this.target;
    }

    public int getHopCount() {
        return this.hopCount;
    }

    public int getNumberOfTimesAdvertised() {
        return this.numberOfTimesAdvertised;
    }

    /**
     * Returns the same internal array; it is null when no signature was set or parsed.
     */
    public byte[] getSignatureBytes() {
        return this.sig;
    }

    /**
     * Returns the live list shared with whoever passed it to the builder; it is null unless
     * routeList was set.
     */
    public List<String> getRouteList() {
        return routeList;
    }


    /**
     * Conversion routine String->bytes
     *
     * @param str  the String to be converted
     * @return the byte array
     */
    public static byte[] getBytesFromString(String str) {
        // UTF-8 is a charset every Java platform must support, so the empty-array fallback is
        // reached only if that lookup fails. A null str throws before that point.
        byte[] temp = new byte[0];
        try {
            temp = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            MessageManager.mLog(3, TAG, "MeshMessage String to bytes failure:" + e.toString());
        }
        return temp;
    }


    /**
     * Conversion routine bytes->String
     *
     * @param buf  the byte buffer to be converted
     * @return the string
     */
    public static String getMessageAsString(byte[] buf) {
        // Returns the text "FAILURE" rather than null if the charset lookup fails. Invalid UTF-8
        // bytes do not throw here; they decode to replacement characters.
        String resp = "FAILURE";
        try {
            resp = new String(buf, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MessageManager.mLog(3, TAG, "MeshMessage bytes to String failure:" + e.toString());
        }
        return resp;
    }

    /**
     * Provide the remaining lifetime in milliseconds
     *
     * @return the remaining life
     */
    public long getRemainingTime() {
        // Example: TTL 1,800,000, genTimeUTC 1,000,000 and now 1,600,000 give 1,800,000 − 600,000
        // = 1,200,000 ms left. A negative result means the message is past expiry. A genTimeUTC in
        // the future makes the result larger than TTL.
        long curTime = generateUTCTime();
        return TTL - (curTime - genTimeUTC);
    }


    /**
     * Indicates whether this message has expired (based on TTL)
     *
     * @return true - if expired
     */
    public boolean hasExpired() {
        // Uses the same formula as getRemainingTime, so a message counts as expired once the
        // remaining time reaches 0. A TTL of 0 with genTimeUTC equal to now is already expired.
        long curTime = generateUTCTime();
        long remainLife = TTL - (curTime - genTimeUTC);
        return (remainLife <= 0);
    }


    /**
     * MessageBuilder is a static nested builder class for MeshMessage
     */
    public static final class MessageBuilder {

        private final String origin;  // externally needed
        private final String receivedFrom;  // externally needed
        private final String messageID;   // externally needed
        private final String appID;
        private final long genTimeUTC;  // externally needed
        private final String target;  // externally needed
        private final long TTL;
        private final byte[] messageBytes;
        /**
         * The optional fields below stay at 0 or null unless a chained setter assigns them before
         * build; advertID and the block counters start at "" and 0.
         */
        private long arrivedStamp;
        private int arrivedVia;

        private int hopCount; // externally needed
        private int totalNumberOfBlocks = 0;
        private int numberOfAdvertisedBlocks = 0;
        /**
         * Replaced only by the 11-argument constructor.
         */
        private String advertID = "";
        private int numberOfTimesAdvertised;
        private byte[] sig;
        private List<String> routeList;


        /**
         *  MessageBuilder method for instantiating the outer class - MeshMessage
         *
         * @param messageBytes the bytes of message being sent
         * @param TTL the time to live for this message communicated to MessageManager
         * @param genTimeUTC time of message creation - as told by user. Note: This is used for evaluating expiry
         *                   so you better be sure of this
         * @param origin the peerID/macaddress of message creator
         * @param receivedFrom the peer the message was received from
         * @param messageID the unique ID associated with this message
         * @param appID   the AppID of the application generating the message
         * @param numberOfAdvertisedBlocks the number of blocks already advertised
         * @param totalNumberOfBlocks  the total number of blocks
         * @param advertID  the advert ID
         * @param target  - target MAC address.  * or 12 digit peer ID is accepted
         */
        public MessageBuilder(final byte[] messageBytes,
                              final long TTL,
                              final long genTimeUTC,
                              final String origin,
                              final String receivedFrom,
                              final String messageID,
                              final String appID,
                              final int numberOfAdvertisedBlocks,
                              final int totalNumberOfBlocks,
                              final String advertID,
                              final String target) {

            // origin must be non-null, because equalsIgnoreCase is called on it.
            this.target = target;
            // The literal "SELF_PEER_ID", in any case, makes this peer both origin and
            // receivedFrom, and the receivedFrom argument is ignored.
            if (origin.equalsIgnoreCase("SELF_PEER_ID")) {
                this.origin = MessageManager.messageManagerPeerID;
                this.receivedFrom = MessageManager.messageManagerPeerID;
            } else {
                this.origin = origin;
                this.receivedFrom = receivedFrom;
            }
            this.messageID = messageID;
            this.appID = appID;
            this.messageBytes = messageBytes;
            this.genTimeUTC = genTimeUTC;
            // Note the argument order: numberOfAdvertisedBlocks comes before totalNumberOfBlocks,
            // and hasUnsentBlocks is true only when the first is smaller.
            this.numberOfAdvertisedBlocks = numberOfAdvertisedBlocks;
            this.totalNumberOfBlocks = totalNumberOfBlocks;
            this.advertID = advertID;
            this.TTL = TTL;
        }


        /**
         *  Alternate MessageBuilder method for instantiating the outer class - MeshMessage. For messages that don't need blocking and unblocking
         *
         * @param messageBytes the bytes of message being sent
         * @param TTL the time to live for this message communicated to MessageManager
         * @param genTimeUTC time of message creation - as told by user. Note: This is used for evaluating expiry so you better be sure of this
         * @param origin the peerID/macaddress of message creator
         * @param receivedFrom the peer the message was received from
         * @param messageID the unique ID associated with this message
         * @param appID   the AppID of the application generating the message
         * @param target  - target MAC address.  * or 12 digit peer ID is accepted
         */
        public MessageBuilder(final byte[] messageBytes,
                              final long TTL,
                              final long genTimeUTC,
                              final String origin,
                              final String receivedFrom,
                              final String messageID,
                              final String appID,
                              final String target) {

            // Leaves the block counters at 0 and advertID at "", so messages built this way never
            // report unsent blocks.
            this.target = target;
            if (origin.equalsIgnoreCase("SELF_PEER_ID")) {
                this.origin = MessageManager.messageManagerPeerID;
                this.receivedFrom = MessageManager.messageManagerPeerID;
            } else {
                this.origin = origin;
                this.receivedFrom = receivedFrom;
            }
            this.messageID = messageID;
            this.appID = appID;
            this.messageBytes = messageBytes;
            this.genTimeUTC = genTimeUTC;
            this.TTL = TTL;
        }


        /**
         * hopCount method of MessageBuilder
         *
         * @param hopCount to place in message
         * @return the message being built
         */
        public MessageBuilder hopCount(final int hopCount) {
            this.hopCount = hopCount;
            return this;
        }


        /**
         * arrivedVia method of MessageBuilder
         *
         * @param arrivedVia indicates where the message was fetched from
         * @return the message being built
         */
        public MessageBuilder arrivedVia(final int arrivedVia) {
            this.arrivedVia = arrivedVia;
            return this;
        }


        /**
         * arrivedStamp method of MessageBuilder
         *
         * @param arrivedStamp indicates when the message was fetched
         * @return the message being built
         */
        public MessageBuilder arrivedStamp(final long arrivedStamp) {
            this.arrivedStamp = arrivedStamp;
            return this;
        }


        /**
         * numberOfTimesAdvertised method of MessageBuilder
         *
         * @param numberOfTimesAdvertised counts the number of time message was advertised
         * @return the message being built
         */
        public MessageBuilder numberOfTimesAdvertised(final int numberOfTimesAdvertised) {
            this.numberOfTimesAdvertised = numberOfTimesAdvertised;
            return this;
        }


        /**
         * sig method of MessageBuilder
         *
         * @param sig signature of message
         * @return the message being built
         */
        public MessageBuilder sig(final byte[] sig) {
            // Stores the array reference. A null value makes senders emit the placeholder
            // signature.
            this.sig = sig;
            return this;
        }


        /**
         * routeList method of MessageBuilder
         *
         * @param routeList an route list associated with the message node hops list
         * @return the message being built
         */
        public MessageBuilder routeList(final List<String> routeList) {
            // Stores the list reference, not a copy, so the built message shares it.
            this.routeList = routeList;
            return this;
        }


        /**
         * Builder of MeshMessage
         *
         * @return the newly built MeshMessage object
         */
        public MeshMessage build() {
            // build does not reset the builder, so it can be called more than once; the resulting
            // messages share the same array and list references.
            return new MeshMessage(this);
        }


    }


    /**
     * Produces a 4-byte little-endian uncompressed length followed by the gzip stream, so a
     * 10-byte body begins with the bytes 0A 00 00 00. It returns an empty array on IOException,
     * which every sender treats as failure. A null input throws before that.
     */
    private static byte[] compress(byte[] input) {

        byte[] temp = new byte[0];

        // 4-byte little-endian prefix holding the uncompressed length
        byte[] originalLength = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(input.length)
                .array();

        // The initial capacity is only a sizing hint; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        GZIPOutputStream gzip;

        try {

            gzip = new GZIPOutputStream(bos);

            gzip.write(input);
            // close writes the gzip trailer. Reading bos before this point would give a truncated
            // stream that decompress rejects.
            gzip.close();
            bos.close();

        } catch (IOException e) {
            MessageManager.mLog(3, TAG, "compress: error compressing:" + e.toString());
            return temp;
        }

        // Each toByteArray call returns a fresh copy of the same bytes. The result is the gzip
        // length plus the 4 prefix bytes.
        temp = new byte[bos.toByteArray().length + 4];

        //add originalLength to the start of the buffer
        System.arraycopy(originalLength, 0, temp, 0, originalLength.length);

        //now we add the gzipped bytes to the buffer:
        System.arraycopy(bos.toByteArray(), 0, temp, originalLength.length, bos.toByteArray().length);

        return temp;
    }

    // Skips the 4-byte length prefix and gunzips the rest
    private static byte[] decompress(byte[] input) {

        byte[] temp = new byte[0];

        // Input of 4 bytes or fewer holds no gzip data and yields the empty array.
        if (input.length > 4) {

            // Reads the prefix in the same little-endian order compress wrote it, so 0A 00 00 00
            // reads as 10.
            int originalLength = ByteBuffer.wrap(input, 0, 4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt();
            // The prefix must lie in 0 to 1,048,576. A negative value, which comes from a set top
            // bit, or a larger claim is rejected before any unzipping.
            if (originalLength < 0 || originalLength > MAX_MESSAGE_LENGTH) {
                MessageManager.mLog(3, TAG, "decompress: invalid length prefix:" + originalLength);
                return temp;
            }

            GZIPInputStream gZipIn = null;
            try {
                gZipIn = new GZIPInputStream(
                        new ByteArrayInputStream(input, 4, input.length - 4));
                ByteArrayOutputStream gZipOut = new ByteArrayOutputStream();

                // Reading one byte at a time lets the size check stop output at the prefix. With a
                // prefix of 10, an eleventh byte aborts and the empty array is returned. Output
                // shorter than the prefix is accepted.
                int nextByte = 0;
                while (nextByte != -1) {
                    nextByte = gZipIn.read();  // Read everything byte by byte and unzip in memory
                    if (nextByte != -1) {
                        // A prefix of 0 makes the first byte fail this test, and an empty original
                        // body also decodes to the empty array. Callers read both as failure.
                        if (gZipOut.size() >= originalLength) {
                            gZipIn.close();
                            MessageManager.mLog(3, TAG, "decompress: data exceeds length prefix:" + originalLength);
                            return temp;
                        }
                        gZipOut.write(nextByte);
                    }
                }
                gZipIn.close();
                gZipOut.close();
                temp = gZipOut.toByteArray();
            } catch (IOException e) {
                MessageManager.mLog(3, TAG, "decompress: error decompressing:" + e.toString());
                // On corrupt or truncated gzip the stream is closed before the empty array is
                // returned; errors from that close are ignored.
                if (gZipIn != null) {
                    try {
                        gZipIn.close();
                    } catch (IOException ignored) {
                    }
                }
                return temp;
            }
        }

        return temp;
    }

}
