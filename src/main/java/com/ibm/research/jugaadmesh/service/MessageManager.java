/*
 * Keeps a single store of mesh messages keyed by genKey. It drops expired and repeated arrivals,
 * checks ECDSA signatures for apps whose public keys it knows, and asks the DNS, Bluetooth and
 * Nearby services to advertise again whenever a new message is accepted. getInstance must run
 * first: it creates the instance, builds the SHA256withECDSA verifier, loads the app keys and sets
 * the peer ID, and updateActiveAlerts reads appKeys without a null check. Each incoming batch goes
 * through updateActiveAlerts: unseen messages are rebuilt, verified, checked for WAKEUP commands
 * and passed to the UI handler, while repeats only have their route lists merged into the stored
 * copy.
 */
package com.ibm.research.jugaadmesh.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.api.MeshMessageInputBuffer;
import com.ibm.research.jugaadmesh.service.bluetooth.BluetoothMeshService;
import com.ibm.research.jugaadmesh.service.dns.WifiMeshService;
import com.ibm.research.jugaadmesh.service.nearby.NearbyService;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hold information and state about active alerts that are in the mesh
 *
 * This class contains maps that contain alerts that are currently active in the mesh network
 *
 * The mesh maintains alerts until the TTL of the alert expires.  Reception of the same alert
 * from multiple sources is eliminated
 *
 */
public class MessageManager {

	/**
	 * Created on the first getInstance call; the constructor is private, so every caller gets this
	 * one instance.
	 */
	private static MessageManager messageManagerInstance;

	/**
	 * Compared with each message's target to decide delivery; resolvePeerID sets it from memory,
	 * from preferences or from a fresh random value.
	 */
	public static String messageManagerPeerID = null;
	/**
	 * Maps an app ID to its EC public key; it stays null until getInstance. Messages whose app ID
	 * is a key here must carry a valid signature.
	 */
	public static Map<String, PublicKey> appKeys = null;

	/**
	 * One Signature object shared by every verification; verifySig re-initialises it on each call
	 * and is only reached from the synchronized updateActiveAlerts.
	 */
	private static Signature sigVerify;

	private static final String TAG = "MessageManager";

	/**
	 * UTC milliseconds of the last newly accepted message, or 0 if none has been accepted yet.
	 */
	private long lastMessageTimeStamp = 0;

	public ConcurrentHashMap<String,String> map = null;

	/**
	 * Keyed by MeshMessage.genKey(); entries leave only when updateActiveAlerts finds them
	 * expired.
	 */
	private final ConcurrentHashMap<String, MeshMessage> activeAlertsMap = new ConcurrentHashMap<String, MeshMessage>();
	/**
	 * Only handed out through getPartialAlertsMap; this class never reads or writes it itself.
	 */
	private final ConcurrentHashMap<String, MeshMessageInputBuffer> partialAlertsMap =  new ConcurrentHashMap<String, MeshMessageInputBuffer>();

	/**
	 * Returns the cached appKeys if they are set. With a key map it parses each hex X.509 EC key
	 * and saves it as "pubKey-N" = "appID##hex". Without one it reloads those entries from
	 * preferences. Keys that fail to parse are logged and left out of the result.
	 */
	private static Map<String, PublicKey> resolvePubKeys(HashMap<String,String> keys, Context context) {

		mLog(1, TAG, "RESOLVING Pub Keys");
		if (MessageManager.appKeys != null) {
			return MessageManager.appKeys;
		}
		SharedPreferences preferences = context.getSharedPreferences("wifimeshservice", Context.MODE_PRIVATE);
		Map<String,PublicKey> newAppKeys =  new HashMap<String,PublicKey>();

		if (keys != null) {
			SharedPreferences.Editor editor = preferences.edit();
			int cntr = 0;

			// The entry is saved before it is parsed, so a key that fails still takes its slot and
			// the counter still moves on.
			for (String key : keys.keySet()) {
				String value = keys.get(key);
				editor.putString("pubKey-" + cntr, key + "##" + value);
				try {
					byte[] encodedPubKey = MessageManager.hexStringToByteArray(value);
					EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedPubKey);
					KeyFactory factory = KeyFactory.getInstance("EC");
					PublicKey publicKey = factory.generatePublic(keySpec);
					newAppKeys.put(key, publicKey);

				} catch (NoSuchAlgorithmException e) {
					mLog(3, TAG, "Exception: no such algorithm:" + e.getLocalizedMessage());
				} catch (InvalidKeySpecException e) {
					mLog(3, TAG, "Exception: invalid key spec:" + e.getLocalizedMessage());
				}
				cntr++;
			}
			// Removes old entries past the new count: two keys write pubKey-0 and pubKey-1, then
			// any existing pubKey-2, pubKey-3 and so on are deleted.
			for (int i = cntr; preferences.contains("pubKey-" + i); i++) {
				editor.remove("pubKey-" + i);
			}
			editor.apply();
			return newAppKeys;
		}
		int publicKeyCount = 0;
		String publicKey = "";
		// Reads pubKey-0, pubKey-1 and so on up to the first missing or empty entry. An entry that
		// does not split into exactly two parts is skipped, but the index still advances.
		do {
			publicKey = preferences.getString("pubKey-" + publicKeyCount, "");
			if (publicKey != null && !publicKey.isEmpty()) {
				mLog(1, TAG, "RESOLVING pubKey, GOT FROM SETTINGS");
				// The regex "#{2}" splits on "##", so an app ID or key that itself contains "##"
				// gives more than two parts and is ignored.
				String[] key = publicKey.split("#{2}");
				if (key != null && key.length == 2) {
					String key1 = key[0];
					String key2 = key[1];
					try {
						byte[] encodedPubKey = MessageManager.hexStringToByteArray(key2);
						EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedPubKey);
						KeyFactory factory = KeyFactory.getInstance("EC");
						PublicKey pubKey = factory.generatePublic(keySpec);
						newAppKeys.put(key1, pubKey);
					} catch (NoSuchAlgorithmException e) {
						mLog(3, TAG, "Exception: no such algorithm:" + e.getLocalizedMessage());
					} catch (InvalidKeySpecException e) {
						mLog(3, TAG, "Exception: invalid key spec:" + e.getLocalizedMessage());
					}
				}
				publicKeyCount++;
			}
		} while (publicKey != null && !publicKey.isEmpty());

		// Both branches return the same map, which may be empty; the empty case only adds a log
		// line.
		if (!newAppKeys.isEmpty()) {
			return newAppKeys;
		} else {
			mLog(3, TAG, "RESOLVING pubKeys: IT IS NULL AND NOT IN SETTINGS, how can this be?");
			return newAppKeys;
		}
	}

	/**
	 * Writes two lowercase hex digits per byte, for example {0x0A, (byte)0xFF} becomes "0aff".
	 */
	private static String byteArrayToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * Reverses byteArrayToHexString by reading two characters per byte, high nibble first: "0aff"
	 * gives {0x0A, (byte)0xFF}.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Returns an empty array when decoding fails, and verifySig rejects an empty signature, so bad
	 * Base64 counts as a signature failure.
	 */
	private byte[] getBytesFromBase64Bytes(byte[] messageBase64) {
		byte[] bytes = new byte[0];
		try {
			bytes = Base64.decode(messageBase64, Base64.NO_WRAP);
		} catch (Exception e) {
			mLog(3, TAG, "updateActiveAlerts: Base64 decode failed");
		}
		return bytes;
	}

	/**
	 * Add a message to the active alerts for outbound retransmission
	 * @param message
	 */
	public boolean addOutboundMessage(MeshMessage message, int type) {
		// Wraps one message in a map under its genKey, so locally sent messages go through the
		// same checks and re-advertising as received ones; the result is true only if the message
		// was new.
		Map<String, MeshMessage> newMap = new HashMap<>();
		newMap.put(message.genKey(), message);
		return updateActiveAlerts(newMap, type);
	}


	/**
	 * Merge received active alerts with the active alerts map (does a union operation)
	 *
	 * @param newActiveAlerts New alerts to merge with the active alerts map
	 */
	public synchronized boolean updateActiveAlerts(Map<String, MeshMessage> newActiveAlerts, int type) {
		int hopCount;
		byte[] bytes;
		MeshMessage msg;
		MeshMessage message;
		boolean newMessage = false;

		// Clean up the local active alerts map (in case it needs it) that has expired messages
		removeExpired(newActiveAlerts);
		// Pruning removes entries from the caller's map as well, through the key-set iterator.
		removeExpired(activeAlertsMap);

		Iterator<String> newAlertsIterator = newActiveAlerts.keySet().iterator();

		// Loop through all the received messages so far
		while (newAlertsIterator.hasNext()) {
			String key = newAlertsIterator.next();
			// Check if we have seen a message before
			if (!activeAlertsMap.containsKey(key)) {
				msg = newActiveAlerts.get(key);
				if (msg != null && !msg.hasExpired()) {
					hopCount = msg.getHopCount();
					// Only arrivals over DNS, Bluetooth or Nearby add a hop; any other type keeps
					// its count. A message with hop count 2 arriving via Bluetooth is stored with
					// 3.
					if (type == JugaadMesh.ArrivedVia.VIA_DNS || type == JugaadMesh.ArrivedVia.VIA_BT || type == JugaadMesh.ArrivedVia.VIA_NEARBY) {
						hopCount = msg.getHopCount() + 1;
					}
					// The stored message is a rebuilt copy carrying the new hop count and arrival
					// type, not the object from the incoming map.
					message = new MeshMessage.MessageBuilder(msg.getMessageBytes(), msg.getTTL(),
						msg.getGenTimeUTC(), msg.getOrigin(), msg.getReceivedFrom(), msg.getMessageID(),
						msg.getAppID(), msg.getTarget()).hopCount(hopCount).arrivedVia(type).arrivedStamp(msg.getArrivedStamp())
						.numberOfTimesAdvertised(msg.getNumberOfTimesAdvertised()).sig(msg.getSignatureBytes())
						.routeList(msg.getRouteList()).build();
					// Messages for known apps are stored only if the signature checks out.
					// Messages for other apps are stored and relayed without a check.
					if (MessageManager.appKeys.containsKey(message.getAppID())) {
						bytes = getBytesFromBase64Bytes(message.getSignatureBytes());
						if (!verifySig(message.getMessageBytes(), bytes, message.getAppID())) {
							mLog(3, TAG, "updateActiveAlerts: sig failure:" + message.getMessageID());
							String rawMessage = byteArrayToHexString(message.getMessageBytes());
							mLog(1, TAG, "message:" + rawMessage);
							rawMessage = byteArrayToHexString(message.getSignatureBytes());
							mLog(1, TAG, "sig:" + rawMessage);
							rawMessage = MessageManager.appKeys.get(message.getAppID()).toString();
							mLog(1, TAG, "pubKey:" + rawMessage);
							// Skipping here leaves the message out of the store, so it is not
							// delivered, relayed or counted as new.
							continue;
						} else {
							mLog(0, TAG, "updateActiveAlerts: received new message, key:" + key);
							activeAlertsMap.put(key, message);
							setLastMessageTimeStamp();
						}
					} else {
						mLog(0, TAG, "updateActiveAlerts: not our app, adding msg to map, key:" + key);
						activeAlertsMap.put(key, message);
						setLastMessageTimeStamp();
					}
					// Only known apps can send wakeup commands; 0 means an ordinary payload.
					int command = 0;
					if (MessageManager.appKeys.containsKey(message.getAppID())) {
						command = resolveWakeup(MeshMessage.getMessageAsString(message.getMessageBytes()));
					}
					if (command == 0) {
						// Delivery to the UI handler needs a known app and a target equal to this
						// peer's ID or "*"; a wakeup command is never delivered.
						if (MessageManager.appKeys.containsKey(message.getAppID()) &&
							(message.getTarget().equals(MessageManager.messageManagerPeerID) || message.getTarget().equals("*"))) {
								Message uiMessage = Message.obtain(null, 20016);
								uiMessage.obj = message;
								if (JugaadMeshController.uiHandler != null) {
									JugaadMeshController.uiHandler.sendMessage(uiMessage);
								} else {
									mLog(3, TAG, "updateActiveAlerts: uiHandler is null!!!!");
								}
						} else {
							mLog(1, TAG,
									"updateActiveAlerts: not a broadcast, not for me, or not for my apps:" + message.getMessageID() + " target:" + message.getTarget() + " app:" + message.getAppID());
						}
					}
					else if (command == 1) {
						WifiMeshService.getInstance().setWakeupMode(true);
					} else if (command == 2) {
						WifiMeshService.getInstance().setWakeupMode(false);
					}
					// Every accepted message, command or not, makes all three transports advertise
					// again; a missing handler is only logged.
					if (WifiMeshService.serviceHandler != null) {
						WifiMeshService.getInstance().stopWaitingAndRestartAdvetising();
					} else {
						mLog(3, TAG, "updateActiveAlerts: DNS serviceHandler is null!!!");
					}
					if (BluetoothMeshService.serviceHandler == null) {
						mLog(3, TAG, "updateActiveAlerts: BT serviceHandler is null!!!");
					} else {
						Message replyMsg = Message.obtain(null, 10063);
						BluetoothMeshService.serviceHandler.sendMessage(replyMsg);
					}
					if (NearbyService.serviceHandler == null) {
						mLog(3, TAG, "updateActiveAlerts: Nearby serviceHandler is null!!!");
					} else {
						Message replyMsg = Message.obtain(null, 30073);
						NearbyService.serviceHandler.sendMessage(replyMsg);
					}
					newMessage = true;
				} else {
					mLog(1, TAG, "updateActiveAlerts: Message has expired or is null:" + key);
				}
			} else {
				// Message was already in messages table, no suppression here
				mLog(1, TAG, "updateActiveAlerts: Message already exists:" + key + " message count: " + newActiveAlerts.size());
				// A repeat adds no new message and only widens the stored route list.
				mergeRouteLists(newActiveAlerts.get(key));
			}
		}
		return newMessage;
	}

	/**
	 * Removes entries through the key-set iterator, which writes through to the map being pruned.
	 */
	private void removeExpired(Map<String,MeshMessage> map) {
		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			if (map.get(key).hasExpired()) {
				mLog(0, TAG, "[removeExpired]: Removing expired message:" + key);
				it.remove();
			}
		}
	}

	/*
	 * When the same message is received twice, this function is used to merge the routes of the two duplicates
	 * since there is some interesting stuff in there
	 */
	private void mergeRouteLists(MeshMessage incoming) {
		ArrayList<String> edgeList;
		MeshMessage message;
		MeshMessage activeMessage = activeAlertsMap.get(incoming.genKey());
		mLog(0, TAG, "mergeRouteLists: Before merge, we had:" + MeshMessage.serializeString(activeMessage.getRouteList()) +
				" dup message had: " + MeshMessage.serializeString(incoming.getRouteList()));
		Set<String> hopSet = new HashSet<String>(activeMessage.getRouteList());
		for (String string : incoming.getRouteList()) {
			hopSet.add(string);
		}
		hopSet.add(incoming.getReceivedFrom());
		edgeList = new ArrayList<String>(hopSet);
		message = new MeshMessage.MessageBuilder(activeMessage.getMessageBytes(), activeMessage.getTTL(),
			activeMessage.getGenTimeUTC(), activeMessage.getOrigin(), activeMessage.getReceivedFrom(), activeMessage.getMessageID(),
			activeMessage.getAppID(),activeMessage.getTarget()).hopCount(activeMessage.getHopCount()).arrivedVia(activeMessage.getArrivedVia()).arrivedStamp(activeMessage.getArrivedStamp())
			.numberOfTimesAdvertised(activeMessage.getNumberOfTimesAdvertised()).sig(activeMessage.getSignatureBytes())
			.routeList(edgeList).build();
		mLog(0, TAG, "mergeRouteLists: After merge, we have:" + MeshMessage.serializeString(message.getRouteList()));
		activeAlertsMap.put(message.genKey(), message);
	}

	/**
	 * A null or empty signature fails at once, and a key or signature exception is logged and also
	 * returns false.
	 */
	private boolean verifySig(byte[] messageBytes, byte[] sig, String appID) {
		if (sig == null || sig.length == 0) {
			return false;
		}
		try {
			sigVerify.initVerify(appKeys.get(appID));
			sigVerify.update(messageBytes);
			return sigVerify.verify(sig);
		} catch (InvalidKeyException e) {
			mLog(3, TAG, "Exception: invalid key:" + e.getLocalizedMessage());
		} catch (SignatureException e) {
			mLog(3, TAG, "Exception: signature:" + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * StringTokenizer treats each '$' as a delimiter, so any run of '$' splits the text.
	 * "WAKEUP$$$ON" gives 1, "wakeup$off" gives 2, and anything other than exactly two tokens
	 * gives 0.
	 */
	private int resolveWakeup(String message) {
		StringTokenizer tokenizer = new StringTokenizer(message, "$$$", false);
		if (tokenizer.countTokens() != 2) {
			return 0;
		}
		String command = null;
		String arg = null;
		if (tokenizer.hasMoreTokens()) {
			command = tokenizer.nextToken();
		}
		if (tokenizer.hasMoreTokens()) {
			arg = tokenizer.nextToken();
		}
		if (command != null && command.equalsIgnoreCase("WAKEUP")) {
			if (arg != null && arg.equalsIgnoreCase("ON")) {
				return 1;
			} else if (arg != null && arg.equalsIgnoreCase("OFF")) {
				return 2;
			} else {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by callers reach the store.
	 */
	public ConcurrentHashMap<String, MeshMessage>getActiveAlertsMap() {
		return activeAlertsMap;
	}

	/**
	 * Partial messages we may have received
	 *
	 * @return Partial messages we have received from BT
	 */
	public ConcurrentHashMap<String, MeshMessageInputBuffer> getPartialAlertsMap() {
		return partialAlertsMap;
	}

	/**
	 * If SHA256withECDSA is unavailable, the exception skips key and peer-ID loading, yet the
	 * instance is still kept and returned.
	 */
	public static MessageManager getInstance(Context context) {
		if (messageManagerInstance == null) {
			mLog(Log.DEBUG, TAG, "MessageManager was null, getting instantiated again");
			messageManagerInstance = new MessageManager();
			try {
				MessageManager.sigVerify = Signature.getInstance("SHA256withECDSA");
				MessageManager.appKeys = resolvePubKeys(JugaadMeshController.keys, context);
				resolvePeerID(context);
			} catch (NoSuchAlgorithmException e) {
				mLog(Log.DEBUG, TAG, "Exception: no such algorithm:" + e.getLocalizedMessage());
			}
		}
		return messageManagerInstance;
	}

	/**
	 * Resolution order is the value already in memory, then the "peerID" preference, then a new
	 * random ID that is saved to preferences.
	 */
	private static void resolvePeerID(Context context) {
		mLog(1, TAG, "RESOLVING PEER ID");
		if (MessageManager.messageManagerPeerID != null) {
			mLog(1, TAG, "RESOLVING PEER ID, exists:" + MessageManager.messageManagerPeerID);
			return;
		}

		SharedPreferences preferences = context.getSharedPreferences("wifimeshservice", Context.MODE_PRIVATE);
		if (MessageManager.messageManagerPeerID != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("peerID", messageManagerPeerID);
			editor.apply();
			return;
		}

		MessageManager.messageManagerPeerID = preferences.getString("peerID", "");

		if (MessageManager.messageManagerPeerID.length() != 0) {
			mLog(1, TAG, "RESOLVING PEER ID GOT FROM SETTINGS:" + MessageManager.messageManagerPeerID);
			return;
		}
		// If we get here, nothing exists, so generate a new one and persist it
		mLog(3, TAG, "RESOLVING PEER ID: IT IS NULL AND NOT IN SETTINGS, generating one");

		// The first 12 characters of a UUID string include the hyphen at index 8, so the ID is 11
		// hex digits and one hyphen.
		MessageManager.messageManagerPeerID = UUID.randomUUID().toString().substring(0,12);
		mLog(3, TAG, "***********RESOLVING PEER ID generated:" + MessageManager.messageManagerPeerID);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("peerID", messageManagerPeerID);
		editor.apply();
	}

	private MessageManager() {
	}

	/**
	 * Call this when a new message is added to the active alerts
	 */
	public void setLastMessageTimeStamp() {
		// Records when the message was accepted here, not when it was generated.
		this.lastMessageTimeStamp = generateUTCTime();
	}

	/**
	 * @return the last message timestamp (in UTC time)
	 */
	public long getLastMessageTimeStamp() {
		return lastMessageTimeStamp;
	}


	/**
	 * Calendar milliseconds count from the epoch whatever the time zone, so this equals the
	 * current system time in milliseconds.
	 */
	public static long generateUTCTime() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
	}

	/**
	 * Forwards to the controller's logger. Without one it writes to the Android error log under
	 * this class's tag, ignoring the given level and tag.
	 */
	public static void mLog(int logLevel, String TAG, String message) {
		if (JugaadMeshController.logger == null) {
			Log.e(MessageManager.TAG, "******logger is null, skipping message:" + message);
			return;
		}
		JugaadMeshController.logger.log(logLevel, TAG, message);
	}
}
