/*
 * Turns a PurposeHolder into the Intent that starts onboarding, with one step for each purpose it
 * holds, or hands back the skipped intent when it holds neither. The advertising step is added
 * before the location step, so it comes first in the template array passed to createIntent with
 * the skipped and after-activity intents. Each step pairs a layout, filled from the purpose's
 * short description and title, with a Behavior made of settings, about, next and status-check
 * actions. The activity ignores Back and gets its PrivacyManager from the PrivacyKitManager
 * singleton.
 */
package com.weather.alps.privacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.weather.alps.app.SuppressLaunchBeacon;
import com.weather.privacy.PrivacyManager;
import com.weather.privacy.Purpose;
import com.weather.privacy.R;
import com.weather.privacy.ui.GdprOnboardingActivity;
import com.weather.privacy.ui.GdprOnboardingStepView;
import com.weather.privacy.ui.OnNextAction;
import com.weather.privacy.ui.OnSettingsAction;
import com.weather.privacy.ui.OnStatusCheck;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

@SuppressLaunchBeacon
public class LiteGdprOnboardingActivity extends GdprOnboardingActivity {

    private static final String TAG = "LiteGdprOnboardingA";

    /**
     * A null purposeHolder is handled the same as a holder with both purposes null, so it yields
     * skippedIntent. For example, a holder with only an ad purpose gives a one-element template
     * array and an intent for this activity.
     */
    @SuppressLint("StringFormatInvalid")
    public static Intent getNextIntent(final Context context, final Intent skippedIntent,
            final Intent afterActivityIntent,
            final PurposeHolder purposeHolder) {
        final Purpose locPurpose = purposeHolder != null ? purposeHolder.locPurpose : null;
        final Purpose adPurpose = purposeHolder != null ? purposeHolder.adPurpose : null;

        // The order of the adds below sets the order of the steps, so advertising is always shown
        // before location when both are present.
        final List<PermissionViewTemplate> templates = new ArrayList<>();
        if (adPurpose != null) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY,
                    "getNextIntent: will onboard advertising purpose. adPurpose=%s", adPurpose);

            // The template is keyed by the purpose id. The on and off status strings format the
            // purpose title into string resources. LiteAboutAction opens the purpose's
            // long-description page. NextOrFinishUpdateSystemSet is given the same id.
            templates.add(new PermissionViewTemplate(adPurpose.getId(),
                    new GdprOnboardingStepView.Layout.Builder()
                            .setBackgroundId(R.drawable.gdpr_onboarding_background)
                            .setIconId(R.drawable.gdpr_ads_icon)
                            .setIconTint(R.color.color_white_100)
                            .setDescription(adPurpose.getShortDescription())
                            .setDescriptionStyleId(R.style.PrivacyBodyCopy)
                            .setLearnMoreText(R.string.see_how_you_use_data)
                            .setLearnMoreStyleId(R.style.PrivacyDetailsText)
                            .setEndDrawableId(R.drawable.privacy_arrow)
                            .setSettingsStatusOn(context.getString(
                                    R.string.privacy_advertising_status_enabled,
                                    adPurpose.getTitle()))
                            .setSettingsStatusOff(context.getString(
                                    R.string.privacy_advertising_status_disabled,
                                    adPurpose.getTitle()))
                            .setSettingStatusStyleId(R.style.OnboardingSettingsStatusText)
                            .setSettingsStyleId(R.style.OnboardingSettingsText)
                            .setSettingsText(R.string.privacy_advertising_settings)
                            .setButtonText(R.string.privacy_onboarding_finish)
                            .build(context),
                    new Behavior(
                            OnSettingsAction.getAdvertising(),
                            new LiteAboutAction(adPurpose),
                            new OnNextAction.NextOrFinishUpdateSystemSet(adPurpose.getId()),
                            OnStatusCheck.getAdvertising())));
        }
        if (locPurpose != null) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY,
                    "getNextIntent: will onboard location purpose. locPurpose=%s", locPurpose);

            // Mirrors the advertising step, with the location icon, status strings, settings text
            // and actions. Both steps use the same finish button text.
            templates.add(new PermissionViewTemplate(locPurpose.getId(),
                    new GdprOnboardingStepView.Layout.Builder()
                            .setBackgroundId(R.drawable.gdpr_onboarding_background)
                            .setIconId(R.drawable.gdpr_location_icon)
                            .setIconTint(R.color.color_white_100)
                            .setDescription(locPurpose.getShortDescription())
                            .setDescriptionStyleId(R.style.PrivacyBodyCopy)
                            .setLearnMoreText(R.string.see_how_you_use_data)
                            .setLearnMoreStyleId(R.style.PrivacyDetailsText)
                            .setEndDrawableId(R.drawable.privacy_arrow)
                            .setSettingsStatusOn(context.getString(
                                    R.string.privacy_location_status_enabled, locPurpose.getTitle()))
                            .setSettingsStatusOff(context.getString(
                                    R.string.privacy_location_status_disabled,
                                    locPurpose.getTitle()))
                            .setSettingStatusStyleId(R.style.OnboardingSettingsStatusText)
                            .setSettingsStyleId(R.style.OnboardingSettingsText)
                            .setSettingsText(R.string.privacy_location_settings)
                            .setButtonText(R.string.privacy_onboarding_finish)
                            .build(context),
                    new Behavior(
                            OnSettingsAction.getLocation(),
                            new LiteAboutAction(locPurpose),
                            new OnNextAction.NextOrFinishUpdateSystemSet(locPurpose.getId()),
                            OnStatusCheck.getLocation())));
        }

        // Reached when both purposes are null. No onboarding screen is built, and the caller moves
        // straight to skippedIntent.
        if (templates.isEmpty()) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "getNextIntent: no purposes to onboard, skipping.");
            return skippedIntent;
        }
        // Passing a zero-length array lets toArray allocate an array of the exact size.
        final PermissionViewTemplate[] templateArray = templates.toArray(new PermissionViewTemplate[0]);
        return createIntent(context, LiteGdprOnboardingActivity.class, skippedIntent, afterActivityIntent, templateArray);
    }

    /**
     * The empty override swallows Back, so the user cannot leave onboarding that way.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored during onboarding.
    }

    @Override
    public Single<PrivacyManager> getPrivacyManager() {
        // Throws IllegalStateException if buildPrivacyManagerSingle has not run yet. The returned
        // Single is cached, so every call shares one PrivacyManager result.
        return PrivacyKitManager.getInstance().getPrivacyManager();
    }

}
