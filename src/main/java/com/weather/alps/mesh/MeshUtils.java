/*
 * Helpers that gate, start, tune and stop a JugaadMesh peer network, and convert alert data
 * between JSON, Bundle and ApplicationMessage forms. setup builds the mesh with an
 * app-ID-to-public-key map and an ongoing notification, then starts it with the static
 * radioChoice. shutdown later stops it with that same value, so setup must run first. setPower
 * caches the last applied level in the static meshPower and changes DNS intervals only when the
 * level differs. createBundle, hasAllRequiredFields and getApplicationMessage share one set of
 * Bundle keys, so a key renamed in one must change in all three.
 */
package com.weather.alps.mesh;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.ibm.research.jugaadmesh.api.ApplicationMessage;
import com.ibm.research.jugaadmesh.api.JugaadLogger;
import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.JugaadMessageListener;
import com.weather.alps.R;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.MeshMode;
import com.weather.alps.config.MeshPower;
import com.weather.alps.front.FrontPageActivity;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.notifications.NotificationUtils;
import com.weather.alps.util.JsonUtils;
import com.weather.util.device.BatteryUtils;
import com.weather.util.device.DeviceUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MeshUtils {

	private static final String TAG = "MeshUtils";
	static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
	/**
	 * Read by startMesh in setup and by stopMesh in shutdown, and set by updateRadioChoice during
	 * setup, so shutdown stops with the same value setup started with.
	 */
	private static int radioChoice = JugaadMesh.RadioChoice.DNS_ONLY;
	/**
	 * Battery threshold used by canStartMesh; a reading below it, or no reading at all, means the
	 * device must be on external power.
	 */
	private static final float FIVE_PCT = 0.2f;
	/**
	 * Last level applied by setPower or reset by setup; setPower compares against it to skip
	 * repeated interval changes, and getPower exposes it.
	 */
	private static MeshPower meshPower = MeshPower.HIGH_POWER; //Use this for the status.

	static boolean canStartMesh(final Context context) {
		if (!isMeshEnabled(context)) {
			LogUtils.i(TAG, LoggingMetaTags.TWC_MESH, "canStartMesh isMeshEnabled false");
			return false;
		}

		final Float batteryLevel = BatteryUtils.getBatteryLevel();

		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "canStartMesh battery=%s", batteryLevel);

		// Example: a level of 0.5 returns true here, while 0.15 or a null reading falls through to
		// the external-power check. A NaN level also returns true, because NaN < FIVE_PCT is
		// false.
		if ((batteryLevel != null) && !(batteryLevel < FIVE_PCT)) {
			return true;
		}
		// Unknown or low battery level: only start when on external power
		final boolean isPowered = BatteryUtils.isOnExternalPower(context);
		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "canStartMesh isOnExternalPower=%s", isPowered);
		return isPowered;
	}

	@SuppressLint("ObsoleteSdkInt")
	static Notification buildMeshNotification(final Context context, final NotificationId notificationId) {

		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "buildMeshNotification");

		final Bundle bundle = new Bundle();
		// Extra handed to FrontPageActivity so that a launch from the ongoing mesh notification
		// can be told apart from other launches.
		bundle.putBoolean("com.weather.alps.mesh.FROM_ONGOING_MESH", true);

		final PendingIntent pendingIntent = NotificationUtils.getPendingIntent(context, FrontPageActivity.class, bundle, notificationId.getNotificationId());

		// Tapping the notification opens FrontPageActivity and dismissing it fires
		// MeshControlJobIntentService's dismissal intent; both are keyed by the same notification
		// id.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationId.getChannelInfo().channelId)
				.setSmallIcon(R.drawable.ic_status_bar_icon_24dp)
				.setContentIntent(pendingIntent)
				.setDeleteIntent(MeshControlJobIntentService.getOnDismissedIntent(context, notificationId.getNotificationId()))
				.setGroup(notificationId.getGroup())
				.setPriority(NotificationCompat.PRIORITY_LOW);

		// On O and later only a title is set; older versions show the app name as the title and
		// the summary as body text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setContentTitle(context.getString(R.string.group_mesh_summary_text));
		} else {
			builder.setContentTitle(context.getString(R.string.alps_app_name))
					.setContentText(context.getString(R.string.group_mesh_summary_text));
		}

		return builder.build();
	}

	static JugaadMesh setup(final Context context, final JugaadMessageListener jugaadMessageListener, final JugaadLogger jugaadLogger) {

		final String peerId = DeviceUtils.getMeshPeerId();
		final String publicKeyAsHex = MeshSigningUtils.getPublicKeyAsHex();

		final HashMap<String, String> appIDAndKeyMap = new HashMap<>();
		// getApplicationMessage stamps this same app ID on outgoing messages; here it is paired
		// with this device's public key in hex.
		appIDAndKeyMap.put("TWCLiteG8", publicKeyAsHex);

		final NotificationId notificationId = NotificationId.MESH_ONGOING;
		final JugaadMesh jugaadMesh = JugaadMeshController.getInstance(context.getApplicationContext(),
				jugaadMessageListener,
				jugaadLogger,
				appIDAndKeyMap,
				buildMeshNotification(context, notificationId),
		        notificationId.getNotificationId());

		// Must run before startMesh, which reads radioChoice; shutdown later passes the same value
		// to stopMesh.
		updateRadioChoice();
		jugaadMesh.startMesh(radioChoice);
		// Resets the cached level, so a following setPower(HIGH_POWER) returns early without
		// calling setDNSIntervals.
		meshPower = MeshPower.HIGH_POWER;

		// The format %20.20s limits the logged key to its first 20 characters.
		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "setup peerId=%s, publicKey[20]=%20.20s", peerId, publicKeyAsHex);

		return jugaadMesh;
	}

	static void shutdown(final JugaadMesh jugaadMesh) {
		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "shutdown");
		jugaadMesh.stopMesh(radioChoice);
	}

	static void setPower(final JugaadMesh jugaadMesh, final MeshPower updatePower) {
		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "setPower, MP:updatePower=%s, currentPower=%s", updatePower, meshPower);
		// A null mesh returns before the cache is touched, so meshPower keeps its old value.
		if (jugaadMesh == null) {
			return;
		}

		if (meshPower == updatePower) {
			return;
		}
		// Any level other than LOW_POWER or MEDIUM_POWER gets the high-power intervals.
		switch (updatePower) {
			case LOW_POWER:
				setLowPower(jugaadMesh);
				break;
			case MEDIUM_POWER:
				setMediumPower(jugaadMesh);
				break;
			case HIGH_POWER:
			default:
				setHighPower(jugaadMesh);
				break;
		}
		// Recorded only after the intervals are applied, so a repeat call with the same level
		// returns at the equality check above.
		meshPower = updatePower;
	}

	public static MeshPower getPower() {
		return meshPower;
	}

	private static void setHighPower(JugaadMesh jugaadMesh) {
		// Only the first two arguments differ between levels: 10/120 here, 20/215 for medium and
		// 30/290 for low. The last two stay at 30 and 120.
		jugaadMesh.setDNSIntervals(10, 120, 30, 120);
	}

	private static void setMediumPower(JugaadMesh jugaadMesh) {
		jugaadMesh.setDNSIntervals(20, 215, 30, 120);
	}

	private static void setLowPower(JugaadMesh jugaadMesh) {
		jugaadMesh.setDNSIntervals(30, 290, 30, 120);

	}

	/**
	 * Flattens alert details into the Bundle keys that getApplicationMessage and
	 * hasAllRequiredFields read back; content and sig are stored unchanged beside them.
	 */
	public static Bundle createBundle(final JsonObject details, final String content, final String sig) {
		final Bundle bundle = new Bundle();
		bundle.putString("language", JsonUtils.getString(details,"language"));
		bundle.putString("g8countryCd", JsonUtils.getString(details,"g8countryCd"));
		bundle.putLong("g8expire", JsonUtils.getLong(details,"g8expire"));
		bundle.putLong("g8eventStartGmt", JsonUtils.getLong(details, "g8eventStartGmt"));
		bundle.putLong("g8eventEndGmt", JsonUtils.getLong(details, "g8eventEndGmt"));
		bundle.putString("g8geohashBinary", JsonUtils.getString(details, "g8geohashBinary"));
		bundle.putString("g8iana", JsonUtils.getString(details, "g8iana"));
		bundle.putString("g8identifier", JsonUtils.getString(details, "g8identifier"));
		bundle.putFloat("g8lat", JsonUtils.getFloat(details, "g8lat"));
		bundle.putFloat("g8lon", JsonUtils.getFloat(details, "g8lon"));
		bundle.putString("g8phenomena", JsonUtils.getString(details, "g8phenomena"));
		bundle.putString("g8severity", JsonUtils.getString(details, "g8severity"));
		bundle.putInt("g8severityCd", JsonUtils.getInt(details, "g8severityCd"));
		bundle.putString("g8significance", JsonUtils.getString(details, "g8significance"));
		bundle.putString("localizedText", JsonUtils.getString(details, "localizedText"));
		bundle.putString("ll", JsonUtils.getString(details, "ll"));

		bundle.putString("content", content);
		bundle.putString("sig", sig);
		return bundle;
	}


	/**
	 * Rebuilds the alert from a Bundle made by createBundle. Absent string keys come back null and
	 * absent numbers come back 0; hasAllRequiredFields can be used first to reject such bundles.
	 */
	@NonNull
	static ApplicationMessage getApplicationMessage(final Bundle bundle) {

		final String identifier = bundle.getString("g8identifier");
		final String phenomena = bundle.getString("g8phenomena");
		final String localizedText = bundle.getString("localizedText");
		final long expire = bundle.getLong("g8expire");
		final long eventStart = bundle.getLong("g8eventStartGmt");
		final long eventEnd = bundle.getLong("g8eventEndGmt");
		final String countryCd = bundle.getString("g8countryCd");
		final String geoHashBinary = bundle.getString("g8geohashBinary");
		final String iana = bundle.getString("g8iana");
		final float lat = bundle.getFloat("g8lat");
		final float lon = bundle.getFloat("g8lon");
		final String significance = bundle.getString("g8significance");
		final String language = bundle.getString("language");
		final String severity = bundle.getString("g8severity");
		final int severityCd = bundle.getInt("g8severityCd");
		final String ll = bundle.getString("ll");
		final String content = bundle.getString("content");
		final String sig = bundle.getString("sig");

		final ApplicationMessage applicationMessage = new G8ApplicationMessage(language, countryCd, expire, eventStart, eventEnd, geoHashBinary, iana, identifier, lat, lon, phenomena, severity, severityCd, significance, localizedText, ll, content, sig);
		// The alert identifier doubles as the mesh message ID, and the app ID matches the key
		// registered in setup's map.
		applicationMessage.setMessageID(identifier);
		applicationMessage.setAppID("TWCLiteG8");
		applicationMessage.setOrigin("TWCCloud");
		applicationMessage.setTtl(1800000L);

		return applicationMessage;
	}

	public static boolean isMeshEnabled(final Context context) {
		// Both the remote config mode and the user's own mesh setting must allow the mesh; either
		// one being false disables it.
		final boolean isEnabled = isMeshConfigEnabled() && isMeshUiEnabled(context);
		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "isMeshEnabled isEnabled=%s", isEnabled);
		return isEnabled;
	}

	public static boolean isMeshConfigEnabled() {
		final MeshMode meshMode = ConfigManagerManager.getInstance().getMeshMode();
		// Any mode other than OFF or UNDEFINED counts as enabled.
		final boolean configEnabled = meshMode != MeshMode.OFF && meshMode != MeshMode.UNDEFINED;

		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "isMeshConfigEnabled isConfigEnabled=%s, meshMode=%s", configEnabled, meshMode);
		return configEnabled;
	}

	static MeshPower getMeshPowerFromConfig() {
		final MeshPower power = ConfigManagerManager.getInstance().getMeshPower();
		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "getMeshPowerFromConfig locale=%s, power=%s", Locale.getDefault(), power);
		return power;
	}

	private static boolean isMeshUiEnabled(final Context context) {
		final boolean isUiEnabled = new MeshSettings(context).isEnabled();
		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "isMeshUiEnabled isUiEnabled=%s", isUiEnabled);
		return isUiEnabled;
	}

	static boolean hasAllRequiredFields(final Bundle bundle) {

		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "hasAllRequiredFields");

		// Missing keys take defaults that fail each test: empty strings, 0 for the times and 999
		// for the coordinates. Example: a bundle without g8lat reads 999f, Math.round gives 999
		// and the check fails, while a latitude of 47.3 rounds to 47 and passes.
		if (!bundle.getString("g8identifier", "").isEmpty() &&
				!bundle.getString("g8phenomena", "").isEmpty() &&
				!bundle.getString("localizedText", "").isEmpty() &&
				bundle.getLong("g8eventStartGmt", 0) >= 1 &&
				bundle.getLong("g8eventEndGmt", 0) >= 1 &&
				(Math.round(bundle.getFloat("g8lat", 999))) != 999 &&
				(Math.round(bundle.getFloat("g8lon", 999))) != 999
				) {
			return true;
		}

		LogUtils.d(TAG, LoggingMetaTags.TWC_MESH, "hasAllRequiredFields false");
		return false;
	}

	private static boolean hasBluetooth() {
		// A null default adapter means the device has no Bluetooth hardware.
		return (BluetoothAdapter.getDefaultAdapter() != null);
	}

	private static void updateRadioChoice() {
		if (hasBluetooth()) {
			radioChoice = JugaadMesh.RadioChoice.BT_AND_DNS;
		} else {
			radioChoice = JugaadMesh.RadioChoice.DNS_ONLY;
		}
		radioChoice = JugaadMesh.RadioChoice.DNS_ONLY;
	}

	static boolean shouldShowMeshNotification(final long nowTimestamp, final long notificationTimeoutInMs) {
		// On O and later this returns false without reading the stored timestamp.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return false;
		}

		final long lastShownTimestamp = TwcPrefs.getInstance().getLong(TwcPrefs.Keys.MESH_NOTIFICATION_LAST_SHOWN_TIMESTAMP, 0);
		// Example: last shown at 1000 with a 500 ms timeout, it shows again at 1501 but not at
		// 1500. With nothing stored, the default 0 lets any time past the timeout qualify.
		return nowTimestamp > lastShownTimestamp + notificationTimeoutInMs;
	}
}
