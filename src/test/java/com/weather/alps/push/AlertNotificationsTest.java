/*
 * Drives the significant-weather alert path end to end under Robolectric. Each test either
 * broadcasts an alert payload the way the mesh relay delivers it, or calls the test-mode
 * generator, and then reads what was posted through the shadow notification manager. setUp resets
 * the shared singletons (follow-me location, favourites, stacked alerts), so Atlanta is the only
 * saved place and no earlier alert stacks onto a new one. Tests that need a valid signature swap
 * in a shadow that reports the mesh test key as the app's alert key, so that MeshTesting.sign
 * yields signatures the app accepts.
 */
package com.weather.alps.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.ibm.research.jugaadmesh.api.MeshTesting;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.mesh.MeshSigningUtils;
import com.weather.alps.notifications.NotificationId;
import com.weather.alps.push.notifications.AlertNotificationCreator;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.FollowMe;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TestTwcApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestTwcApplication.class)
public class AlertNotificationsTest {

    /**
     * The only favourite in every test; the alert payload's coordinates lie next to it, and
     * notification titles are expected to start with its display name.
     */
    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", null, "America/New_York");

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Shadow of the real manager, used to read posted notifications by id and to count them.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * The app's alert key is fixed in code and its private half is the alert server's: signed
     * alerts are checked here against the mesh tests' key instead.
     */
    @Implements(MeshSigningUtils.class)
    public static final class ShadowMeshSigningUtils {
        /**
         * Hex-encodes the encoded form of the mesh test public key, so signature checks in the app
         * run against the key that MeshTesting.sign uses.
         */
        @Implementation
        protected static String getPublicKeyAsHex() throws Exception {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MeshTesting.publicKey().getEncoded()) {
                // %02x keeps the leading zero, so each byte adds exactly two lowercase characters:
                // 0x0a becomes "0a", and the negative byte -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
    }

    /**
     * Heavy-rain alert JSON near Atlanta in which only the identifier varies; each test passes its
     * own.
     */
    private static String alert(final String id) {
        return "{\"g8identifier\":\"" + id + "\",\"g8phenomena\":\"heavyRain\",\"g8lat\":33.76,\"g8lon\":-84.4,"
                + "\"g8eventStartGmt\":1700000000,\"g8eventEndGmt\":1700021600,\"g8iana\":\"America/New_York\",\"localizedText\":\"Rain.\"}";
    }

    /** Sends the alert as AlpsMeshListener relays it from the mesh. */
    private void relayFromMesh(final String content, final String signature) {
        // The extras sig, content and sourceMesh are the fields the relay fills in; sourceMesh is
        // what sends the alert to the mesh notification id checked in the first test.
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("sig", signature).putExtra("content", content).putExtra("sourceMesh", "mesh");
        context.sendOrderedBroadcast(intent, null);
        // Delivery of the broadcast, and anything the receiver posts, runs on the main looper;
        // idling it makes the notification visible before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // The shadowed mesh package reads Robolectric's clock; the duplicate checker's cutoff, the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // no saved location of earlier tests
        ReflectionHelpers.setField(FollowMe.getInstance(), "location", null);
        // Removing every favourite and then adding Atlanta leaves it as the first and only saved
        // location, which the test-mode generator test relies on.
        for (final SavedLocation favorite : FixedLocations.getInstance().viewLocations()) {
            FixedLocations.getInstance().removeLocation(favorite);
        }
        FixedLocations.getInstance().addLocation(ATLANTA);
        // no alerts stacked by earlier tests
        AlertNotificationCreator.clearAlerts(NotificationId.SIGNIFICANT_WEATHER.getNotificationId());
        // Both ids are cleared because alerts from the mesh stack under a notification id separate
        // from the regular one.
        AlertNotificationCreator.clearAlerts(NotificationId.SIGNIFICANT_WEATHER.getMeshNotificationId());
    }

    @After
    public void tearDown() {
        // Atlanta is removed so that the favourite does not outlive the test.
        FixedLocations.getInstance().removeLocation(ATLANTA);
    }

    /**
     * Expects a correctly signed mesh alert to post under the mesh id: the title holds the saved
     * place and the event start, the text is the phenomenon's readable name, it carries a Share
     * action, and it sits in the mesh ongoing group on the significant-weather channel.
     */
    @Test
    @Config(shadows = ShadowMeshSigningUtils.class, instrumentedPackages = "com.weather.alps.mesh")
    public void signedMeshAlertPostsItsNotificationInTheMeshGroup() throws Exception {
        final String content = alert("mesh-1");
        relayFromMesh(content, MeshTesting.sign(content));

        final Notification notification = notifications.getNotification(NotificationId.SIGNIFICANT_WEATHER.getMeshNotificationId());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Atlanta, GA: from Nov 14"));
        assertEquals("Heavy rain", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Share", notification.actions[0].title.toString());
        assertEquals(NotificationId.MESH_ONGOING.getGroup(), notification.getGroup());
        assertEquals("significant-weather", notification.getChannelId());
    }

    @Test
    @Config(shadows = ShadowMeshSigningUtils.class, instrumentedPackages = "com.weather.alps.mesh")
    public void duplicateAlertPostsNothing() throws Exception {
        final String content = alert("mesh-2");
        relayFromMesh(content, MeshTesting.sign(content));
        // cancelAll clears the first notification, so the size check below counts only what the
        // identical second broadcast posts, which must be nothing.
        manager.cancelAll();

        relayFromMesh(content, MeshTesting.sign(content));

        assertEquals(0, notifications.size());
    }

    /**
     * Without the shadow the app's own alert key is in force, so even the mesh test signature
     * fails. An empty signature and a base64 string that does not sign this content fail as well,
     * and none of the three posts anything.
     */
    @Test
    public void alertNotSignedWithTheAppKeyPostsNothing() throws Exception {
        final String content = alert("mesh-3");
        relayFromMesh(content, MeshTesting.sign(content));
        relayFromMesh(content, "");
        relayFromMesh(content, "bm90IGEgc2lnbmF0dXJl");

        assertEquals(0, notifications.size());
    }

    @Test
    public void alertWhoseSignatureIsNotBase64PostsNothing() throws Exception {
        // A signature that cannot be base64-decoded must be dropped with nothing posted.
        relayFromMesh(alert("mesh-4"), "not base64!");

        assertEquals(0, notifications.size());
    }

    @Test
    public void testModeAlertsPostForTheFirstSavedLocationAndStack() {
        // The last argument chooses the notification id: false here posts under the regular
        // significant-weather id, and true in the dismissal test posts under the mesh id.
        final TestModeSettingsAlertGenerator generator = new TestModeSettingsAlertGenerator(context, LocationManager.getInstance(), false);
        assertTrue(generator.sendIceAlert());
        Notification notification = notifications.getNotification(NotificationId.SIGNIFICANT_WEATHER.getNotificationId());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Atlanta, GA: from "));
        assertEquals("Ice", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Share", notification.actions[0].title.toString());
        assertEquals(NotificationId.SIGNIFICANT_WEATHER.getGroup(), notification.getGroup());

        // A second alert on the same id stacks into a summary whose title is the count, here 2,
        // and whose text joins the newest alert's type and text with a colon.
        assertTrue(generator.sendGenericSignificantAlert(ProductType.DENSE_FOG, "Fog.", "0.01", "0.01"));
        notification = notifications.getNotification(NotificationId.SIGNIFICANT_WEATHER.getNotificationId());
        assertEquals("2 weather alerts", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dense fog: Fog.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        FixedLocations.getInstance().removeLocation(ATLANTA);
        // cancelAll clears the stacked summary, so the size check reflects only the call below,
        // which returns false because no saved location is left.
        manager.cancelAll();
        assertFalse(generator.sendHeavyRainAlert());
        assertEquals(0, notifications.size());
    }

    @Test
    public void dismissingTheNotificationStartsTheNextOneAfresh() throws Exception {
        final TestModeSettingsAlertGenerator generator = new TestModeSettingsAlertGenerator(context, LocationManager.getInstance(), true);
        generator.sendThunderstormAlert();
        final List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());

        // Sending the delete intent acts as the user's dismissal. Once the looper runs its
        // handler, the next alert is expected to post as a single alert with its own text rather
        // than as a stacked summary.
        posted.get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        generator.sendHighWindAlert();

        final Notification notification = notifications.getNotification(NotificationId.SIGNIFICANT_WEATHER.getMeshNotificationId());
        assertEquals("High wind", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
