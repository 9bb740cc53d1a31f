/*
 * Runs the UPS account, sync and consent code against a local server. setUp starts the server on a
 * free port, points both the app config and the UPS host at it, loads config synchronously, and
 * makes RxJava's single scheduler run work at once. Tests log in through UpsAccountManager, read
 * the profile through it or as raw JSON fetched with the session cookie, and poll the server's
 * profile change queue. tearDown undoes the RxJava hook and stops the server.
 */
package com.weather.alps.ups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.localytics.android.Localytics;
import com.sun.net.httpserver.HttpServer;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.alps.ups.dsx.UpsProfile;
import com.weather.alps.ups.exception.IncorrectStateException;
import com.weather.android.profilekit.consent.ConsentRepository;
import com.weather.android.profilekit.consent.api.ConsentApiAdapter;
import com.weather.android.profilekit.ups.Ups;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.SavedLocation;
import com.weather.privacy.Consent;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.enums.AlertType;
import com.weather.util.net.HttpRequest;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Date;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The UPS jobs against the local server, which the app config and the UPS host point at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpsTest.App.class)
public class UpsTest {

    public static final class App extends AbstractTwcApplication {
    }

    /** A purpose of the test's own, apart from those the privacy manager stores. */
    private static final String PURPOSE = "marketing";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shared account manager; setUp points its UPS host at each test's own server.
     */
    private final UpsAccountManager accounts = UpsAccountManager.getInstance();
    private HttpServer server;
    /**
     * Root URL of this test's server, used for the config, the UPS host and direct HTTP reads of
     * the queue and the profile.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0, new File("stubs/server/data"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.CONFIG_SERVER, base).apply();
        ConfigManagerManager.getInstance().updateConfig(MoreExecutors.newDirectExecutorService());
        DalConfigManager.INSTANCE.setDalConfigProvider(ConfigManagerManager.getInstance());
        accounts.setUpsHost(base);
        // the kit's UPS calls run at once on the calling thread (Room's, never the main one)
        RxJavaPlugins.setSingleSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Removes the scheduler handler, so the trampoline does not carry over into other tests.
        RxJavaPlugins.reset();
        server.stop(0);
    }

    @Test
    public void anonymousLoginCreatesTheAccountThenLogsInToIt() throws Exception {
        // With no session, the first call creates an anonymous account and logs in to it.
        final String firstCookie = accounts.checkLoggedInAndGetCookie("test");
        assertEquals(UpsAccountManager.LoginStatus.LOGGED_IN_TO_ANON_ACCOUNT, accounts.getLocalLoginStatus());

        // a new session logs in to the account made above, which answers the user id
        accounts.getUpsLoginState().clear();
        final String cookie = accounts.checkLoggedInAndGetCookie("test");
        assertTrue(cookie.startsWith("dsx="));
        // Logging in again gives a new session cookie, which is stored as the login state's
        // cookie.
        assertNotEquals(firstCookie, cookie);
        assertEquals(cookie, accounts.getUpsLoginState().getUpsCookie());
        // The login passes the UPS user id to Localytics as the customer id.
        assertEquals(accounts.getUserId(), Localytics.getCustomerId());
        assertFalse(accounts.getUserId().isEmpty());
    }

    @Test
    public void loginWithoutAServerFailsAndStaysLoggedOut() {
        // With the server stopped, the login request cannot connect.
        server.stop(0);
        try {
            accounts.checkLoggedInAndGetCookie("test");
            fail("logged in without a server");
        } catch (IncorrectStateException expected) {
            // A failed login leaves the status LOGGED_OUT and stores no cookie.
            assertEquals(UpsAccountManager.LoginStatus.LOGGED_OUT, accounts.getLocalLoginStatus());
            assertNull(accounts.getUpsLoginState().getUpsCookie());
        }
    }

    @Test
    public void profileIsReadBackWithItsUserId() throws Exception {
        // Reading the profile logs in first when there is no session.
        final UpsProfile profile = accounts.getUpsProfile();
        assertEquals(accounts.getUserId(), profile.getUserId());
        // A new account has no services.
        assertTrue(profile.getServices().isEmpty());
    }

    @Test
    public void syncSetsUpEndpointLanguageAndAlertServices() throws Exception {
        final SavedLocation atlanta = new SavedLocation(33.75, -84.39, "Atlanta", "GA", "United States", "US", "30303", "Atlanta, GA", null);
        FixedLocations.getInstance().addLocation(atlanta);
        // Atlanta is a favourite with only the thunderstorm alert turned on.
        FixedLocations.getInstance().enableAlert(atlanta, AlertType.THUNDERSTORM);
        PrivacyKitManager.getInstance().buildPrivacyManagerSingle(context);
        // Marks the profile changed, so requestSyncIfNeeded has something to request.
        UpsSyncState.profileDirty();

        UpsSyncUpJobIntentService.requestSyncIfNeeded("test", context, false, false);
        // The request moves the change from dirty to pending.
        assertTrue(UpsSyncState.getSyncInfo().syncPending);
        assertFalse(UpsSyncState.getSyncInfo().profileDirty);
        // Runs the service's work directly on this thread, outside the job scheduler; afterward
        // nothing is pending.
        Robolectric.buildService(UpsSyncUpJobIntentService.class).create().get().onHandleWork(new Intent());

        assertFalse(UpsSyncState.getSyncInfo().syncPending);
        final JsonObject profile = rawProfile();
        assertEquals("en_us", profile.getAsJsonObject("preferences").get("lang").getAsString());
        final JsonObject endpoint = profile.getAsJsonArray("endpoints").get(0).getAsJsonObject();
        assertEquals(UpsConstants.getUpsEndPointId(), endpoint.get("id").getAsString());
        assertEquals("enabled", endpoint.getAsJsonObject("doc").get("status").getAsString());
        final JsonArray services = profile.getAsJsonArray("services");
        // Expects eight services, all at Atlanta's "33.75,-84.39"; only the thunderstorm product
        // is enabled.
        assertEquals(8, services.size());
        for (final JsonElement service : services) {
            final JsonObject doc = service.getAsJsonObject().getAsJsonObject("doc");
            assertEquals("33.75,-84.39", doc.get("location").getAsString());
            assertEquals(doc.get("product").getAsString().equals("thunderstorm") ? "enabled" : "disabled", doc.get("status").getAsString());
        }

        // the favourite removed: the next sync deletes its services
        FixedLocations.getInstance().removeLocation(atlanta);
        UpsSyncUpJobIntentService.requestSyncIfNeeded("test", context, false, true);
        Robolectric.buildService(UpsSyncUpJobIntentService.class).create().get().onHandleWork(new Intent());
        // After the favourite is gone, the synced profile lists no services.
        assertEquals(0, rawProfile().getAsJsonArray("services").size());
    }

    @Test
    public void syncIsRequestedOnlyWhenNeededAndNotForRequestsItCovered() throws Exception {
        UpsSyncUpJobIntentService.requestSyncIfNeeded("test", context, false, false);
        // With nothing marked dirty, no sync becomes pending.
        assertFalse(UpsSyncState.getSyncInfo().syncPending);

        final long requestTime = System.currentTimeMillis();
        // With a success recorded at T+1, where T is requestTime, a request at T is covered and
        // not ready, while one at T+1 is still ready.
        UpsSyncState.syncSucceeded(requestTime + 1);
        assertFalse(UpsSyncState.isReadyToSync(requestTime));
        assertTrue(UpsSyncState.isReadyToSync(requestTime + 1));
    }

    @Test
    public void changeRequestedWhileASyncRanIsStillReadyToSync() throws Exception {
        PrivacyKitManager.getInstance().buildPrivacyManagerSingle(context);
        final long requestTime = System.currentTimeMillis() - 60_000;
        // The request time is set a minute back and passed under the service's extra key, so the
        // sync runs as if requested then.
        final Intent intent = new Intent().putExtra("com.weather.alps.ups.UpsSyncUpJobIntentService.REQUEST_TIME", requestTime);

        Robolectric.buildService(UpsSyncUpJobIntentService.class).create().get().onHandleWork(intent);

        // the sync succeeded, and a change requested after its request (while it ran) is not dropped
        assertNotEquals(-1L, UpsSyncState.getSyncInfo().lastSyncTime);
        assertTrue(UpsSyncState.isReadyToSync(requestTime + 1));
    }

    @Test
    public void savedConsentIsStoredLocallyAndInUpsAndA409IsResolved() throws Exception {
        // Logs in first, so the consent saves reach UPS.
        accounts.checkLoggedInAndGetCookie("test");
        final ConsentRepository consents = ProfileKitManager.getProfileKitUps(context).getConsentRepository();

        // subscribeOn(io) keeps Room's work off the test thread, and blockingAwait waits until the
        // save has finished locally and remotely.
        consents.saveConsent(new Consent(PURPOSE, true, true, new Date())).subscribeOn(Schedulers.io()).blockingAwait();
        assertTrue(consents.getConsents().subscribeOn(Schedulers.io()).blockingGet().get(0).getAuthorized());
        assertTrue(remoteConsent().getConsent());

        // the local copy lost (no UUID left): creating it again meets the remote one, a 409, and updates that
        consents.clearConsents().subscribeOn(Schedulers.io()).blockingAwait();
        consents.saveConsent(new Consent(PURPOSE, false, false, new Date())).subscribeOn(Schedulers.io()).blockingAwait();
        assertFalse(remoteConsent().getConsent());
        // remoteConsent still finds exactly one consent, so the 409 updated the existing remote
        // record and did not add a second one.
        assertTrue(remoteConsent().getSetByUser());
    }

    @Test
    public void changeQueueMessageReachesTheQueueAfterTheEndpointIsSetUp() throws Exception {
        // Reading the profile logs in and gives the user id that the queued message must carry.
        final String userId = accounts.getUpsProfile().getUserId();
        ProfileKitManager.getProfileKitUps(context).getConsentRepository()
                .saveConsent(new Consent(PURPOSE, true, false, new Date())).subscribeOn(Schedulers.io()).blockingAwait();
        PrivacyKitManager.getInstance().buildPrivacyManagerSingle(context);

        // Setting up the endpoint sends a message to the change queue carrying the user and the
        // consent saved above.
        accounts.setupEndPoint("token-1", "alps", true);

        final JsonObject message = queuedMessage(0);
        assertEquals(userId, message.getAsJsonObject("user").get("id").getAsString());
        assertTrue(message.getAsJsonObject("consents").getAsJsonObject(PURPOSE).get("consent").getAsBoolean());
        assertTrue(accounts.getUpsProfile().deviceIdRegistered("token-1"));

        // a later change goes out with its own time
        Thread.sleep(10);
        ProfileKitManager.getProfileKitUps(context).getConsentRepository()
                .saveConsent(new Consent(PURPOSE, false, false, new Date())).subscribeOn(Schedulers.io()).blockingAwait();
        accounts.setupEndPoint("token-2", "alps", true);
        // The second endpoint setup adds a second message at index 1, with the consent now false.
        final JsonObject later = queuedMessage(1);
        assertFalse(later.getAsJsonObject("consents").getAsJsonObject(PURPOSE).get("consent").getAsBoolean());
        assertTrue(later.getAsJsonObject("user").get("lastModified").getAsLong()
                > message.getAsJsonObject("user").get("lastModified").getAsLong());
    }

    /** The change queue's message at the index, once the queue holds it. */
    private JsonObject queuedMessage(final int index) throws Exception {
        // Polls every 100 ms, up to 100 times (about 10 s), until the queue holds more than index
        // messages.
        JsonArray messages = new JsonArray();
        for (int i = 0; i < 100 && messages.size() <= index; i++) {
            Thread.sleep(100);
            messages = JsonParser.parseString(HttpRequest.get(base + "/queue/profile-change").body()).getAsJsonArray();
        }
        // Each array entry is a JSON string, parsed again into an object; if the queue never got
        // long enough, get throws and the test fails.
        return JsonParser.parseString(messages.get(index).getAsString()).getAsJsonObject();
    }

    @Test
    public void testModeReadsAndClearsLocalConsentsAndDeletesTheProfile() throws Exception {
        final String userId = accounts.getUpsProfile().getUserId();
        ProfileKitManager.getProfileKitUps(context).getConsentRepository()
                .saveConsent(new Consent(PURPOSE, true, false, new Date())).subscribeOn(Schedulers.io()).blockingAwait();

        // the calls test mode makes
        final Ups ups = Ups.getInstance();
        // The calls test mode makes are run here directly: the consent saved above is the only
        // local one.
        assertEquals(1, ups.getConsentRepository().getConsents().subscribeOn(Schedulers.io()).blockingGet().size());
        ups.getConsentRepository().clearConsents().subscribeOn(Schedulers.io()).blockingAwait();
        assertTrue(ups.getConsentRepository().getConsents().subscribeOn(Schedulers.io()).blockingGet().isEmpty());

        // Deletes the account on the server, and clearing the session makes the next read log in
        // again.
        ups.getProfileManager().deleteProfile().blockingAwait();
        accounts.getUpsLoginState().clear();
        // the next read logs in anew: the account is gone, so a new one (a new user) is made
        assertNotEquals(userId, accounts.getUpsProfile().getUserId());
    }

    private ConsentApiAdapter remoteConsent() throws Exception {
        // Asserts that UPS holds exactly one consent and returns it.
        final List<ConsentApiAdapter> remote = accounts.getUpsProfile().getConsents();
        assertEquals(1, remote.size());
        return remote.get(0);
    }

    private JsonObject rawProfile() throws Exception {
        // Fetches the profile straight from /ups/p/ with the session cookie, so the raw JSON
        // fields can be checked.
        final String cookie = accounts.checkLoggedInAndGetCookie("test");
        return JsonParser.parseString(HttpRequest.get(base + "/ups/p/").header("Cookie", cookie).body()).getAsJsonObject();
    }
}
