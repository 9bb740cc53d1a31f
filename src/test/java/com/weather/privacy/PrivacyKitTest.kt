/*
 * Tests the privacy kit against a local HTTP server that serves a fixed two-purpose privacy
 * config, with the country, the policy header and the status switchable per test. The helpers
 * build a privacy manager for a given cache-age config and consent store, count requests to the
 * server, and poll for effects that happen in the background. The tests cover building from the
 * served config, caching by max and min age, clearing that cache, rejected responses, consents
 * derived from device settings and onboarding, and an overridden policy.
 */
package com.weather.privacy

import android.app.Application
import android.Manifest
import android.content.Context
import android.location.LocationManager
import com.sun.net.httpserver.HttpServer
import com.weather.privacy.data.api.InvalidApiResponseException
import com.weather.privacy.di.PrivacyConfigDaoModule
import com.weather.privacy.fakes.InMemoryConsentProvider
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The kit builds its manager from the served privacy config, caches that config in Room, and keeps consents. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyKitTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private val paths = mutableListOf<String>()
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them
     * between builds; paths is guarded by synchronizing on itself instead.
     */
    @Volatile private var country = "DE"
    @Volatile private var policy: String? = "gdpr"
    @Volatile private var status = 200

    /** Fresh for a day, never refreshed early; past its age; refreshed in the background. */
    private val fresh get() = kitConfig(24, 6, TimeUnit.HOURS)
    /**
     * These are getters rather than stored values, so each access builds a new config from the
     * port of the server started in startServer. A property initializer would run before that
     * server exists.
     */
    private val expired get() = kitConfig(0, 0, TimeUnit.MILLISECONDS)
    /**
     * Max age of 60 s, which is not reached within a test, with a min age of 0 that any cached
     * config has passed.
     */
    private val pastMinAge get() = kitConfig(60_000, 0, TimeUnit.MILLISECONDS)

    @Before
    fun startServer() {
        // Bound to loopback on a free port. The handler records each request path, then answers
        // with the current country, the policy header unless policy is null, and the current
        // status, with the same body even for an error status.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/cms/v4/privacy/") { ex ->
            synchronized(paths) { paths.add(ex.requestURI.path) }
            val body = ("{\"purposes\":[{\"id\":\"11\",\"purposeId\":\"ads\",\"locale\":\"en_US\",\"title\":\"Ads\",\"description\":\"Ads we show\"}," +
                    "{\"id\":\"12\",\"purposeId\":\"location\",\"locale\":\"en_US\",\"title\":\"Location\",\"description\":\"Where you are\"}]}").toByteArray()
            ex.responseHeaders.add("TWC-Geoip-Country", country)
            policy?.let { ex.responseHeaders.add("TWC-Privacy", it) }
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The API base URL points at this server, and purpose web page URLs are built from it too.
     */
    private fun kitConfig(max: Int, min: Int, units: TimeUnit) = PrivacyKitConfig(max, min, units,
            dsxCmsApiUrl = "http://127.0.0.1:${server.address.port}/cms/v4/")

    /**
     * Each build gets a fresh in-memory consent store unless one is passed, and subscribes on the
     * IO scheduler.
     */
    private fun build(config: PrivacyKitConfig, consents: ConsentProvider = InMemoryConsentProvider()) =
            PrivacyKit().getPrivacyManagerFactory(app, config).buildPrivacyManager(consents, "app1", "set1")
                    .subscribeOn(Schedulers.io())

    private fun hits() = synchronized(paths) { paths.size }

    /**
     * Polls every 20 ms and fails with "timed out" once 5 s have passed without the condition
     * holding.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun buildsManagerFromServedConfig() {
        val manager = build(fresh).blockingGet()

        // The request path is built from the default locale as language_country, followed by the
        // app and set ids passed to buildPrivacyManager.
        val locale = Locale.getDefault().let { "${it.language}_${it.country}" }
        assertEquals(listOf("/cms/v4/privacy/$locale/app1/set1"), paths)
        assertEquals("DE", manager.country.blockingGet())
        assertEquals(PrivacyPolicy.GDPR, manager.privacyPolicy.blockingGet())
        val purposes = manager.purposes.blockingGet()
        assertEquals(listOf("ads", "location"), purposes.map { it.id })
        // The second purpose has id 12 and locale en_US, so its long description URL is the base
        // URL followed by purpose/en_US/12/longDescription.
        assertEquals("http://127.0.0.1:${server.address.port}/cms/v4/purpose/en_US/12/longDescription",
                purposes[1].longDescriptionWebPageUrl)
    }

    @Test
    fun configIsCachedWithinItsAgeAndRefreshedWhenStale() {
        build(fresh).blockingGet()
        country = "FR"
        // The config cached by the first build is still within its day-long max age, so the
        // changed country isn't fetched and the server sees one request.
        assertEquals("DE", build(fresh).blockingGet().country.blockingGet())
        assertEquals(1, hits())

        // past the max age the served config replaces the cached one before the manager is built
        Thread.sleep(5)
        build(expired).blockingGet()
        assertEquals(2, hits())
        assertEquals("FR", build(fresh).blockingGet().country.blockingGet())

        // past the min age the cached config is used and a refresh stores the served one
        country = "ES"
        Thread.sleep(5)
        // Within the 60 s max age but past the zero min age, the cached FR config is returned
        // while a background refresh fetches ES. The wait polls until that stored config shows up,
        // making three requests in all.
        build(pastMinAge).blockingGet()
        waitFor { build(fresh).blockingGet().country.blockingGet() == "ES" }
        assertEquals(3, hits())
    }

    @Test
    fun clearingTheCacheEmptiesIt() {
        build(fresh).blockingGet()
        Thread.sleep(5)
        build(expired).blockingGet() // the first config becomes the prior one
        val dao = PrivacyConfigDaoModule(app).providePrivacyKitDb().privacyConfigDao()
        assertTrue(dao.loadPrior().subscribeOn(Schedulers.io()).blockingGet() != null)

        PrivacyKit().getPrivacyConfigCacheClearer(app).clearCache()

        // Clearing completes in the background, so the current entry is polled until empty before
        // the prior one is checked.
        waitFor { dao.loadCurrent().subscribeOn(Schedulers.io()).isEmpty.blockingGet() }
        assertTrue(dao.loadPrior().subscribeOn(Schedulers.io()).isEmpty.blockingGet())
        // With both entries gone the next build must fetch again: the two earlier requests plus
        // this one make three.
        build(fresh).blockingGet()
        assertEquals(3, hits())
    }

    @Test
    fun incompleteOrInvalidResponsesFailTheBuild() {
        policy = null
        // Without the TWC-Privacy header the build fails with InvalidApiResponseException naming
        // the missing header; test().await() waits for the Single to end before asserting.
        build(fresh).test().await().assertError { it is InvalidApiResponseException && it.message!!.contains("TWC-Privacy header missing") }
        policy = "unknown"
        // An unrecognized policy value is rejected the same way.
        build(fresh).test().await().assertError(InvalidApiResponseException::class.java)
        policy = "gdpr"
        status = 500
        // A 500 status fails the build even though the handler still sends the purposes body.
        build(fresh).test().await().assertError { it.message!!.contains("body/purposes missing") }
    }

    @Test
    fun consentsFollowDeviceSettingsAndOnboarding() {
        val consents = InMemoryConsentProvider()
        val manager = build(fresh, consents).blockingGet()
        // Maps the ad and location roles to this server's purpose ids.
        val ids = object : PurposeIdProvider {
            override val adsPurposeId = "ads"
            override val locationPurposeId = "location"
        }
        val location = StatusChecker.LocationStatusChecker(app)

        // nothing stored yet: no prompt, and onboarding can't complete
        assertFalse(manager.isPromptRequired("location", location).blockingGet())
        manager.onCompletedOnboarding("location").test().await().assertError(IllegalStateException::class.java)

        // Granting fine location and enabling the GPS provider sets the device state that the
        // consents are derived from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.updateConsentsForCurrentDeviceSettings(ids).subscribeOn(Schedulers.io()).blockingAwait()

        // the system stores a consent per purpose from the device settings; the ad check answers from them
        val stored = consents.getConsents().blockingGet().associateBy { it.purposeId }
        assertTrue(stored.getValue("location").authorized && stored.getValue("location").systemSet)
        assertTrue(stored.getValue("ads").systemSet)
        // Polled until true rather than asserted once.
        waitFor { manager.isAuthorized(listOf("location")) }
        assertEquals(stored.getValue("ads").authorized, manager.isAuthorized(listOf("ads")))
        // Adding a purpose with no stored consent makes the whole list unauthorized.
        assertFalse(manager.isAuthorized(listOf("location", "other")))

        // a system-set consent asks the user; once onboarded, the consent is the user's and no prompt follows
        assertTrue(manager.isPromptRequired("location", location).subscribeOn(Schedulers.io()).blockingGet())
        manager.onCompletedOnboarding("location").subscribeOn(Schedulers.io()).blockingAwait()
        assertFalse(consents.getConsents().blockingGet().first { it.purposeId == "location" }.systemSet)
        assertFalse(manager.isPromptRequired("location", location).subscribeOn(Schedulers.io()).blockingGet())

        // outside GDPR no prompt is ever required
        policy = "exempt"
        Thread.sleep(5)
        val exempt = build(expired, consents).blockingGet()
        assertFalse(exempt.isPromptRequired("ads", location).subscribeOn(Schedulers.io()).blockingGet())
    }

    @Test
    fun overriddenGdprPolicyRequiresThePromptThoughTheServedPolicyIsExempt() {
        policy = "exempt"
        val consents = InMemoryConsentProvider()
        consents.saveConsent(Consent("ads", false, true, Date())).blockingAwait()
        // copy keeps the fresh ages and the server URL and only sets the override.
        val config = fresh.copy(overridePrivacyPolicy = PrivacyPolicy.GDPR)
        val manager = build(config, consents).blockingGet()

        assertEquals(PrivacyPolicy.GDPR, manager.privacyPolicy.blockingGet())
        val location = StatusChecker.LocationStatusChecker(app)
        // The override wins over the served exempt policy, so the stored ads consent now needs a
        // prompt.
        assertTrue(manager.isPromptRequired("ads", location).subscribeOn(Schedulers.io()).blockingGet())
    }
}
