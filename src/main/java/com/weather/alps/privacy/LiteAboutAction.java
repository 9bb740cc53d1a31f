package com.weather.alps.privacy;

import android.app.Activity;
import android.content.Intent;

import com.weather.privacy.PrivacyManager;
import com.weather.privacy.Purpose;
import com.weather.privacy.ui.OnAboutAction;

/**
 * Shows a web page related to a certain purpose.
 */
public final class LiteAboutAction extends OnAboutAction {

    private final Purpose purpose;

    /**
     * @param purpose  the purpose associated with this particular About action
     */
    public LiteAboutAction(Purpose purpose) {
        this.purpose = purpose;
    }

    @Override
    public void invoke(Activity fromActivity, PrivacyManager privacyManager) {
        // With a null purpose the About action does nothing.
        if (purpose != null) {
            Intent grantedIntent = PrivacyPolicyWebViewActivity.createIntent(fromActivity, purpose.getLongDescriptionWebPageUrl());
            fromActivity.startActivity(grantedIntent);
        }
    }

    @Override
    public String getLookupString() {
        // For a purpose id of "ads" this returns "lite_onboarding_ads_about".
        return "lite_onboarding_" + purpose.getId() + "_about";
    }

}
