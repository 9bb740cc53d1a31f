package com.weather.alps.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.mesh.AlertUtils;
import com.weather.alps.mesh.AllAlertDuplicateChecker;
import com.weather.alps.mesh.DuplicateChecker;
import com.weather.alps.mesh.MeshControlJobIntentService;
import com.weather.alps.mesh.MeshSigningUtils;
import com.weather.alps.mesh.MeshUtils;
import com.weather.alps.push.alertmessages.AlertMessage;
import com.weather.alps.push.notificationdata.AlertNotificationDetails;
import com.weather.alps.push.notifications.AlertNotificationCreator;
import com.weather.alps.util.JsonUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * Receives significant weather alerts as the push delivers them and as the mesh relays them
 * (action com.google.android.c2dm.intent.RECEIVE; extras "sig", "content" and, from the mesh,
 * "sourceMesh"), and posts each correctly signed alert not seen before as a notification. A pushed
 * alert is also handed to the mesh, which stores and advertises it to nearby devices; one from the
 * mesh is relayed by the mesh already.
 */
public class SignificantWeatherAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "SigWxAlertReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String signature = intent.getStringExtra("sig");
        final String content = intent.getStringExtra("content");
        final boolean fromMesh = intent.hasExtra("sourceMesh");
        if (signature == null || content == null || !MeshSigningUtils.validate(signature, content)) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_ALERTS, "onReceive: alert not signed by the alert server, dropped: content=%s", content);
            return;
        }

        final JsonObject alert = new JsonParser().parse(content).getAsJsonObject();
        final DuplicateChecker duplicateChecker = AllAlertDuplicateChecker.get(context);
        final String key = duplicateChecker.getKeyForDuplicateCheck(JsonUtils.getString(alert, "g8identifier"));
        if (duplicateChecker.getOriginalTime(key) != -1) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_ALERTS, "onReceive: duplicate alert dropped: key=%s", key);
            return;
        }
        duplicateChecker.addKey(key);

        AlertUtils.updateLocalizedText(context, alert, LocationManager.getInstance());
        final AlertMessage alertMessage = AlertMessage.fromJson(context, alert);
        if (alertMessage == null) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_ALERTS, "onReceive: unknown alert product, dropped: content=%s", content);
            return;
        }
        AlertNotificationCreator.postNotification(context, AlertNotificationDetails.SIGNIFICANT_WEATHER, fromMesh, alertMessage);
        if (!fromMesh) {
            MeshControlJobIntentService.enqueueWork(context,
                    MeshControlJobIntentService.getStartupIntentWithBundle(context, MeshUtils.createBundle(alert, content, signature)));
        }
    }
}
