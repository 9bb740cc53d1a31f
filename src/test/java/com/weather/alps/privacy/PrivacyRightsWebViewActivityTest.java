/*
 * Loads the privacy rights portal page from the local server into PrivacyRightsWebViewActivity,
 * presses its delete action and then leaves the screen. It expects a data wipe through
 * ProcessVulture. The vulture's process kill is shadowed to count kills instead, and a launcher
 * activity is registered so the restart has a target.
 */
package com.weather.alps.privacy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import com.evernote.android.job.JobManager;
import com.weather.alps.processvulture.ProcessVulture;
import com.weather.alps.testmode.TestModeFragmentTest;
import com.weather.privacy.R;
import com.weather.privacy.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = TestModeFragmentTest.ShadowProcessVulture.class, instrumentedPackages = "com.weather.alps.processvulture")
public class PrivacyRightsWebViewActivityTest extends PrivacyTesting {

    /**
     * The portal page comes from the local server; once its delete hook fires, leaving the page wipes the app's data.
     */
    @Test
    public void deleteOnThePortalWipesTheDataOnLeaving() throws Exception {
        JobManager.create(app);
        // Resets the shared kill counter so the final check counts only this test's kill.
        TestModeFragmentTest.ShadowProcessVulture.kills = 0;
        // the launcher the restart goes back to
        final ComponentName launcher = new ComponentName(app, "com.weather.alps.app.SplashScreenActivity");
        final IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // The portal reads user and app ids from this base64 JSON query parameter, and the page is
        // expected to echo u1 and alps.
        final String data = android.util.Base64.encodeToString("{\"userId\":\"u1\",\"appId\":\"alps\",\"version\":\"1\"}".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        final Intent intent = WebViewActivity.Companion.createIntent(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/dsr-portal/de-DE/dsr?data=" + data,
                true, PrivacyRightsWebViewActivity.class, null);
        final ActivityController<PrivacyRightsWebViewActivity> controller = Robolectric.buildActivity(PrivacyRightsWebViewActivity.class, intent).setup();
        final ShadowWebView page = shadowOf((WebView) controller.get().findViewById(R.id.webview));
        waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("User u1 of alps"));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("forget-me-button"));

        // Pressing delete alone wipes nothing yet; the wipe follows when the activity pauses and
        // stops.
        controller.get().onDeleteDataPressed();
        controller.pause().stop();
        // Advances the main looper by 500 ms so delayed work from leaving the page runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final Intent wipe = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ProcessVulture.class.getName(), wipe.getComponent().getClassName());
        // The vulture_nuke extra asks for a wipe rather than a plain restart.
        assertTrue(wipe.getBooleanExtra("vulture_nuke", false));
        // Exactly one kill is counted.
        assertEquals(1, TestModeFragmentTest.ShadowProcessVulture.kills);
    }
}
