/*
 * Shows a swipeable set of onboarding pages once per onboarding version and then hands off to the
 * privacy onboarding flow. The static shouldOnboard decides whether onboarding is due, and
 * getNextIntent wraps the destination intent as an extra that moveOn reads back later. On the last
 * page the OK button records the version as seen and starts a GdprOnboardingWaiter. That waiter
 * reports back through setPurposes, and moveOnIfReady proceeds only once purposes have arrived and
 * isVisible() is true; onStart retries the same check. When started for a result, the activity
 * forwards the result of the privacy screen to its own caller; otherwise it starts the next screen
 * and finishes.
 */
package com.weather.alps.onboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.app.SplashScreenActivity;
import com.weather.alps.app.TWCBaseActivity;
import com.weather.alps.config.AppPrivacyConfig;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.lifecycle.LifecycleDelegate;
import com.weather.alps.privacy.GdprOnboardingWaiter;
import com.weather.alps.privacy.LiteGdprOnboardingActivity;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.alps.privacy.PurposeHolder;
import com.weather.alps.ui.ToastingWaiter;
import com.weather.privacy.StatusChecker;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;
import com.weather.util.prefs.TwcPrefs.Keys;
import com.weather.util.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

import static com.weather.util.log.LoggingMetaTags.TWC_ONBOARDING;
import static com.weather.util.log.LoggingMetaTags.TWC_PRIVACY;

/**
 * Show onboard screens a single time when the app is started.
 * Decides whether onboarding should happen at all.
 * Determines if there is a calling activity for this activity (startActivityForResult)
 * and ensures if there is a calling activity for result then OnBoardActivity will set a result and finish.
 * If there is no calling activity, then this class will start the next activity and finish.
 */
public class OnBoardActivity extends TWCBaseActivity {

    private static final String CLASS_NAME = "OnBoardActivity";

    // Determines whether onboarding should show.
    private static final int WILL_ONBOARD = R.bool.onboard_will_onboard;

    // Add 1 to this value (or increment the value per regular build resource semantics) whenever we want to re-show it
    private static final int CURRENT_ONBOARDING_VERSION = R.integer.onboard_current_version;

    /**
     * Extra key under which getNextIntent stores the destination intent; moveOn reads it back with
     * getParcelableExtra.
     */
    private static final String NEXT_INTENT_KEY = "OnBoardActivity.nextIntent";

    /**
     * Request code for the privacy onboarding screen; onActivityResult forwards a result only when
     * the code matches this one.
     */
    private static final int GDPR_ONBOARDING_REQUEST_CODE = 7722;

    private ToastingWaiter toastingWaiter;
    /**
     * True when this activity was launched with startActivityForResult. It decides the intent
     * flags and whether moveOn finishes with a result or starts a new task.
     */
    private boolean forResult;
    private final List<ImageView> indicatorViews = new ArrayList<>();

    /**
     * Stays null until the privacy waiter calls setPurposes; moveOnIfReady treats null as not
     * ready.
     */
    private PurposeHolder purposesToOnboard;
    private Button okButton;
    private GdprOnboardingWaiter gdprOnboardingWaiter;
    /**
     * Page last selected in the pager, which starts at 0 on a new instance. It is package-private,
     * not private.
     */
    int pageIndex;

    /**
     * Checks whether onboarding is enabled and the current onboarding version has not been seen yet.
     * @return true to use this activity, false otherwise
     */
    public static boolean shouldOnboard(final Context context) {
        // Example: if the version resource is 2 and the stored value is 1, onboarding shows; after
        // OK stores 2, it is skipped. A missing pref reads as 0, so any version of 1 or more shows
        // once.
        final Resources resources = context.getResources();
        final int current = resources.getInteger(CURRENT_ONBOARDING_VERSION);
        final boolean entryFilterPass = resources.getBoolean(WILL_ONBOARD);
        final int alreadySeen = TwcPrefs.getInstance().getInt(Keys.ONBOARDING_VERSION_SEEN, 0);
        final boolean result = entryFilterPass && alreadySeen < current;

        if (result) {
            LogUtils.d(CLASS_NAME, TWC_ONBOARDING, "getNextIntent: will show, current=%s, already seen=%s", current, alreadySeen);
        } else {
            LogUtils.d(CLASS_NAME, TWC_ONBOARDING, "getNextIntent: skipping, current=%s, already seen=%s", current, alreadySeen);
        }
        return result;
    }

    public static Intent getNextIntent(final Context caller, final Intent nextIntent) {
        final Intent intent = new Intent(caller, OnBoardActivity.class);
        intent.putExtra(OnBoardActivity.NEXT_INTENT_KEY, nextIntent);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // getLifecycleDelegate returns this field, so it is assigned before super.onCreate runs.
        toastingWaiter = new ToastingWaiter(this);
        super.onCreate(savedInstanceState);
        forResult = getCallingActivity() != null;
        // Defaults the caller's result to cancelled; moveOn or onActivityResult replaces it on the
        // normal paths.
        if (forResult) {
            setResult(RESULT_CANCELED);
        }

        // On this path moveOn runs with purposesToOnboard still null, and onCreate then carries on
        // building the layout.
        if (!shouldOnboard(this)) {
            // onboarding is not needed, so move on right away
            moveOn();
        }

        final int current = getResources().getInteger(CURRENT_ONBOARDING_VERSION);
        final int alreadySeen = TwcPrefs.getInstance().getInt(Keys.ONBOARDING_VERSION_SEEN, 0);
        LogUtils.d(CLASS_NAME, TWC_ONBOARDING, "onCreate: current=%s, already seen=%s", current, alreadySeen);

        // Lets the content draw behind the system bars on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_onboard);

        final View rootView = Preconditions.checkNotNull(findViewById(R.id.main_container));
        GradientUtils.applyBackgroundInfo(rootView, null, GradientUtils.getBackgroundInfo(this, 32, true), 0, getResources().getColor(R.color.lollipopStatusBar));


        final int numSections = getResources().getInteger(R.integer.onboard_num_sections);
        final ViewGroup indicatorContainer = findViewById(R.id.indicator_container);
        // Each dot is an 8dp square with an 8dp right margin, and every dot shares the same
        // LayoutParams. For example, 3 sections give 3 dots.
        final int indicatorPixels = UIUtils.convertDpToIntPixel(this, 8);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorPixels, indicatorPixels);
        params.setMargins(0, 0, indicatorPixels, 0);
        for (int i = 0; i < numSections; i++) {
            final ImageView indicatorImage = new ImageView(this);
            indicatorImage.setLayoutParams(params);
            indicatorContainer.addView(indicatorImage);
            indicatorViews.add(indicatorImage);
        }
        okButton = findViewById(R.id.onboard_ok);
        // The button is disabled and hidden first so that a second tap cannot start another
        // waiter. The stored version then makes shouldOnboard return false on later launches.
        okButton.setOnClickListener(v -> {
            okButton.setClickable(false);
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
            TwcPrefs.getInstance().edit().putInt(Keys.ONBOARDING_VERSION_SEEN, current).apply();

            try {
                AppPrivacyConfig appPrivacyConfig = ConfigManagerManager.getInstance().getAppConfig().getAppPrivacyConfig(OnBoardActivity.this);
                LogUtils.d(CLASS_NAME, TWC_PRIVACY, "okButtonClickListener: waiting for privacy purposes.");
                // setPurposes is the callback. When it fires, moveOn runs at once if isVisible()
                // is true, or later from onStart.
                gdprOnboardingWaiter = new GdprOnboardingWaiter( appPrivacyConfig, toastingWaiter,
                        OnBoardActivity.this::setPurposes, new StatusChecker.LocationStatusChecker(OnBoardActivity.this), new StatusChecker.PersonalizeAdsStatusChecker(OnBoardActivity.this));
                gdprOnboardingWaiter.start(PrivacyKitManager.getInstance().getPrivacyManager());
            } catch (final ConfigException e) {
                // if the configuration indicates there is no privacy feature, then we give up and move on
                LogUtils.w(CLASS_NAME, TWC_PRIVACY, e, "okButtonClickListener: no config, treating privacy feature as disabled, skipping.");
                // Without privacy config no purposes are gathered, so moveOn runs with
                // purposesToOnboard null.
                moveOn();
            }
        });
        final SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(numSections, getSupportFragmentManager());
        final ViewPager mViewPager = findViewById(R.id.onboard_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new OnBoardPageChangeListener());
        // pageIndex is not read from savedInstanceState here, so a new instance opens on page 0.
        mViewPager.setCurrentItem(pageIndex);

        // The page listener fires only on changes, so the starting page's dots and button are set
        // here directly.
        updateIndicators(pageIndex);
    }



    @Override
    protected LifecycleDelegate getLifecycleDelegate() {
        // The base activity's lifecycle hooks are delegated to the same ToastingWaiter that the
        // privacy waiter receives.
        return toastingWaiter;
    }

    private final class OnBoardPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            pageIndex = position;
            updateIndicators(position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    }

    /**
     * The last page hides every dot and shows OK; any other page shows all dots with only the
     * current one marked selected. Example: with 3 sections, position 1 highlights the middle dot,
     * and position 2 shows OK.
     */
    void updateIndicators(final int position) {
        if (position == indicatorViews.size() - 1) {
            for (ImageView indicatorView : indicatorViews) {
                indicatorView.setVisibility(View.GONE);
            }
            okButton.setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < indicatorViews.size(); i++) {
                final ImageView indicatorView = indicatorViews.get(i);
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setBackgroundResource(i == position ? R.drawable.onboard_indicator_selected : R.drawable.onboard_indicator_unselected);
            }
            okButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "onStart");
        super.onStart();
        // Covers purposes that arrived while the activity was stopped, because setPurposes could
        // not move on then.
        moveOnIfReady();
    }

    @Override
    public void onStop() {
        LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // swallow
    }

    /**
     * Invoked by GdprOnboardingWaiter with the purposes still to onboard. It stores them and then
     * tries to move on.
     */
    private void setPurposes(final PurposeHolder purposeHolder) {
        LogUtils.d(CLASS_NAME, TWC_PRIVACY, "setPurposes: locPurpose=%s, adPurpose=%s", purposeHolder.locPurpose, purposeHolder.adPurpose);
        purposesToOnboard = purposeHolder;
        moveOnIfReady();
    }

    private void moveOnIfReady() {
        // Both conditions are needed. Purposes alone are not enough while isVisible() is false; in
        // that case onStart calls this again.
        if (purposesToOnboard != null && isVisible()) {
            moveOn();
        }
    }

    private void moveOn() {
        final Intent nextIntent = getIntent().getParcelableExtra(NEXT_INTENT_KEY);
        // A caller waiting for a result keeps its task, so only CLEAR_TOP is used; otherwise
        // NEW_TASK is added as well.
        final int flags = forResult ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        final Intent reset = SplashScreenActivity.getSplashIntent(this, nextIntent, flags);
        // The splash reset intent travels inside the privacy onboarding intent. A null result from
        // LiteGdprOnboardingActivity.getNextIntent is handled below.
        final Intent intent = LiteGdprOnboardingActivity.getNextIntent(this, nextIntent, reset, purposesToOnboard);
        LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "moveOn: moving on to gdpr onboarding. purposesToOnboard=%s, nextIntent=%s, resetIntent=%s, reset extras=%s",
                purposesToOnboard, intent, reset, LogUtils.extrasToString(reset));

        // With a caller, a null intent finishes with RESULT_OK; otherwise the privacy screen is
        // started for a result, which onActivityResult passes on. Without a caller, a null intent
        // throws because there is nowhere to go.
        if (forResult) {
            if (intent == null) {
                LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "moveOn: for result. RESULT_OK. finish.");
                setResult(RESULT_OK);
                finish();
            } else {
                LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "moveOn: startActivityForResult");
                startActivityForResult(intent, GDPR_ONBOARDING_REQUEST_CODE);
            }
        } else {
            if (intent != null) {
                LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "moveOn: startActivity");
                startActivity(intent);
                finish();
            } else {
                throw new IllegalStateException("moveOn: no place to go");
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "onActivityResult: requestCode=%s, resultCode=%s, data=%s", requestCode, resultCode, data);

        // Passes the privacy screen's result code and data straight through to this activity's own
        // caller, then finishes.
        if (requestCode == GDPR_ONBOARDING_REQUEST_CODE) {
            setResult(resultCode, data);
            finish();
        } else {
            LogUtils.d(CLASS_NAME, LoggingMetaTags.TWC_UI, "onActivityResult: unexpected request code. requestCode=%s, resultCode=%s", requestCode, resultCode);
        }
    }

    /**
     * Supplies numSections pages, and each position maps to OnBoardFragment.newInstance(position).
     */
    private static final class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final int numSections;

        SectionsPagerAdapter(final int numSections, final FragmentManager fm) {
            super(fm);
            this.numSections = numSections;
        }

        @Override
        public Fragment getItem(final int position) {
            // getItem is called to instantiate the fragment for the given page.
            return OnBoardFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return numSections;
        }
    }
}
