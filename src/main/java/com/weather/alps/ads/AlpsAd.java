/*
 * Wraps one publisher ad view and its request, both filled by the Builder. build first creates the
 * view and takes its unit id and sizes from the ad config by slot, section and ad count. It then
 * builds a request whose network extras carry partner, language, locale and, without ad consent, a
 * non-personalized flag. Owners attach the view to a parent, load it only when isConfigured holds,
 * and pause, resume, detach or destroy it.
 */
package com.weather.alps.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.base.Strings;
import com.weather.alps.ads.config.AdConfigManager;
import com.weather.alps.ads.config.AdSlotNotFoundException;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Locale;

/**
 * Wraps a publisher ad view together with its ad request.
 */
final class AlpsAd {
    /**
     * Null until Builder.buildAdView runs, and every method here dereferences it, so an AlpsAd is
     * usable only after build.
     */
    PublisherAdView adView;
    PublisherAdRequest adRequest;
    private boolean paused;

    void attach(final ViewGroup parentView) {
        // Re-attaching to the current parent is a no-op, so the view is not removed and added
        // again.
        if (parentView.equals(adView.getParent())) {
            return;
        }

        // A view may have only one parent, and addView throws if it already has one, so it is
        // removed from any old parent first.
        detach();
        parentView.addView(adView);
    }

    void detach() {
        // A null parent means the view is not attached, so there is nothing to remove.
        final ViewManager viewManager = (ViewManager) adView.getParent();
        if (viewManager == null) {
            return;
        }

        viewManager.removeView(adView);
    }

    public boolean isPaused() {
        return paused;
    }

    public void load() {
        // A NullPointerException or VerifyError thrown while loading is only logged, and the ad
        // stays unloaded.
        try {
            LogUtils.d("AlpsAd", LoggingMetaTags.TWC_AD, "load: adUnitId=%s, adRequest=%s", adView.getAdUnitId(), adRequest);
            adView.loadAd(adRequest);
        }

        // If the Ad session has gone awry from underlying play services, we'd rather just dark yard this ad than crash
        // the process
        catch (NullPointerException | VerifyError e) {
            LogUtils.w("AlpsAd", LoggingMetaTags.TWC_AD, e, "load: An internal crash in the ads library caused the ad to not load");
        }
    }

    public void resume() {
        LogUtils.d("AlpsAd", LoggingMetaTags.TWC_AD, "resume: adUnitId=%s", adView.getAdUnitId());
        adView.resume();
        // paused follows only the last pause or resume call, not the view's own state.
        paused = false;
    }

    public void pause() {
        LogUtils.d("AlpsAd", LoggingMetaTags.TWC_AD, "pause: adUnitId=%s", adView.getAdUnitId());
        adView.pause();
        paused = true;
    }

    boolean isConfigured() {
        // Both values stay unset when the config lookup in buildAdView fails, so such an ad
        // reports false here.
        return !TextUtils.isEmpty(adView.getAdUnitId()) && adView.getAdSizes() != null && adView.getAdSizes().length > 0;
    }

    void destroy() {
        LogUtils.d("AlpsAd", LoggingMetaTags.TWC_AD, "destroy: adUnitId=%s", adView.getAdUnitId());
        adView.destroy();
    }

    /**
     * Builds {@link AlpsAd}. All methods except {@link #build()} must be called before calling {@link #build()}.
     */
    public static final class Builder {
        private final AlpsAd alpsAd;
        private final Context context;
        private final AdConfigManager adConfigManager = AdConfigManager.create();
        private final PublisherAdRequest.Builder adRequestBuilder;

        private String slotName;
        private String sectionName;
        /**
         * Stays 0 if setAdCount is never called, and 0 is what the config lookup then receives.
         */
        private int adCount;

        /**
         * Creates a {@link Builder} for the given {@link Context}. The builder is initially empty.
         *
         */
        public Builder(final Context ctx) {
            context = ctx;
            alpsAd = new AlpsAd();
            adRequestBuilder = new PublisherAdRequest.Builder();
        }

        Builder setSlotName(final String name) {
            slotName = name;
            return this;
        }

        Builder setSectionName(final String name) {
            sectionName = name;
            return this;
        }

        Builder setAdCount(final int count) {
            adCount = count;
            return this;
        }

        public AlpsAd build() {
            buildAdView();
            buildAdRequest();

            return alpsAd;
        }

        private void buildAdView() {
            alpsAd.adView = new PublisherAdView(context);
            try {
                // If the unit id lookup throws, the sizes are never set either, leaving the ad
                // unconfigured.
                final String adUnitId = adConfigManager.getAdUnitId(slotName, sectionName, adCount);
                alpsAd.adView.setAdUnitId(adUnitId);

                final AdSize[] adSizes = adConfigManager.getAdSizes(slotName, sectionName, adCount);
                alpsAd.adView.setAdSizes(adSizes);
            }

            catch (ConfigException | AdSlotNotFoundException e) {
                LogUtils.w("AlpsAd", LoggingMetaTags.TWC_AD, "buildAdView: %s", e.getMessage());
            }
        }

        private void buildAdRequest() {
            final Bundle adNetworkExtras = new Bundle();
            addNonEmpty(adNetworkExtras, AdTargetingParam.PARTNER.getParameterKey(), getPartner());
            addNonEmpty(adNetworkExtras, AdTargetingParam.LANGUAGE.getParameterKey(), getDeviceLanguage());
            addNonEmpty(adNetworkExtras, AdTargetingParam.LOCALE.getParameterKey(), getDeviceLocale());

            // Consent is read once, at build time; a later change of consent does not alter an
            // already built request.
            final boolean hasAdConsent = PrivacyKitManager.getInstance().hasAdConsent();
            if (!hasAdConsent) {
                // The "1" flag is added only when consent is missing; with consent the key is left
                // out entirely.
                addNonEmpty(adNetworkExtras, AdTargetingParam.NO_PERSONALIZED_ADS_CONSENT.getParameterKey(), getNoAdsConsent());
            }

            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, adNetworkExtras);
            alpsAd.adRequest = adRequestBuilder.build();
            LogUtils.d("AlpsAd", LoggingMetaTags.TWC_AD, "buildAdRequest: adRequest=%s, hasAdConsent=%s", alpsAd.adRequest, hasAdConsent);
        }

        /**
         * Null or empty values are left out of the bundle rather than stored as empty strings.
         */
        private void addNonEmpty(final Bundle extras, final String param, final String value) {
            if (!Strings.isNullOrEmpty(value)) {
                extras.putString(param, value);
            }
        }

        private String getPartner() {
            return context.getResources().getString(2131755043);
        }

        private String getDeviceLocale() {
            // For a default locale of English (United States) this gives "en_US", while the
            // language below gives "en".
            return Locale.getDefault().toString();
        }

        private String getDeviceLanguage() {
            return Locale.getDefault().getLanguage();
        }

        private String getNoAdsConsent() {
            return "1";
        }
    }
}
