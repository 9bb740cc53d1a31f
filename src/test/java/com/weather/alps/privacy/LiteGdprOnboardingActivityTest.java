/*
 * Drives LiteGdprOnboardingActivity through its two purposes, ads first, in a ViewPager. For each
 * step it checks the text, status, settings and learn-more links, and that finishing starts the
 * next intent and stores the choices. getNextIntent decides whether this screen is needed at all;
 * with no purpose to onboard, it returns the next intent itself.
 */
package com.weather.alps.privacy;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.weather.privacy.PrivacyManager;
import com.weather.privacy.Purpose;
import com.weather.privacy.R;
import com.weather.privacy.StatusChecker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import io.reactivex.schedulers.Schedulers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiteGdprOnboardingActivityTest extends PrivacyTesting {

    /**
     * One step per purpose, ads first, each with its text, status, settings and learn-more; next and
     * finish store the user's choice, so no onboarding is asked for afterwards.
     */
    @Test
    public void onboardsEachPurposeAndStoresTheChoice() throws Exception {
        kit.buildPrivacyManagerSingle(app);
        final PrivacyManager manager = kit.getPrivacyManager().blockingGet();
        final List<Purpose> purposes = manager.getPurposes().blockingGet();
        final Purpose ads = purposes.get(0);
        final Intent next = new Intent(app, Activity.class);
        // An empty holder needs no onboarding, so the very same next intent comes back instead of
        // one for this screen.
        assertSame(next, LiteGdprOnboardingActivity.getNextIntent(app, next, next, new PurposeHolder(null, null)));

        // With both purposes given, the intent opens this screen and carries next for afterwards.
        final Intent intent = LiteGdprOnboardingActivity.getNextIntent(app, next, next, new PurposeHolder(purposes.get(1), ads));
        final LiteGdprOnboardingActivity screen = Robolectric.buildActivity(LiteGdprOnboardingActivity.class, intent).setup().get();
        final ShadowActivity shadow = shadowOf(screen);
        final ViewPager pager = screen.findViewById(R.id.onboarding_pager);
        // One page per purpose.
        assertEquals(2, pager.getAdapter().getCount());
        final View step = pager.getChildAt(0);
        assertEquals(ads.getShortDescription(), text(step, R.id.service_description));
        // The status text is filled in asynchronously, in German because the base class sets that
        // locale, so the test waits for it.
        waitFor(() -> "Personalisierte Werbung is on".equals(text(step, R.id.status_header)));

        step.findViewById(R.id.intro_settings_text_container).performClick();
        // For ads, the settings link leaves the app for the system's ad privacy settings.
        assertEquals("com.google.android.gms.settings.ADS_PRIVACY", shadow.getNextStartedActivity().getAction());
        step.findViewById(R.id.gdpr_learn_more_hidden_button).performClick();
        // The learn-more screen starts after an asynchronous step, so the test waits for a started
        // activity before taking it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        final Intent about = shadow.getNextStartedActivity();
        assertEquals(PrivacyPolicyWebViewActivity.class.getName(), about.getComponent().getClassName());
        // The purpose's long description address reaches the web view screen as the URL extra.
        assertEquals(ads.getLongDescriptionWebPageUrl(), about.getStringExtra("URL"));

        step.findViewById(R.id.onboarding_next_button).performClick();
        // Next moves the pager to the second page; the move is waited for, not assumed to be
        // immediate.
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(purposes.get(1).getShortDescription(), text(pager.getChildAt(1), R.id.service_description));
        // Next on the last page finishes the screen.
        pager.getChildAt(1).findViewById(R.id.onboarding_next_button).performClick();
        waitFor(screen::isFinishing);
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the started intent matches next even if extras were added.
        assertTrue(next.filterEquals(shadow.getNextStartedActivity()));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        for (final Purpose purpose : purposes) {
            // The stored choices mean no purpose prompts again; each check runs on an io thread.
            assertFalse(manager.isPromptRequired(purpose.getId(), new StatusChecker.LocationStatusChecker(app))
                    .subscribeOn(Schedulers.io()).blockingGet());
        }
    }

    private static String text(final View step, final int id) {
        return ((TextView) step.findViewById(id)).getText().toString();
    }
}
