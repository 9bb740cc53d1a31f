/*
 * Tests static-map fetching against a local file-backed server. The tests cover the query that the
 * URL builder produces, the pin position worked out from the Bounds response header, and the
 * cache-only call that serves a map fetched earlier once the server is down. Each test starts a
 * fresh server on a free port and initialises the map fetcher with the application before it uses
 * the web service.
 */
package com.weather.alps.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.sun.net.httpserver.HttpServer;
import com.weather.dal2.locations.SavedLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import localserver.LocalServer;
import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapFetcherTest {

    private static final SavedLocation ATLANTA = new SavedLocation(33.75, -84.39, "Atlanta", "GA", null, null, null, null, null);

    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = LocalServer.start(0, new File("stubs/server/data"));
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/staticmap";
        MapFetcher.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void mapOfTheLocationHasItsPinInTheMiddle() throws Exception {
        final String url = new MapUtils.StaticMapUrlBuilder(ATLANTA, baseUrl).product(MapProduct.TEMPERATURE_FORECAST).levelOfDetail(8).build();
        // Width 400 and height 300 appear even though the builder was not given them, and the
        // comma in the geocode is encoded as %2C.
        assertEquals(baseUrl + "?geocode=33.75%2C-84.39&lod=8&product=tempFcst&w=400&h=300", url);

        final Response<ResponseBody> response = MapFetcher.getInstance().getStaticMapWebService().getStaticMap(url).execute();
        // The decoded image is 400 pixels wide, matching the w parameter in the URL.
        assertEquals(400, BitmapFactory.decodeStream(response.body().byteStream()).getWidth());
        final String bounds = response.headers().get("Bounds");

        // shown at twice the size: the location is in the middle
        final PointF pin = MapUtils.getPinCoordinates(800, 600, bounds, ATLANTA.getLat(), ATLANTA.getLng());
        assertEquals(400, pin.x, 0.5);
        assertEquals(300, pin.y, 0.5);
        // north-west of it: up and to the left; off the image or unreadable bounds: no pin
        final PointF northWest = MapUtils.getPinCoordinates(800, 600, bounds, 34.0, -84.6);
        // Screen y grows downward, so a more northern latitude gives a y below 300 and a more
        // western longitude gives an x below 400.
        assertTrue(northWest.x < 400 && northWest.y < 300);
        // Latitude 45 lies outside the map's bounds, so no pin is returned.
        assertNull(MapUtils.getPinCoordinates(800, 600, bounds, 45, -84.39));
        assertNull(MapUtils.getPinCoordinates(800, 600, "n/a", 33.75, -84.39));
    }

    @Test
    public void cacheOnlyRetryServesTheCachedMap() throws Exception {
        final MapFetcher.MapWebService service = MapFetcher.getInstance().getStaticMapWebService();
        final String seen = new MapUtils.StaticMapUrlBuilder(ATLANTA, baseUrl).build();
        final String unseen = new MapUtils.StaticMapUrlBuilder(ATLANTA, baseUrl).levelOfDetail(10).build();
        assertTrue(service.getStaticMap(seen).execute().isSuccessful());
        // With the server stopped, any successful response after this point must come from the
        // cache.
        server.stop(0);

        final Response<ResponseBody> cached = service.getStaticMapCacheOnly(seen).execute();
        assertTrue(cached.isSuccessful());
        assertNotNull(cached.headers().get("Bounds"));
        // Level of detail 10 makes a URL that was never fetched, so the cache-only request fails.
        assertFalse(service.getStaticMapCacheOnly(unseen).execute().isSuccessful());
    }
}
