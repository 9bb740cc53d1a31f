/*
 * Walks the launcher's routes from SplashScreenActivity under the real application class, building
 * each next activity from the intent the previous one started. PrivacyTesting supplies the GDPR
 * setup; before each test the privacy manager is built for the application, and after each test
 * the process state is ended. next waits through a bounded, looper-driven poll for a started
 * intent and removes it from the shadow's queue.
 */
package com.weather.alps.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.weather.alps.R;
import com.weather.alps.front.FrontPageActivity;
import com.weather.alps.onboard.OnBoardActivity;
import com.weather.alps.privacy.LiteGdprOnboardingActivity;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.alps.privacy.PrivacyTesting;
import com.weather.alps.settings.SettingsActivity;
import com.weather.util.prefs.TwcPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The launcher's routes, as the manifest's application runs them, on the local server's config in
 * Germany (so under GDPR).
 */
@Config(application = FlagshipApplication.class, qualifiers = "w400dp-h800dp")
public class SplashScreenActivityTest extends PrivacyTesting {
    /**
     * The application Robolectric created from the Config, used as the context for intents and for
     * the privacy manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void buildPrivacyManager() {
        // Built before each test so it exists before any activity is launched.
        PrivacyKitManager.getInstance().buildPrivacyManagerSingle(app);
    }

    @After
    public void endProcess() {
        AppTesting.endProcess();
    }

    @Test
    public void firstStartOnboardsThenAsksGdprThenShowsTheFrontPageAndALaterStartSkipsBoth() throws Exception {
        // A first start, with no onboarding seen, routes to OnBoardActivity.
        final Intent onboarding = next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertEquals(OnBoardActivity.class.getName(), onboarding.getComponent().getClassName());
        final OnBoardActivity onboard = Robolectric.buildActivity(OnBoardActivity.class, onboarding).setup().get();
        final ViewGroup dots = onboard.findViewById(R.id.indicator_container);
        final View ok = onboard.findViewById(R.id.onboard_ok);
        // Three pages give three indicator dots; on the first page the dots show and the OK button
        // does not.
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isShown());
        assertFalse(ok.isShown());
        ((ViewPager) onboard.findViewById(R.id.onboard_container)).setCurrentItem(2);
        // On the last page the dots are hidden, and clicking OK leads on to the GDPR onboarding.
        assertFalse(dots.getChildAt(0).isShown());
        ok.performClick();
        final Intent gdpr = next(onboard);
        assertEquals(LiteGdprOnboardingActivity.class.getName(), gdpr.getComponent().getClassName());

        final LiteGdprOnboardingActivity privacy = Robolectric.buildActivity(LiteGdprOnboardingActivity.class, gdpr).setup().get();
        final ViewPager steps = privacy.findViewById(com.weather.privacy.R.id.onboarding_pager);
        // Clicks next on each page; a step is done once the pager moves past it or, on the last
        // page, the activity finishes.
        for (int step = 0; step < steps.getAdapter().getCount(); step++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int current = step;
            steps.getChildAt(step).findViewById(com.weather.privacy.R.id.onboarding_next_button).performClick();
            await(() -> privacy.isFinishing() || steps.getCurrentItem() > current);
        }
        assertEquals(FrontPageActivity.class.getName(), next(privacy).getComponent().getClassName());

        // A second splash start in the same test skips both onboarding and consent and goes
        // straight to the front page.
        assertEquals(FrontPageActivity.class.getName(),
                next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()).getComponent().getClassName());
    }

    @Test
    public void aNextIntentOfTheAppEndsThereAndWithoutALocationTheFrontPageSendsOnToTheNoLocationScreen() throws Exception {
        // Marking onboarding version 1 as seen makes the splash go straight to its next intent.
        TwcPrefs.getInstance().edit().putInt(TwcPrefs.Keys.ONBOARDING_VERSION_SEEN, 1).apply();
        Locale.setDefault(Locale.US);
        final Intent splash = new Intent(app, SplashScreenActivity.class);
        // An intent for an activity of the app, passed in the nextIntent extra, is started as
        // given.
        assertEquals(SettingsActivity.class.getName(), next(start(new Intent(splash)
                .putExtra("SplashScreenActivity.nextIntent", new Intent(app, SettingsActivity.class)))).getComponent().getClassName());
        // one that no activity of the app answers is dropped for the front page
        final Intent front = next(start(new Intent(splash).putExtra("SplashScreenActivity.nextIntent", new Intent("com.example.NOWHERE"))));
        assertEquals(FrontPageActivity.class.getName(), front.getComponent().getClassName());
        // With no location set, the front page itself starts NoLocationActivity.
        assertEquals(NoLocationActivity.class.getName(),
                next(Robolectric.buildActivity(FrontPageActivity.class, front).setup().get()).getComponent().getClassName());
    }

    private static Activity start(final Intent intent) {
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    /**
     * @return the next activity that the screen starts, once time has passed for it to do so
     */
    private static Intent next(final Activity activity) throws InterruptedException {
        // peek checks without removing, so the intent is taken off the queue only once it is
        // there.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep plus 100 ms of looper time: about 2 s real and 20 s
        // simulated before the assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
