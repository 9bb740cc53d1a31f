/*
 * Opens PrivacyPolicyWebViewActivity on the second purpose's long description address and reads
 * what its web view was given. First it expects the served page's content, then, with the local
 * server stopped, the app's unable-to-load string.
 */
package com.weather.alps.privacy;

import android.webkit.WebView;

import com.weather.alps.R;
import com.weather.privacy.Purpose;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrivacyPolicyWebViewActivityTest extends PrivacyTesting {

    /**
     * A purpose's page shows the long description served at its address; unreachable, a plain message.
     */
    @Test
    public void showsThePurposePage() throws Exception {
        kit.buildPrivacyManagerSingle(app);
        final Purpose location = kit.getPrivacyManager().blockingGet().getPurposes().blockingGet().get(1);

        ShadowWebView page = open(location.getLongDescriptionWebPageUrl());
        // The page is loaded as data rather than by address, so the shadow's last loaded data
        // holds the served body.
        assertTrue(page.getLastLoadData().data.contains("<h1>Standort</h1><p>Ihr Standort ergibt lokale Vorhersagen und Warnungen.</p>"));

        // Stopping the server makes the same address unreachable for the second opening.
        server.stop(0);
        page = open(location.getLongDescriptionWebPageUrl());
        assertEquals(app.getString(R.string.unable_to_load), page.getLastLoadData().data);
    }

    private ShadowWebView open(final String url) throws Exception {
        final PrivacyPolicyWebViewActivity screen = Robolectric.buildActivity(PrivacyPolicyWebViewActivity.class,
                PrivacyPolicyWebViewActivity.createIntent(app, url)).setup().get();
        final ShadowWebView webView = shadowOf((WebView) screen.findViewById(R.id.privacy_policy_webview));
        // Loading finishes asynchronously, so the main looper is idled until data arrives.
        waitFor(() -> webView.getLastLoadData() != null);
        return webView;
    }
}
