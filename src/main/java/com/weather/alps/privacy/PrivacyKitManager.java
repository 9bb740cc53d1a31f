package com.weather.alps.privacy;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.weather.privacy.R;
import com.weather.alps.config.AppPrivacyConfig;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.ups.ProfileKitManager;
import com.weather.privacy.ConsentProvider;
import com.weather.privacy.PrivacyKit;
import com.weather.privacy.PrivacyKitConfig;
import com.weather.privacy.PrivacyManager;
import com.weather.privacy.PrivacyManagerFactory;
import com.weather.privacy.PrivacyPolicy;
import com.weather.privacy.Purpose;
import com.weather.privacy.PurposeIdProvider;
import com.weather.privacy.StatusChecker;
import com.weather.privacy.fakes.InMemoryConsentProvider;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of singleton PrivacyManager and provides convenience method to get to it.
 */
public final class PrivacyKitManager {

    private static final String TAG = "PrivacyKitManager";

    /**
     * Written only in buildPrivacyManagerSingle. privacyFeatureEnabled is set whenever the config
     * loads; the ids are set only when the feature is enabled. Until then they keep their defaults
     * of null and false.
     */
    private String appId;
    private String setId;
    private String locationPurposeId;
    private String adPurposeId;
    private boolean privacyFeatureEnabled;
    /**
     * Synchronize code accessing {@link #pmSingle}
     */
    private final Object privacyManagerLock = new Object();
    /**
     * Do not use this directly, use {@link #getPrivacyManager()} instead.
     */
    private Single<PrivacyManager> pmSingle;

    /**
     * Cached copy of the purposes returned by the PrivacyManager.  It is populated after the
     * PrivacyManager has asynchronously initialized, and is empty until then.
     */
    private volatile List<Purpose> stashedPurposeList = ImmutableList.of();

    /** Lazily created, thread-safe singleton. */
    public static PrivacyKitManager getInstance() {
        return PrivacyKitManagerLazyHolder.INSTANCE;
    }

    /**
     * Initialization-on-demand holder, so the instance is created only when getInstance() is first called.
     */
    private static final class PrivacyKitManagerLazyHolder {
        static final PrivacyKitManager INSTANCE = new PrivacyKitManager();
    }

    /**
     * @return cached {@link Single} source of a <code>PrivacyManager</code>.
     * @throws IllegalStateException if {@link #buildPrivacyManagerSingle(Context)} has not been called yet.
     */
    public Single<PrivacyManager> getPrivacyManager() {
        synchronized (privacyManagerLock) {
            // Fails fast with IllegalStateException when buildPrivacyManagerSingle has not run.
            Preconditions.checkState(pmSingle != null);
            return pmSingle;
        }
    }

    /**
     * Waits briefly for the PrivacyManager.  The ad purpose is only checked with
     * PrivacyManager.isAuthorized() if it is in {@link #stashedPurposeList}.
     *
     * @return whether or not we have ad consent.
     */
    public boolean hasAdConsent() {
        if (!privacyFeatureEnabled) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "hasAdConsent: privacy feature disabled, assuming ad consent");
            return true;
        }
        // Blocks the calling thread for at most 100 ms; a timeout or error yields null.
        PrivacyManager privacyManager = blockingGetPrivacyManager(100, TimeUnit.MILLISECONDS);
        if (privacyManager == null) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_PRIVACY, "hasAdConsent: can't get privacy manager, assuming no ad consent");
            return false;
        }
        // Reached when the feature is on but the config gave no advertising purpose id.
        if (adPurposeId == null) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "hasAdConsent: no ad purpose id, assuming ad consent");
            return true;
        }
        boolean hasStashedAdPurpose = hasStashedPurpose(adPurposeId);
        // Consent is assumed unless the ad purpose is in the stashed list. Before the stash is
        // filled the list is empty, so this returns true without asking the manager. The no-op
        // manager also answers true.
        boolean hasAdConsent = !hasStashedAdPurpose || privacyManager.isAuthorized(ImmutableList.of(adPurposeId));
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "hasAdConsent: hasStashedAdPurpose=%s, hasAdConsent=%s",
                hasStashedAdPurpose, hasAdConsent);
        return hasAdConsent;
    }

    /**
     * @return the PrivacyManager, or <code>null</code> if the timeout is exceeded or it otherwise can't be gotten.
     */
    private PrivacyManager blockingGetPrivacyManager(long timeout, TimeUnit timeUnit) {
        try {
            // The Single is cached, so once it has succeeded this returns at once without waiting.
            return getPrivacyManager()
                    .timeout(timeout, timeUnit)
                    .blockingGet();
        } catch (RuntimeException e) {
            String errorName = e.getClass().getSimpleName() + ": \"" + e.getMessage() + "\"";
            LogUtils.w(TAG, LoggingMetaTags.TWC_PRIVACY, "blockingGetPrivacyManager: could not get privacy manager: %s", errorName);
            return null;
        }
    }

    private boolean hasStashedPurpose(String adPurposeId) {
        // Linear scan over whatever getPurposes last returned to the success logger.
        for (Purpose purpose: stashedPurposeList) {
            if (adPurposeId.equals(purpose.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the singleton privacy manager in {@link #pmSingle} that other classes
     * request via {@link #getPrivacyManager()} when needed.  A no-op privacy manager is used when the
     * feature is disabled or its config is not available.
     *
     * @param applicationContext
     */
    public void buildPrivacyManagerSingle(Context applicationContext) {
        // Each call builds a new Single and replaces pmSingle; callers already holding the old
        // Single keep it.
        synchronized (privacyManagerLock) {
            // Fallback when the profile kit can't be set up: consents are held in memory only.
            ConsentProvider consentRepository = new InMemoryConsentProvider();

            try {
                consentRepository = ProfileKitManager.getProfileKitUps(applicationContext).getConsentRepository();
            } catch (ConfigException e) {
                LogUtils.w(TAG, LoggingMetaTags.TWC_PRIVACY,
                        "Cannot initialize profile kit (app config not available), using in-memory ConsentProvider. Nothing will be stored in UPS backend.");
            }

            try {
                AppPrivacyConfig appPrivacyConfig =
                        ConfigManagerManager.getInstance().getAppConfig().getAppPrivacyConfig(applicationContext);
                // A config that loads sets the flag even when it is false; a ConfigException
                // leaves it unchanged.
                privacyFeatureEnabled = appPrivacyConfig.isPrivacyFeatureEnabled();

                if (privacyFeatureEnabled) {
                    locationPurposeId = appPrivacyConfig.getLocationPurposeId();
                    adPurposeId = appPrivacyConfig.getAdvertisingPurposeId();

                    PrivacyKitConfig privacyKitConfig = appPrivacyConfig.getPrivacyKitConfig();
                    PrivacyKit privacyKit = new PrivacyKit();
                    PrivacyManagerFactory factory = privacyKit.getPrivacyManagerFactory(applicationContext, privacyKitConfig);

                    appId = applicationContext.getString(R.string.privacy_policy_app_id);
                    setId = applicationContext.getString(R.string.privacy_policy_set_id);

                    // subscribeOn moves the build off the caller's thread. doOnSuccess and
                    // doOnError come before onErrorReturnItem, so a failure is logged and then
                    // replaced by a no-op manager. Subscribers never see the error, and the
                    // fallback is never passed to onSuccessLogger.
                    Single<PrivacyManager> pm = factory.buildPrivacyManager(consentRepository, appId, setId)
                            .flatMap(manager -> manager.updateConsentsForCurrentDeviceSettings(appPrivacyConfig).toSingleDefault(manager))
                            .subscribeOn(Schedulers.io())
                            .doOnSuccess(this::onSuccessLogger)
                            .doOnError(this::onErrorLogger)
                            .onErrorReturnItem(new NoopPrivacyManager());
                    setPrivacyManagerSingle(pm);
                } else {
                    PrivacyManager noopPrivacyManager = new NoopPrivacyManager();
                    setPrivacyManagerSingle(Single.just(noopPrivacyManager));
                    LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "feature disabled, PrivacyManager stubbed.");
                }
            } catch (ConfigException e) {
                PrivacyManager noopPrivacyManager = new NoopPrivacyManager();
                setPrivacyManagerSingle(Single.just(noopPrivacyManager));
                LogUtils.w(TAG, LoggingMetaTags.TWC_PRIVACY,
                        "No AppPrivacyConfig: unable to determine feature config, assuming disabled, PrivacyManager stubbed.");
            }
        }
    }

    private void setPrivacyManagerSingle(Single<PrivacyManager> pmSingle) {
        // cache() makes the build run once and replays its result to every subscriber.
        // getPrivacyManager() re-enters privacyManagerLock, which works because Java monitors are
        // reentrant.
        this.pmSingle = Preconditions.checkNotNull(pmSingle).cache();
        // Subscribe here to cause the Single to evaluate itself even if getPrivacyManager isn't
        // called.  It'll just cache the result.  Without this call, the Single won't evaluate
        // itself until the first time that getPrivacyManager() is called, which might be quite some
        // time (if ever).  With this, we'll initialize PrivacyManager so that it can call back at
        // any time to the cached callbacks (i.e. the privacy UI).
        getPrivacyManager().subscribe();
    }

    /**
     * The Disposable returned by subscribe below is not kept; this suppresses the lint warning for
     * that.
     */
    @SuppressLint("CheckResult")
    private void onSuccessLogger(PrivacyManager privacyManager) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("appId: ").append(appId).append(", ")
                .append("setId=").append(setId).append(", ");
        // Country, policy and purposes are fetched in sequence. The purposes are stashed only if
        // the first two succeed; otherwise stashedPurposeList stays empty and hasAdConsent keeps
        // assuming consent.
        privacyManager.getCountry()
                .flatMap(country -> {
                    stringBuilder.append("country=").append(country).append(", ");
                    return privacyManager.getPrivacyPolicy();
                })
                .flatMap(privacyPolicy -> {
                    stringBuilder.append("policy=").append(privacyPolicy).append('\n');
                    return privacyManager.getPurposes();
                })
                .map(purposes -> {
                    // Cache for future use.
                    PrivacyKitManager.this.stashedPurposeList = purposes;

                    // Dump all purposes for reference.
                    for (Purpose purpose : purposes) {
                        stringBuilder.append(purpose.getTitle()).append("\n")
                                .append(" ID: ").append(purpose.getId()).append("\n")
                                .append(" Short Desc: ").append(purpose.getShortDescription()).append('\n');
                    }

                    // Print entitlements.
                    ImmutableList<String> locationPurposeIdList = ImmutableList.of(locationPurposeId);
                    ImmutableList<String> adPurposeIdList = ImmutableList.of(adPurposeId);
                    stringBuilder
                            .append("Authorized for location purpose=").append(privacyManager.isAuthorized(locationPurposeIdList)).append(", ")
                            .append("Authorized for ads purpose=").append(privacyManager.isAuthorized(adPurposeIdList));
                    return stringBuilder.toString();
                })
                .subscribe(
                        msg -> LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "onSuccessLogger: %s", msg),
                        t -> LogUtils.w(TAG, LoggingMetaTags.TWC_PRIVACY, "Error during onSuccessLogger logging buildPrivacyManager response: %s", t)
                );
    }

    private void onErrorLogger(Throwable t) {
        LogUtils.w(TAG, LoggingMetaTags.TWC_PRIVACY, t, "Unable to build privacy manager. PrivacyManager stubbed. t=%s", t);
    }

    /**
     * Empty implementation: no purposes, exempt policy, never prompts,
     * isAuthorized() always true and every update is a successful no-op.
     */
    private static final class NoopPrivacyManager implements PrivacyManager {
        @Override
        public Single<List<Purpose>> getPurposes() {
            // An empty list means GdprOnboardingWaiter finds neither purpose and onboards nothing.
            return Single.just(ImmutableList.of());
        }

        @Override
        public Single<String> getCountry() {
            return Single.just(Locale.getDefault().getCountry());
        }

        @Override
        public Single<PrivacyPolicy> getPrivacyPolicy() {
            return Single.just(PrivacyPolicy.EXEMPT);
        }

        @Override
        public Single<Boolean> isPromptRequired(String s, StatusChecker statusChecker) {
            return Single.just(false);
        }

        @Override
        public Completable updateConsentsForCurrentDeviceSettings(PurposeIdProvider purposeIdProvider) {
            return Completable.complete();
        }

        @Override
        public Completable onCompletedOnboarding(String s) {
            return Completable.complete();
        }

        @Override
        public boolean isAuthorized(List<String> privacyList) {
            return true;
        }
    }

}
