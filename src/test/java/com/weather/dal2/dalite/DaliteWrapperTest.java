/*
 * Checks location search through DaliteWrapper against the local stub server. A query with a match
 * returns the parsed place, and one without a match returns an empty set. Once the server is
 * stopped, a search throws IOException.
 */
package com.weather.dal2.dalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.weather.dal2.config.DalConfig;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.app.AbstractTwcApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DaliteWrapperTest.App.class)
public class DaliteWrapperTest {

    public static final class App extends AbstractTwcApplication {
    }

    @Test
    public void locationSearchReturnsTheMatchingPlacesFromTheConfiguredServer() throws Exception {
        final HttpServer server = LocalServer.start(0, new File("stubs/server/data"));
        // Port 0 lets the server take a free port; the config then points daliteUrl at that port
        // so the wrapper's searches reach the stubs.
        final DalConfig config = new DalConfig.Parser().parse("{\"daliteUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\"}");
        DalConfigManager.INSTANCE.setDalConfigProvider(() -> config);
        final DaliteWrapper daliteWrapper = new DaliteWrapper(RuntimeEnvironment.getApplication(), "key");
        DalConfigManager.INSTANCE.setDaliteWrapper(daliteWrapper);

        final Set<SavedLocation> found = daliteWrapper.getLocations("lond");
        assertEquals(1, found.size());
        final SavedLocation london = found.iterator().next();
        assertEquals("51.51,-0.13", london.getLatLong());
        assertEquals("London, ENG", london.getActiveAndFollowMeName());
        assertTrue(daliteWrapper.getLocations("Springfield").isEmpty());

        // With the server stopped the same wrapper can no longer connect, so the search must
        // throw; returning normally fails the test.
        server.stop(0);
        try {
            daliteWrapper.getLocations("paris");
            fail("no server, no places");
        } catch (IOException expected) {
            // the search failed
        }
    }
}
