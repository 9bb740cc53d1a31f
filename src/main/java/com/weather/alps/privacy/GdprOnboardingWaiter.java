package com.weather.alps.privacy;

import com.google.common.base.Preconditions;
import com.weather.alps.config.AppPrivacyConfig;
import com.weather.alps.ui.Waiter;
import com.weather.privacy.PrivacyManager;
import com.weather.privacy.Purpose;
import com.weather.privacy.StatusChecker;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Asynchronously determine which (if any) advertising and location purposes should be onboarded.
 */
public final class GdprOnboardingWaiter {

    private static final String TAG = "GdprOnboardingWaiter";

    private final boolean isPrivacyFeatureEnabled;
    private final String locPurposeId;
    private final String adPurposeId;
    private final Waiter waiter;
    private final DoneAction doneAction;
    private final StatusChecker locChecker;
    private final StatusChecker adChecker;

    private Purpose locPurpose; // null means no location purpose was found
    private Purpose adPurpose; // null means no ad purpose was found
    /**
     * Boxed on purpose: null means not decided yet, and checkIfDone waits until both flags are
     * non-null.
     */
    private Boolean locPurposeNeedsOnboarding;
    private Boolean adPurposeNeedsOnboarding;
    private PrivacyManager privacyManager;

    /**
     * The feature flag and purpose ids are read once here; later config changes don't affect this
     * instance.
     */
    public GdprOnboardingWaiter(AppPrivacyConfig appPrivacyConfig, Waiter waiter, DoneAction doneAction,
            StatusChecker locChecker, StatusChecker adChecker) {
        this.isPrivacyFeatureEnabled = Preconditions.checkNotNull(appPrivacyConfig).isPrivacyFeatureEnabled();
        this.locPurposeId = appPrivacyConfig.getLocationPurposeId();
        this.adPurposeId = appPrivacyConfig.getAdvertisingPurposeId();
        this.waiter = Preconditions.checkNotNull(waiter);
        this.doneAction = Preconditions.checkNotNull(doneAction);
        this.locChecker = Preconditions.checkNotNull(locChecker);
        this.adChecker = Preconditions.checkNotNull(adChecker);
    }

    /**
     * Determines which purposes need onboarding (if any), and passes them to the callback
     * specified in the constructor.
     */
    public void start(Single<PrivacyManager> privacyManagerSingle) {
        // If the feature is off, then just continue the flow without any purposes to be onboarded.
        if (!isPrivacyFeatureEnabled) {
            // Called synchronously from start, before any privacy manager is awaited.
            doneAction.done(new PurposeHolder(null, null));
            return;
        }

        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "start: waiting for privacy manager");
        // From here the steps form a chain: manager, then purposes, then the location prompt
        // check, then the advertising prompt check. Each step starts the next from its callback.
        waiter.waitSingle(privacyManagerSingle, this::gotPrivacyManager, this::noPrivacyManager);
    }

    /**
     * Calls the callback specified in the constructor if we've got the necessary data to build the
     * purpose list.  This method will be called multiple times, and we'll wait until we've gotten
     * the data to call the doneAction callback.
     */
    private void checkIfDone() {
        // Location is decided before advertising in the chain, and the error paths set both, so
        // the two flags are non-null together only at the end of a chain.
        if (locPurposeNeedsOnboarding == null || adPurposeNeedsOnboarding == null) {
            // Haven't gotten both responses, keep waiting for more data.
            return;
        }

        // A purpose that was found but needs no prompt is passed as null, the same as one that was
        // not found.
        doneAction.done(new PurposeHolder(locPurposeNeedsOnboarding ? locPurpose : null,
                adPurposeNeedsOnboarding ? adPurpose : null));
    }

    private void gotPrivacyManager(PrivacyManager manager) {
        privacyManager = manager;
        // privacyManager must be stored before the purposes arrive, because getShouldPrompt uses
        // it.
        waiter.waitSingle(privacyManager.getPurposes(), this::gotPurposes, this::noPurposes);
    }

    /**
     * In error cases, just let the flow continue without onboarding.
     */
    private void noPrivacyManager(Throwable t) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, t, "noPrivacyManager: unexpected exception=%s", t.getMessage());
        // Both flags are set at once so checkIfDone reports nothing to onboard.
        locPurposeNeedsOnboarding = false;
        adPurposeNeedsOnboarding = false;
        checkIfDone();
    }

    private void gotPurposes(Iterable<Purpose> purposes) {
        for (Purpose purpose : purposes) {
            // Null entries in the list are skipped.
            if (purpose == null) {
                continue;
            }

            // Not else-if: a purpose matching both ids is kept as both. If several purposes share
            // an id, the last one wins.
            if (locPurposeId.equals(purpose.getId())) {
                // We've been told to care about this location purpose.  Save it for later.
                locPurpose = purpose;
            }
            if (adPurposeId.equals(purpose.getId())) {
                // We've been told to care about this advertising purpose.  Save it for later.
                adPurpose = purpose;
            }
        }

        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "gotPurposes: locPurpose=%s, adPurpose=%s", locPurpose, adPurpose);
        handleLocPurpose();
    }

    /**
     * In error cases, just let the flow continue without onboarding.
     */
    private void noPurposes(Throwable t) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, t, "noPurposes: unexpected exception=%s", t.getMessage());
        locPurposeNeedsOnboarding = false;
        adPurposeNeedsOnboarding = false;
        checkIfDone();
    }

    /**
     * Location is checked before advertising, so at most one prompt-required request is pending at
     * a time.
     */
    private void handleLocPurpose() {
        if (locPurpose != null) {
            getShouldPrompt(locPurpose, locChecker, this::gotLocPromptAnswer, this::noLocPromptAnswer);
            return;
        }

        // Didn't care about this purpose.  Thus, we don't need to onboard it.
        locPurposeNeedsOnboarding = false;
        handleAdPurpose();
    }

    private void getShouldPrompt(Purpose purpose, StatusChecker statusChecker, Consumer<Boolean> callback,
            Consumer<Throwable> errorCallback) {
        Single<Boolean> isNeeded = privacyManager.isPromptRequired(purpose.getId(), statusChecker);
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "getShouldPrompt: statusChecker=%s", statusChecker);
        waiter.waitSingle(isNeeded, callback, errorCallback);
    }

    private void gotLocPromptAnswer(Boolean shouldPrompt) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "gotLocPromptAnswer: shouldPrompt=%s", shouldPrompt);

        locPurposeNeedsOnboarding = shouldPrompt;
        handleAdPurpose();
    }

    /**
     * In error cases, just let the flow continue without onboarding the location purpose.
     */
    private void noLocPromptAnswer(Throwable t) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, t, "noLocPromptAnswer: unexpected exception=%s", t.getMessage());
        // Only the location flag is cleared; the advertising check still runs.
        locPurposeNeedsOnboarding = false;
        handleAdPurpose();
    }

    private void handleAdPurpose() {
        if (adPurpose != null) {
            getShouldPrompt(adPurpose, adChecker, this::gotAdPromptAnswer, this::noAdPromptAnswer);
            return;
        }

        // Didn't care about this purpose.  Thus, we don't need to onboard it.
        adPurposeNeedsOnboarding = false;
        checkIfDone();
    }

    private void gotAdPromptAnswer(Boolean shouldPrompt) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "gotAdPromptAnswer: shouldPrompt=%s", shouldPrompt);

        adPurposeNeedsOnboarding = shouldPrompt;
        checkIfDone();
    }

    /**
     * In error cases, just let the flow continue without onboarding the advertising purpose.
     */
    private void noAdPromptAnswer(Throwable t) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, t, "noAdPromptAnswer: unexpected exception=%s", t.getMessage());
        adPurposeNeedsOnboarding = false;
        checkIfDone();
    }

    /**
     * Receives the result; each PurposeHolder field is null unless that purpose needs onboarding.
     */
    public interface DoneAction {
        void done(PurposeHolder purposeHolder);
    }

}
