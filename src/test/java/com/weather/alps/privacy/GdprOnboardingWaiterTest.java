/*
 * Runs GdprOnboardingWaiter as the splash screen would, and checks which of the location and ad
 * purposes it reports as still needing onboarding. The cases are under GDPR before and after ad
 * onboarding, outside GDPR, and when the privacy manager fails. The base class starts the local
 * server in a German locale, so the first decision is made under GDPR.
 */
package com.weather.alps.privacy;

import android.app.Activity;

import com.weather.alps.config.AppPrivacyConfig;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.ui.ToastingWaiter;
import com.weather.privacy.PrivacyManager;
import com.weather.privacy.StatusChecker;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GdprOnboardingWaiterTest extends PrivacyTesting {

    /**
     * Under GDPR a purpose needs onboarding until the user has gone through it; outside GDPR, or with no
     * privacy manager, none does.
     */
    @Test
    public void decidesWhichPurposesNeedOnboarding() throws Exception {
        // Builds the manager from the local server's config in the German locale set by the base
        // class.
        kit.buildPrivacyManagerSingle(app);
        PurposeHolder purposes = decide(kit.getPrivacyManager());
        assertEquals("location", purposes.locPurpose.getId());
        assertEquals("ads", purposes.adPurpose.getId());

        final PrivacyManager manager = kit.getPrivacyManager().blockingGet();
        // Completing ads onboarding runs on an io thread and is awaited, so the next decision sees
        // it stored.
        manager.onCompletedOnboarding("ads").subscribeOn(Schedulers.io()).blockingAwait();
        purposes = decide(kit.getPrivacyManager());
        assertEquals("location", purposes.locPurpose.getId());
        assertNull(purposes.adPurpose);

        // Switching to the US locale and rebuilding takes the manager out of GDPR, so no purpose
        // needs onboarding.
        Locale.setDefault(Locale.US);
        kit.buildPrivacyManagerSingle(app);
        purposes = decide(kit.getPrivacyManager());
        assertNull(purposes.locPurpose);
        assertNull(purposes.adPurpose);

        // A failing manager Single yields an empty holder, not an error.
        purposes = decide(Single.error(new IllegalStateException("no manager")));
        assertNull(purposes.locPurpose);
        assertNull(purposes.adPurpose);
    }

    /**
     * The decision as the splash screen asks for it.
     */
    private PurposeHolder decide(final Single<PrivacyManager> privacyManager) throws Exception {
        final ToastingWaiter waiter = new ToastingWaiter(Robolectric.setupActivity(Activity.class));
        waiter.onStart();
        // The privacy config comes from the app config loaded from the local server in the base
        // class's setup.
        final AppPrivacyConfig config = ConfigManagerManager.getInstance().getAppConfig().getAppPrivacyConfig(app);
        final AtomicReference<PurposeHolder> done = new AtomicReference<>();
        new GdprOnboardingWaiter(config, waiter, done::set, new StatusChecker.LocationStatusChecker(app),
                new StatusChecker.PersonalizeAdsStatusChecker(app)).start(privacyManager);
        // The waiter reports through done::set asynchronously, so waitFor idles the main looper
        // until the holder is set.
        waitFor(() -> done.get() != null);
        return done.get();
    }
}
