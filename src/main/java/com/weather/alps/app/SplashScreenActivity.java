/*
 * Shows a splash screen for a minimum time while it starts a weather refresh and ads setup, then
 * sends the user on through app onboarding or privacy-purpose onboarding to the next screen.
 * onCreate records the start time and reads the launch extras. onStart posts doneSplashing for the
 * remaining time, and onStop cancels it. doneSplashing either moves on at once or starts a
 * GdprOnboardingWaiter, whose setPurposes callback moves on only when purposes are known and the
 * activity is visible. moveOn either starts the chosen intent and finishes, or, when launched for
 * a result, relays the launched activity's result back to the caller.
 */
package com.weather.alps.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.ads.MobileAds;
import com.weather.alps.config.AppPrivacyConfig;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.front.FrontPageActivity;
import com.weather.alps.lifecycle.LifecycleDelegate;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.onboard.OnBoardActivity;
import com.weather.alps.privacy.GdprOnboardingWaiter;
import com.weather.alps.privacy.LiteGdprOnboardingActivity;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.alps.privacy.PurposeHolder;
import com.weather.alps.ui.ToastingWaiter;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.privacy.StatusChecker;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

public class SplashScreenActivity extends TWCBaseActivity {
    private static final String TAG = "SplashScreenActivity";
    private static final String SPLASH_TIME = "SplashScreenActivity.splashTime";
    private static final String NO_DEFAULT_NEXT = "SplashScreenActivity.noDefaultNext";
    private static final String NEXT_INTENT = "SplashScreenActivity.nextIntent";
    /**
     * Tags the activity started in moveOn so onActivityResult can tell its result apart from any
     * other.
     */
    private static final int FIRSTRUN_REQUEST_CODE = 9364;

    private ToastingWaiter toastingWaiter;
    private GdprOnboardingWaiter gdprOnboardingWaiter;
    /**
     * Stays null until the waiter calls setPurposes, and moveOnIfReady treats null as not ready.
     */
    private PurposeHolder purposesToOnboard;

    private boolean forResult;
    private boolean noDefaultNext;
    private Intent nextIntent;

    private Handler handler;
    private long splashScreenTime;
    /**
     * Set once doneSplashing has run, so a later onStart does not post the timer again.
     */
    boolean splashDone;
    long startTime;
    private Runnable splashDoneRunnable;
    /**
     * Passed on to the next screen as an extra in moveOn.
     */
    boolean isWeatherRefreshed;

    /**
     * Relaunches this activity with a zero splash time and no default destination, so a second
     * pass goes straight to doneSplashing. moveOn uses it as the reset intent for privacy
     * onboarding.
     */
    public static Intent getSplashIntent(Context context, Intent nextIntent, int flags) {
        Intent splashIntent = new Intent(context, SplashScreenActivity.class);
        splashIntent.putExtra(SPLASH_TIME, 0);
        splashIntent.putExtra(NO_DEFAULT_NEXT, true);
        splashIntent.putExtra(NEXT_INTENT, nextIntent);
        splashIntent.setFlags(flags);
        return splashIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onCreate");

        // Set this first, before super.onCreate() is called, so that the Activity lifecycle
        // callbacks can use it.
        toastingWaiter = new ToastingWaiter(this);

        super.onCreate(savedInstanceState);

        // If this activity was launched with "startActivityForResult", the result will need to get
        // sent back later.
        forResult = getCallingActivity() != null;
        // Acts as the default result if the activity finishes before moveOn or onActivityResult
        // sets another one.
        if (forResult) {
            setResult(RESULT_CANCELED);
        }

        // Check for an intent to send to.
        Intent intent = getIntent();
        // Only an intent that resolves to one of this app's activities is kept; anything else
        // becomes null.
        nextIntent = ownActivityIntentOrNull(intent.<Intent>getParcelableExtra(NEXT_INTENT));
        noDefaultNext = intent.getBooleanExtra(NO_DEFAULT_NEXT, false);
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onCreate: forResult=%s, intent=%s, intent extras=%s, nextIntent=%s, noDefaultNext=%s",
                forResult, intent, LogUtils.extrasToString(intent), nextIntent, noDefaultNext);

        startTime = SystemClock.uptimeMillis();
        // The extra overrides the integer resource default, and getSplashIntent passes 0 here.
        splashScreenTime = intent.getIntExtra(SPLASH_TIME, getResources().getInteger(2131361814));
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onCreate: start splash timer. startTime=%s, splashScreenTime=%sms", startTime, splashScreenTime);

        doWarmupWork();

        handler = new Handler();
        // A single stored Runnable, so the one onStop removes is the same one onStart posted.
        splashDoneRunnable = this::doneSplashing;

        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onCreate: done");
    }

    /**
     * @return the given intent, if it resolves to an activity of this app, otherwise null.
     */
    private Intent ownActivityIntentOrNull(Intent candidate) {
        if (candidate == null) {
            return null;
        }
        ComponentName component = candidate.resolveActivity(getPackageManager());
        // resolveActivity gives null when nothing handles the intent, and the package check
        // rejects components of other apps.
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_UI, "onCreate: ignoring nextIntent outside this app. nextIntent=%s", candidate);
            return null;
        }
        // Pins the resolved component, so starting the intent later cannot resolve to a different
        // activity.
        candidate.setComponent(component);
        // Clears the URI permission grant flags, so starting the forwarded intent passes on no URI
        // grants from this activity.
        candidate.setFlags(candidate.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return candidate;
    }

    private void doneSplashing() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "doneSplashing: elapsed=%sms", getElapsedTime());
        splashDone = true;

        // On this path moveOn runs with purposesToOnboard still null.
        if (OnBoardActivity.shouldOnboard(this)) {
            // App onboarding comes first; don't wait for the gdpr purposes.
            moveOn();
        } else {
            try {
                AppPrivacyConfig appPrivacyConfig = ConfigManagerManager.getInstance().getAppConfig().getAppPrivacyConfig(this);
                LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "splashDoneRunnable: waiting for privacy purposes.");
                // The waiter reports through setPurposes, which may run after this activity has
                // stopped.
                gdprOnboardingWaiter = new GdprOnboardingWaiter(appPrivacyConfig, toastingWaiter, this::setPurposes,
                        new StatusChecker.LocationStatusChecker(this), new StatusChecker.PersonalizeAdsStatusChecker(this));
                gdprOnboardingWaiter.start(PrivacyKitManager.getInstance().getPrivacyManager());        // start waiting to determine the gdpr status
            } catch (ConfigException e) {
                // Without config, moveOn runs with purposesToOnboard null, the same as the
                // app-onboarding path.
                LogUtils.w(TAG, LoggingMetaTags.TWC_PRIVACY, e, "splashDoneRunnable: no config, treating privacy feature as disabled, skipping.");
                moveOn();
            }
        }
    }

    @Override
    protected LifecycleDelegate getLifecycleDelegate() {
        // The base class forwards onStart, onStop and onDestroy here, which is why toastingWaiter
        // is created before super.onCreate.
        return toastingWaiter;
    }

    private void doWarmupWork() {
        // Check/refresh weather if we have a saved location.
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "doWarmupWork: check/refresh weather");
        // Refreshes only when a saved location exists, and the flag records whether a refresh was
        // started.
        if (LocationManager.getInstance().hasLocation()) {
            FlagshipApplication.getInstance().getWeatherDataManager().doRefresh(new NetworkStatus(getApplicationContext()));
            isWeatherRefreshed = true;
        }

        // Initialize ads during the splash screen.
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "doWarmupWork: initialize ads");
        MobileAds.initialize(this);
    }

    @Override
    public void onStart() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onStart");
        super.onStart();

        // Returns true when purposes arrived while the activity was stopped, so the pending move
        // happens on return.
        if (!moveOnIfReady()) {
            // Display the splash screen for the remaining portion of the required time.
            long remainingSplashDuration = splashScreenTime - getElapsedTime();
            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onResume: remainingSplashDuration=%sms", remainingSplashDuration);

            if (!splashDone) {
                handler.postDelayed(splashDoneRunnable, remainingSplashDuration);    // doneSplashing will be executed when the timer is up (or immediately)
            }
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onResume: done");
    }

    @Override
    public void onStop() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onPause: elapsed=%sms", getElapsedTime());
        // Stops doneSplashing from firing while stopped. splashDone stays false, so onStart
        // reposts it with whatever time remains.
        handler.removeCallbacks(splashDoneRunnable);
        super.onStop();
    }

    /**
     * @return the time since this activity has been created, in milliseconds.
     */
    long getElapsedTime() {
        // uptimeMillis does not count deep sleep, so time spent asleep does not shorten the
        // splash.
        return SystemClock.uptimeMillis() - startTime;
    }

    private void setPurposes(PurposeHolder purposesToOnboard) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_PRIVACY, "setPurposes: purposes=%s", purposesToOnboard);
        this.purposesToOnboard = purposesToOnboard;
        // If the activity is not visible this does nothing yet, and onStart completes the move
        // later.
        moveOnIfReady();
    }

    private boolean moveOnIfReady() {
        if (purposesToOnboard != null && isVisible()) {
            moveOn();
            return true;
        }
        return false;
    }

    /**
     * Finish up and move on to the appropriate activity.
     */
    private void moveOn() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "moveOn: forResult=%s, noDefaultNext=%s, elapsedTime=%sms, nextIntent=%s",
                forResult, noDefaultNext, getElapsedTime(), nextIntent);

        // If there is no next intent, decide where we go
        if ((nextIntent == null) && !forResult) {
            // noDefaultNext is set by getSplashIntent, so a relaunch through the reset intent does
            // not add the front page on its own.
            if (!noDefaultNext) {
                nextIntent = new Intent(this, FrontPageActivity.class);
            }
        }

        if (nextIntent != null) {
            // Added before the onboarding wrappers below replace nextIntent, so the extra rides on
            // the final destination.
            nextIntent.putExtra("com.weather.alps.app.SplashScreenActivity.weather_refreshed", isWeatherRefreshed);
        }

        if (OnBoardActivity.shouldOnboard(this)) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "moveOn: moving on to app onboarding. elapsedTime=%sms, nextIntent=%s", getElapsedTime(), nextIntent);
            // OnBoardActivity chooses the intent to start in place of nextIntent.
            nextIntent = OnBoardActivity.getNextIntent(this, nextIntent);
        } else {
            // A result launch only clears the top, because a new task could not return a result to
            // the caller.
            int flags = forResult ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            Intent resetIntent = getSplashIntent(this, nextIntent, flags);
            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "moveOn: moving on to gdpr onboarding. elapsedTime=%sms, purposesToOnboard=%s, nextIntent=%s, resetIntent=%s, reset extras=%s",
                    getElapsedTime(), purposesToOnboard, nextIntent, resetIntent, LogUtils.extrasToString(resetIntent));
            // resetIntent lets privacy onboarding come back through this activity with nextIntent
            // kept.
            nextIntent = LiteGdprOnboardingActivity.getNextIntent(this, nextIntent, resetIntent, purposesToOnboard);
        }

        if (forResult) {
            // Nowhere left to go: report RESULT_OK to the caller.
            if (nextIntent == null) {
                LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "moveOn: for result. RESULT_OK. finish.");
                setResult(RESULT_OK);
                finish();
            } else {
                LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "moveOn: startActivityForResult");
                startActivityForResult(nextIntent, FIRSTRUN_REQUEST_CODE);
            }
        } else if (nextIntent == null) {
            // A plain launch with no destination at this point has nowhere to go, so it fails
            // loudly.
            throw new IllegalStateException("moveOn: no place to go");
        } else {
            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "moveOn: startActivity");
            startActivity(nextIntent);
            // Finishing keeps the splash screen out of the back stack.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onActivityResult: requestCode=%s, resultCode=%s, data=%s", requestCode, resultCode, data);
        if (requestCode == FIRSTRUN_REQUEST_CODE) {
            // The Activity that was launched returned. Pass its result back to the activity
            // that called this one.
            super.onActivityResult(requestCode, resultCode, data);
            // Relays the launched activity's result code and data unchanged to whoever started
            // this activity.
            setResult(resultCode, data);
            finish();
        } else {
            LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onActivityResult: unexpected request code. requestCode=%s, resultCode=%s", requestCode, resultCode);
        }
    }
}
