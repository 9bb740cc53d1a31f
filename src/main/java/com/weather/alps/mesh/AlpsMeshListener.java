/*
 * Receives callbacks from the mesh library for incoming messages and status codes. An incoming
 * message's bytes are decoded as UTF-8 JSON into a G8ApplicationMessage, and its signature bytes
 * are attached. If both signature and content exist, the pair is rebroadcast as an ordered
 * broadcast limited to this app's package and tagged as coming from the mesh. In test mode, a
 * toast with the alert details and mesh delivery counters is shown first. Status callbacks log the
 * code, queue a mesh power change when the configured and current power differ, or ask the user to
 * make Bluetooth discoverable.
 */
package com.weather.alps.mesh;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ibm.research.jugaadmesh.api.BluetoothConnectionStatus;
import com.ibm.research.jugaadmesh.api.JugaadMessageListener;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.weather.alps.config.MeshPower;
import com.weather.alps.testmode.TestModeUtils;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

final class AlpsMeshListener implements JugaadMessageListener {
    /**
     * Plain factory; the log records the new instance's identity.
     */
    static AlpsMeshListener createListener() {
        AlpsMeshListener listener = new AlpsMeshListener();
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "createListener listener=%s", listener);
        return listener;
    }

    @Override
    public void onMessageReceived(MeshMessage meshMessage) {
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onMessageReceived");

        G8ApplicationMessage g8AppMessage;
        try {
            G8ApplicationMessage blankMessage = new G8ApplicationMessage();
            // initFromString parses the content and returns the same object, hence the cast. The
            // signature does not come from the JSON; it is copied separately from the mesh
            // message.
            g8AppMessage = (G8ApplicationMessage) blankMessage.initFromString(new String(meshMessage.getMessageBytes(), "UTF-8"));
            g8AppMessage.setSignatureBytes(meshMessage.getSignatureBytes());
        } catch (UnsupportedEncodingException e) {
            LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onMessageReceived new String: ex=%s", e);
            return;
        } catch (IllegalStateException e) {
            LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onMessageReceived initFromString: ex=%s", e);
            return;
        }

        Context context = AbstractTwcApplication.getAppContext();

        // The toast runs before the null check, so in test mode even messages that are not
        // forwarded are shown.
        doToast(context, g8AppMessage, meshMessage);

        String signature = g8AppMessage.getSignature();
        String content = g8AppMessage.getContent();
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onMessageReceived signature=%20.20s, content=%20.20s", signature, content);

        // Only messages with both a signature and content are passed on; the rest are logged and
        // dropped.
        if (signature != null && content != null) {
            forwardSignificantWeatherAlert(context, signature, content);
        } else {
            LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onMessageReceived null sig or content: s=%s, c=%s",
                    signature, content);
        }
    }

    /**
     * Returns at once outside test mode. Remaining time is divided by 1000 and truncated for
     * display; for example, 125400 becomes 125.
     */
    private void doToast(final Context context, G8ApplicationMessage g8AppMessage, MeshMessage meshMessage) {
        if (!TestModeUtils.isTestMode()) {
            return;
        }

        String phenom = g8AppMessage.getG8phenomena();
        String id = g8AppMessage.getG8identifier();
        String localizedText = g8AppMessage.getLocalizedText();
        String latLng = g8AppMessage.getLatLonForToast();
        String messageLanguage = g8AppMessage.getLanguage();
        int hopCount = meshMessage.getHopCount();
        int advertisedCount = meshMessage.getNumberOfTimesAdvertised();
        long remainingTime = meshMessage.getRemainingTime();

        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "doToast id=%s, phenomena=%s, %s, t=%s", id,
                phenom, latLng, localizedText);
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "doToast id=%s, hopCount=%s, advertisedCount=%s, remainingTime=%s",
                id, hopCount, advertisedCount, (int) (remainingTime / 1000));
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "doToast id=%s, language=%s, isLanguageSame=%s", id,
                messageLanguage, isLanguageSame(messageLanguage));

        final String msgText = phenom + " @" + latLng + ", l=" + messageLanguage + ", hc=" + hopCount + ", ac=" + advertisedCount + ", rt="
                + (int) (remainingTime
                / 1000) + ": " + localizedText;
        Toast.makeText(context, msgText, Toast.LENGTH_LONG).show();
    }

    /**
     * Compares the first two characters of the message language and the device language, ignoring
     * case, so "en-US" and "EN" match. The distinct placeholders "_MESSAGE" and "_DEVICE" make any
     * too-short or missing value fail, rather than letting two short values match each other.
     */
    private static boolean isLanguageSame(String messageLanguage) {
        String prefix = messageLanguage.length() >= 2 ? messageLanguage.substring(0, 2) : "_MESSAGE";
        String devicePrefix;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language == null) {
            devicePrefix = "_DEVICE";
        } else if (language.length() < 2) {
            devicePrefix = "_DEVICE";
        } else {
            devicePrefix = language.substring(0, 2);
        }
        return devicePrefix.equalsIgnoreCase(prefix);
    }

    /**
     * Reuses the cloud-messaging receive action so that the app's receivers for that action handle
     * mesh alerts. setPackage keeps the broadcast inside this app. The "sourceMesh" extra lets
     * receivers tell a mesh delivery apart from other deliveries of the same action.
     */
    private void forwardSignificantWeatherAlert(final Context context, final String signature, final String content) {
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "forwardSignificantWeatherAlert");
        Intent intent = new Intent();
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("sig", signature);
        intent.putExtra("content", content);
        intent.putExtra("sourceMesh", "mesh");
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Queues a power change through MeshControlJobIntentService only when the configured power
     * differs from the current power; when they already match, nothing happens.
     */
    private void handleCheckPower() {
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "handleCheckPower");
        MeshPower preferredPower = MeshUtils.getMeshPowerFromConfig();
        MeshPower currentPower = MeshUtils.getPower();
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "handleCheckPower MP:preferredPower=%s, MP:currentPower=%s", preferredPower,
                currentPower);
        if (preferredPower != currentPower) {
            Context mContext = AbstractTwcApplication.getAppContext();
            MeshControlJobIntentService.enqueueWork(mContext, MeshControlJobIntentService.getChangePowerIntent(mContext, preferredPower));
        }
    }

    private void handleBluetoothNotDiscoverable() {
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "handleBluetoothNotDiscoverable BT_NOT_DISCOVERABLE prompt user");
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        // The platform treats a duration of 0 as discoverable with no timeout.
        intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 0);
        // Without this flag, starting an activity from a non-activity context fails.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed because the activity is started from the application context
        Context context = AbstractTwcApplication.getAppContext();
        context.startActivity(intent);
    }

    @Override
    public void onStatusReceived(int status) {
        LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived status=%s", status);
        // Status 20000 triggers the power check and 20026 triggers the discoverability prompt. The
        // other listed codes are only logged as warnings, and unlisted codes are logged at debug
        // level.
        switch (status) {
            case 20000:
                handleCheckPower();
                break;
            case 20053:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, bluetooth mesh inactive, adapter is OFF", status);
                break;
            case 20052:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, bluetooth mesh active again, adapter is ON", status);
                break;
            case 20026:
                handleBluetoothNotDiscoverable();
                break;
            case 20024:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, WiFi mesh inactive, adapter is OFF", status);
                break;
            case 20025:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, WiFi mesh active again, adapter is ON", status);
                break;
            case 20030:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, WiFi mesh shutting down due to low battery", status);
                break;
            case 20031:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, Bluetooth classic mesh shutting down due to low battery", status);
                break;
            case 20032:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, Nearby mesh shutting down due to low battery", status);
                break;
            case 20046:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived:%s, Wifi is not running, ignoring setDNSIntervals() call", status);
                break;
            default:
                LogUtils.d(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived unknown status=%s", status);
                break;
        }
    }

    @Override
    public void onStatusReceived(int status, String errorMessage) {
        // The error message is dropped, and the status is handled exactly as in the
        // single-argument form.
        onStatusReceived(status);
    }

    @Override
    public void onStatusReceived(int state, BluetoothConnectionStatus btConnection) {
        // since we are not using BluetoothConnectionStatus, we are not interested in this method
        LogUtils.i(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived with status=%s", state);
        // The listed states are accepted silently; any other state is logged as a warning.
        switch (state) {
            case 20037:
            case 20041:
            case 20042:
            case 20043:
            case 20044:
                break;
            default:
                LogUtils.w(AlpsMeshListener.class.getSimpleName(), LoggingMetaTags.TWC_MESH, "onStatusReceived unknown status=%s", state);
                break;
        }
    }
}
