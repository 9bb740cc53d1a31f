package com.weather.alps.privacy;

import android.app.Application;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.weather.alps.R;
import com.weather.alps.privacy.PrivacyTesting.ShadowAdvertisingIdClient;
import com.weather.privacy.Purpose;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static com.weather.alps.privacy.PrivacyTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyTesting.App.class, shadows = ShadowAdvertisingIdClient.class,
        instrumentedPackages = "com.google.android.gms.ads.identifier")
public class PrivacyPolicyWebViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = PrivacyTesting.serve(new File("stubs/server/data"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A purpose's page shows the long description served at its address; unreachable, a plain message.
     */
    @Test
    public void showsThePurposePage() throws Exception {
        PrivacyKitManager.getInstance().buildPrivacyManagerSingle(app);
        final Purpose location = PrivacyKitManager.getInstance().getPrivacyManager().blockingGet().getPurposes().blockingGet().get(1);

        ShadowWebView page = open(location.getLongDescriptionWebPageUrl());
        assertTrue(page.getLastLoadData().data.contains("<h1>Location</h1><p>Your location gives you local forecasts and alerts.</p>"));

        server.stop(0);
        page = open(location.getLongDescriptionWebPageUrl());
        assertEquals(app.getString(R.string.unable_to_load), page.getLastLoadData().data);
    }

    private ShadowWebView open(final String url) throws Exception {
        final PrivacyPolicyWebViewActivity screen = Robolectric.buildActivity(PrivacyPolicyWebViewActivity.class,
                PrivacyPolicyWebViewActivity.createIntent(app, url)).setup().get();
        final ShadowWebView webView = shadowOf((WebView) screen.findViewById(R.id.privacy_policy_webview));
        waitFor(() -> webView.getLastLoadData() != null);
        return webView;
    }
}
