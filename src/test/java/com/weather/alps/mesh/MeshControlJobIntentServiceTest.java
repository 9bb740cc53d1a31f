/*
 * Tests the app's mesh control service with the mesh library's test helpers. The startup intent
 * should start the Wi-Fi DNS-SD service with the app's key and an ongoing notification, but only
 * when config mode and battery allow it. Alerts from peers are forwarded as push broadcasts.
 * Alerts sent by the app are stored and advertised, while empty or oversize ones are refused.
 * Pushed alerts enter the mesh, but ones that came from the mesh are not handed back. The
 * configured power sets the DNS intervals. Every test starts from MeshAppTesting.setUp. Enqueued
 * work is captured by the WorkKeepingJobScheduler shadow and run with runMeshWork, and
 * MeshAppTesting.run advances the Wi-Fi service and main loopers.
 */
package com.weather.alps.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.api.MeshTesting;
import com.ibm.research.jugaadmesh.api.ShadowDnsSdWifiP2pManager;
import com.ibm.research.jugaadmesh.service.MessageManager;
import com.ibm.research.jugaadmesh.service.dns.WifiMeshService;
import com.weather.alps.app.WorkKeepingJobScheduler;
import com.weather.alps.R;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.config.MeshMode;
import com.weather.alps.config.MeshPower;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.push.AlertNotificationsTest;
import com.weather.util.TestTwcApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's mesh service: startup, alerts in and out, power. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class,
        shadows = {ShadowDnsSdWifiP2pManager.class, WorkKeepingJobScheduler.class})
public class MeshControlJobIntentServiceTest {

    // Alert with id a-1. It serves as content that is sent and pushed, and as the base for
    // details(), and it is signed with MeshTesting's test key.
    private static final String CONTENT = "{\"g8identifier\":\"a-1\",\"g8phenomena\":\"TO\",\"localizedText\":\"Tornado warning\"}";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the mesh, the captured work and the enqueuers before each test, with the battery
        // at 80 % and the bundled config, so no state from an earlier test carries over.
        MeshAppTesting.setUp(app);
    }

    @Test
    public void appStartRunsTheDnsSdServiceWithTheAppsKeyAndNotification() throws Exception {
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntent(app));
        // enqueueWork leaves a pending job on the platform JobScheduler under this job id, and its
        // service is the mesh control class.
        assertEquals(MeshControlJobIntentService.class.getName(),
                shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(2773800).getService().getClassName());
        // Null means no work item threw.
        assertNull(MeshAppTesting.runMeshWork());

        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WifiMeshService.class.getName(), started.getComponent().getClassName());
        // The data string carries the start command that the Wi-Fi service acts on.
        assertEquals("com.ibm.research.jugaadmesh.wifi.WIFI_MESH_SERVICE_START_COMMAND", started.getDataString());
        // Robolectric only records started services, so the recorded intent is passed to a built
        // service; startCommand gets flags 0 and start id 1.
        final WifiMeshService service = Robolectric.buildService(WifiMeshService.class, started).create().startCommand(0, 1).get();
        MeshAppTesting.run(0);
        // The app key "TWCLiteG8" is registered. The same name prefixes the stored alert keys in
        // later tests.
        assertTrue(MessageManager.appKeys.containsKey("TWCLiteG8"));
        // Reads the library's private static flag by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(JugaadMeshController.class, "isDNSRunning"));
        final Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotificationId.MESH_ONGOING.getNotificationId(), shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.group_mesh_summary_text), shadowOf(ongoing).getContentTitle());
    }

    @Test
    public void meshStartsOnlyWhenConfigSettingAndBatteryAllow() throws Exception {
        // With mode OFF, startup starts nothing, even though setUp left the battery at 80 %.
        ConfigPrefs.getInstance().edit().putInt(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.OFF.getValue()).apply();
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntent(app));
        MeshAppTesting.runMeshWork();
        assertNull(shadowOf(app).getNextStartedService());

        ConfigPrefs.getInstance().edit().putInt(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.WIFI_ONLY.getValue()).apply();
        // 19 of a scale of 100 is 19 %, and without a charger that is too low to start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 19).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntent(app));
        MeshAppTesting.runMeshWork();
        assertNull(shadowOf(app).getNextStartedService());

        // low, but charging
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 19)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntent(app));
        MeshAppTesting.runMeshWork();
        assertEquals(WifiMeshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void receivedAlertIsBroadcastToThePushReceivers() throws Exception {
        MeshAppTesting.startMesh(app);
        // signed with the test key in place of the server's
        MessageManager.appKeys.put(MeshTesting.APP_ID, MeshTesting.publicKey());
        final String sig = MeshTesting.sign(CONTENT);
        final Map<String, MeshMessage> arrived = new HashMap<>();
        final MeshMessage alert = MeshTesting.peerMessage("p-1", CONTENT, sig, MeshMessage.generateUTCTime(), 600000);
        arrived.put(alert.genKey(), alert);
        // Hands the peer's alert to the store as if it arrived over DNS, then idles the main
        // looper so that anything posted there runs before the broadcasts are read.
        MessageManager.getInstance(app).updateActiveAlerts(arrived, JugaadMesh.ArrivedVia.VIA_DNS);
        shadowOf(Looper.getMainLooper()).idle();

        final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The forwarded alert is the last broadcast sent.
        final Intent forwarded = broadcasts.get(broadcasts.size() - 1);
        // The push receive action and the app's own package route the alert to the app's push
        // receivers like a server push. The sourceMesh extra marks it as coming from the mesh,
        // which the last pushed-alert test relies on.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(app.getPackageName(), forwarded.getPackage());
        assertEquals(sig, forwarded.getStringExtra("sig"));
        assertEquals(CONTENT, forwarded.getStringExtra("content"));
        assertEquals("mesh", forwarded.getStringExtra("sourceMesh"));
    }

    @Test
    public void sentAlertIsStoredAndAdvertisedAndEmptyOrOversizeOnesRefused() throws Exception {
        MeshAppTesting.startMesh(app);
        MessageManager.appKeys.put(MeshTesting.APP_ID, MeshTesting.publicKey());
        // empty content, then too large: refused, and the worker goes on
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntentWithBundle(app,
                MeshUtils.createBundle(details("a-3"), "", MeshTesting.sign(""))));
        // The start is 30 characters and the loop pads it to 1100; the closing quote and brace
        // make the content 1102 characters long.
        final StringBuilder large = new StringBuilder("{\"g8identifier\":\"a-2\",\"text\":\"");
        while (large.length() < 1100) {
            large.append('x');
        }
        final String largeContent = large.append("\"}").toString();
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntentWithBundle(app,
                MeshUtils.createBundle(details("a-2"), largeContent, MeshTesting.sign(largeContent))));
        // Only a-1 is valid. It is enqueued last, so its storing shows that the worker went on
        // after the two refusals.
        MeshControlJobIntentService.enqueueWork(app, MeshControlJobIntentService.getStartupIntentWithBundle(app,
                MeshUtils.createBundle(details("a-1"), CONTENT, MeshTesting.sign(CONTENT))));
        // Null: the refused items did not throw.
        assertNull(MeshAppTesting.runMeshWork());
        // the next cycle, at 40 s, builds the TXT record from the store
        MeshAppTesting.run(42);

        final MessageManager store = MessageManager.getInstance(app);
        // Only a-1 is stored, keyed as the app key, "#" and the alert id.
        assertEquals(Collections.singleton("TWCLiteG8#a-1"), store.getActiveAlertsMap().keySet());
        // store.map holds the advertised record, and messagesIn reads the messages back out of it.
        final MeshMessage advertised = MeshTesting.messagesIn(store.map).get(0);
        assertEquals("a-1", advertised.getMessageID());
        assertEquals(CONTENT, advertised.getMessageString());
    }

    @Test
    @Config(shadows = AlertNotificationsTest.ShadowMeshSigningUtils.class, instrumentedPackages = "com.weather.alps.mesh")
    public void pushedAlertIsStoredAndAdvertisedAndOneFromTheMeshIsNotHandedBack() throws Exception {
        MeshAppTesting.startMesh(app);
        // The event runs from 1700000000 to 1700021600, a span of 21600 s or six hours.
        final String content = "{\"g8identifier\":\"push-1\",\"g8phenomena\":\"heavyRain\",\"g8lat\":33.76,\"g8lon\":-84.4,"
                + "\"g8eventStartGmt\":1700000000,\"g8eventEndGmt\":1700021600,\"localizedText\":\"Rain.\"}";
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("sig", MeshTesting.sign(content)).putExtra("content", content);
        // Sent as an ordered push broadcast. Idling the main looper lets the receivers run and
        // enqueue mesh work, which runMeshWork then runs.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MeshAppTesting.runMeshWork());
        // 42 s covers the 40 s cycle that builds the advertised record.
        MeshAppTesting.run(42);

        final MessageManager store = MessageManager.getInstance(app);
        assertEquals(Collections.singleton("TWCLiteG8#push-1"), store.getActiveAlertsMap().keySet());
        assertEquals("push-1", MeshTesting.messagesIn(store.map).get(0).getMessageID());

        // A new id keeps the relayed alert from being a duplicate of push-1, so only the
        // sourceMesh extra can explain why no work follows.
        final String relayed = content.replace("push-1", "push-2");
        app.sendOrderedBroadcast(new Intent(push).putExtra("sig", MeshTesting.sign(relayed)).putExtra("content", relayed)
                .putExtra("sourceMesh", "mesh"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // runMeshWork drained the earlier work, so an empty list means the relayed push enqueued
        // nothing.
        assertTrue(WorkKeepingJobScheduler.WORK.isEmpty());
    }

    @Test
    public void configuredPowerSetsTheDnsIntervals() throws Exception {
        // Set before startup, so the listener finds low power as soon as the mesh is up.
        ConfigPrefs.getInstance().edit().putInt(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.LOW_POWER.getValue()).apply();
        // once started, the listener asks for the configured power
        final WifiMeshService service = MeshAppTesting.startMesh(app);
        // Runs the work enqueued once the mesh had started, then lets both loopers settle.
        assertNull(MeshAppTesting.runMeshWork());
        MeshAppTesting.run(0);

        assertEquals(MeshPower.LOW_POWER, MeshUtils.getPower());
        // The interval fields are read from the service instance by reflection: 30 and 290 are the
        // values expected for low power.
        assertEquals(30, (int) ReflectionHelpers.<Integer>getField(service, "SHORTEST_INTERVAL"));
        assertEquals(290, (int) ReflectionHelpers.<Integer>getField(service, "LONGEST_INTERVAL"));
    }

    // Copies CONTENT with the given id, an event from 1500000000 to 1500003600 (one hour) and
    // coordinates 33.75, -84.39.
    private static JsonObject details(final String id) {
        final JsonObject details = JsonParser.parseString(CONTENT).getAsJsonObject();
        details.addProperty("g8identifier", id);
        details.addProperty("g8eventStartGmt", 1500000000L);
        details.addProperty("g8eventEndGmt", 1500003600L);
        details.addProperty("g8lat", 33.75f);
        details.addProperty("g8lon", -84.39f);
        return details;
    }
}
