/*
 * Builds a developer test-mode settings screen from a preference XML resource and attaches a
 * handler to each preference found there. Handlers write values into the app's preference stores,
 * open dialogs or child fragments that show diagnostic data, or trigger one-shot actions such as
 * clearing caches, cancelling jobs or restarting the process. Work that may block, such as the UPS
 * profile lookup and the consent and profile operations, runs off the main thread, either on a
 * plain thread or on the RxJava io scheduler, and returns to the main thread before it touches
 * views. RxJava subscriptions share one CompositeDisposable that is cleared in onPause. The root
 * view captured in onCreateView anchors the Snackbar that reports sent alerts.
 */
package com.weather.alps.testmode;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.weather.alps.R;
import com.weather.alps.ads.config.AdUtils;
import com.weather.alps.config.AppPrivacyConfig;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.config.HasIntValue;
import com.weather.alps.config.MeshMode;
import com.weather.alps.config.MeshPower;
import com.weather.alps.front.FrontPageTooltip;
import com.weather.alps.front.daily.DailyTooltip;
import com.weather.alps.front.hourly.HourlyTooltip;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.mesh.MeshControlJobIntentService;
import com.weather.alps.mesh.MeshUtils;
import com.weather.alps.processvulture.ProcessVulture;
import com.weather.alps.push.ProductType;
import com.weather.alps.push.PushUtils;
import com.weather.alps.push.TestModeSettingsAlertGenerator;
import com.weather.alps.tooltip.CountingTooltipStoreFactory;
import com.weather.alps.tooltip.StandardCountingTooltipStoreFactory;
import com.weather.alps.ups.UpsAccountManager;
import com.weather.alps.ups.UpsSyncUpJobIntentService;
import com.weather.alps.ups.dsx.UpsProfile;
import com.weather.alps.ups.exception.TransientHttpResponseException;
import com.weather.alps.ups.exception.UpsUnrecoverableException;
import com.weather.android.profilekit.ups.Ups;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.lbs.LbsJobIntentService;
import com.weather.privacy.PrivacyKit;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.app.FragmentHelper;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;
import com.weather.util.prefs.TwcPrefs;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Preference screen for test mode. Every handler is installed once in onCreatePreferences and then
 * reads or writes shared singletons, so the fragment itself keeps little state: the two alert
 * generators, the disposable container and the root view.
 */
@SuppressLint("SetTextI18n")
public final class TestModeFragment extends PreferenceFragmentCompat {

    private static final String LOG_TAG = "TestModeFragment";

    /**
     * Handle on TwcPrefs used by the server, onboarding and smart-ratings handlers and by
     * setPreference.
     */
    final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();
    // for notification test stuff:
    private final TestModeSettingsAlertGenerator alertGenerator = new TestModeSettingsAlertGenerator(AbstractTwcApplication.getAppContext(), LocationManager.getInstance(), false);
    /**
     * Differs from the generator above only in its final constructor argument, true instead of
     * false. It feeds the mesh-alert dialog, while the first one feeds the regular alert dialog.
     */
    private final TestModeSettingsAlertGenerator meshAlertGenerator = new TestModeSettingsAlertGenerator(AbstractTwcApplication.getAppContext(), LocationManager.getInstance(), true);
    /**
     * Holds the RxJava subscriptions for consent and UPS profile work. onPause clears it, which
     * disposes any subscription still running, so its callbacks no longer update the preferences
     * or show toasts once the screen is paused.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Root view captured in onCreateView. AlertsOnClickListener uses it as the Snackbar anchor, so
     * it must be set before any alert result is shown.
     */
    View fragView;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Without an attached activity the method returns before the XML is inflated, and the
        // screen stays empty.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The title is set only when both the platform action bar and the resources are available.
        final ActionBar actionBar = activity.getActionBar();
        final Resources resources = activity.getResources();
        if (actionBar != null && resources != null) {
            actionBar.setTitle(resources.getString(R.string.prefs_title));
        }
        // Preferences must be inflated before the lookups below. Any key missing from prefs_test
        // yields null, and every add* helper checks for null before installing its handler.
        addPreferencesFromResource(R.xml.prefs_test);
        
        final Preference testDsxServer = findPreference("test_dsx_turbo");
        final Preference testProfileServer = findPreference("test_dsx_secure");
        final Preference testConfig = findPreference("test_config");
        final Preference testConfigDebug = findPreference("debug_config");
        // These casts assume the keys are declared as checkbox preferences in the XML. A different
        // preference type there would throw ClassCastException during screen creation.
        final CheckBoxPreference fastInterval = (CheckBoxPreference) findPreference("fast_config");
        final CheckBoxPreference disablePrivacyKitCache = (CheckBoxPreference) findPreference("disable_privacykit_cache");
        final Preference testNotifications = findPreference("test_alerts");
        final Preference testMeshNotifications = findPreference("test_mesh_alerts");
        final Preference debugJobs = findPreference("debug_jobs");
        final CheckBoxPreference fastJobs = (CheckBoxPreference) findPreference("fast_jobs");
        final Preference deviceInfo = findPreference("device_info");
        final Preference testMemory = findPreference("test_memory");
        final Preference testFonts = findPreference("test_fonts");
        final Preference testIcons = findPreference("test_icons");
        final Preference testTzRule = findPreference("test_zones");
        final Preference debugProfile = findPreference("debug_profile");
        final Preference adConfig = findPreference("ad_config");
        final Preference meshMode = findPreference("mesh_mode");
        final CheckBoxPreference lbsFastInterval = (CheckBoxPreference) findPreference("lbs_fast_interval");
        final Preference clearLbsCache = findPreference("clear_lbs_cache");
        final Preference convertFavoritesToRecents = findPreference("convert_favorites_to_recents");
        final Preference resetTips = findPreference("clear_tips");
        final Preference resetOnboarding = findPreference("clear_onboarding");
        final Preference clearLocalConsents = findPreference("clear_local_consents");
        final Preference deleteUpsProfile = findPreference("delete_ups_profile");
        final Preference clearGdprPolicyCache = findPreference("clear_gdpr_policy_cache");
        final Preference resetSmartRatings = findPreference("clear_smart_ratings");
        final Preference cancelJobs = findPreference("cancel_jobs");
        final Preference restartApp = findPreference("restart_app");
        final Preference nukeApp = findPreference("nuke_app");

        // The final flag selects the branch in setPreference. False stores the data server
        // together with its turbo name. True stores the profile server and repoints the UPS
        // account manager.
        addServerListener(testDsxServer, TwcPrefs.Keys.DSX_DATA_SERVER, false);
        addServerListener(testProfileServer, TwcPrefs.Keys.DSX_PROFILE_SERVER, true);
        addConfigListener(testConfig, TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE);
        addConfigDebugListener(testConfigDebug);
        // Both alert entries share one dialog builder. They differ only in the generator and in
        // the word shown in the dialog title.
        addAlertsListener(testNotifications, alertGenerator, "alert");
        addAlertsListener(testMeshNotifications, meshAlertGenerator, "mesh alert");
        addDebugJobsListener(debugJobs);
        // The fast-config and fast-jobs checkboxes get no listener and are disabled, so they show
        // their stored state but cannot be toggled from this screen.
        if (fastInterval != null) {
            fastInterval.setSelectable(false);
            fastInterval.setEnabled(false);
        }
        if (fastJobs != null) {
            fastJobs.setSelectable(false);
            fastJobs.setEnabled(false);
        }
        addDisablePrivacyKitCacheListener(disablePrivacyKitCache);
        addDeviceInfoListener(deviceInfo);
        addMemoryListener(testMemory);
        addFontsListener(testFonts);
        addIconsListener(testIcons);
        addTzListener(testTzRule);
        addDebugProfileListener(debugProfile);
        addAdModeListener(adConfig);
        addFastLbsListener(lbsFastInterval);
        addMeshListener(meshMode);
        addClearLbsCacheListener(clearLbsCache);
        addConvertFavoritesToRecentsListener(convertFavoritesToRecents);
        addResetTipsListener(resetTips);
        addResetOnboardingListener(resetOnboarding);
        addClearLocalConsentsListener(clearLocalConsents);
        addDeleteUpsProfileListener(deleteUpsProfile);
        addClearGdprPolicyCacheListener(clearGdprPolicyCache);
        addResetSmartRatingsListener(resetSmartRatings);
        addCancelJobsListener(cancelJobs);
        addRestartAppListener(restartApp);
        addNukeAppListener(nukeApp);
    }

    @Override
    public void onPause() {
        // clear() disposes the current subscriptions but leaves the container usable.
        // Subscriptions added after the fragment resumes are therefore still tracked.
        disposables.clear();
        super.onPause();
    }

    private void addFastLbsListener(Preference prefToFind) {
        if (prefToFind != null) {
            // Returning true lets the checkbox keep its new state. The value is also written
            // explicitly under FAST_LBS. A value that is not a Boolean is logged and rejected with
            // false, so the checkbox does not change.
            prefToFind.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    final boolean fastLbs = (Boolean) newValue;
                    TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.FAST_LBS, fastLbs).apply();
                    Toast.makeText(getContext(), "Restart the app for fastLbs=" + fastLbs + " to take effect.", Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    LogUtils.e(LOG_TAG, LoggingMetaTags.TWC_GENERAL, "Can't handle: newValue=%s", newValue);
                    return false;
                }
            });
        }
    }

    private void addConfigDebugListener(Preference prefToFind) {
        // The context is captured when the listener is installed. If the fragment has none at that
        // moment, the preference gets no click handler at all.
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                // Instance cutoff percentages from ConfigPrefs, printed in the dialog with
                // Arrays.toString.
                final int[] percents = ConfigPrefs.getPercents();

                final TextView textView = new TextView(getActivity());
                textView.setTextIsSelectable(true);

                // A missing timestamp defaults to 0. The formatter renders it as the epoch instant
                // rather than failing.
                final long lastUpdate = TwcPrefs.getInstance().getLong(TwcPrefs.Keys.CONFIG_LAST_UPDATED, 0L);
                // Locale.US with SHORT styles gives the same date layout whatever the device
                // language.
                final DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);

                AppPrivacyConfig appPrivacyConfig;
                // A ConfigException leaves the privacy config null. String concatenation then
                // prints "null" in the dialog instead of aborting it.
                try {
                    appPrivacyConfig = ConfigManagerManager.getInstance().getAppConfig().getAppPrivacyConfig(context);
                } catch (ConfigException e) {
                    appPrivacyConfig = null;
                }

                textView.setText("Last Config Update:\n  " + sdf.format(new Date(lastUpdate))
                        + "\n\nPrivacy: " + appPrivacyConfig
                        + "\n\nInstance Cutoffs:\n  " + Arrays.toString(percents)
                        + "\n\nGrace Days:  " + AdUtils.getGraceDays()
                        + "\n\nAdPosition for 'today':  " + AdUtils.getAdPosition("today")
                        + "\n\nAdPosition for 'hourly':  " + AdUtils.getAdPosition("hourly")
                        + "\n\nAdPosition for 'daily':  " + AdUtils.getAdPosition("daily"));
                textView.setPadding(30, 30, 30, 30);
                textView.setVerticalScrollBarEnabled(true);
                // ScrollingMovementMethod, together with the enabled scrollbar, lets long config
                // text scroll inside the dialog.
                textView.setMovementMethod(new ScrollingMovementMethod());
                new AlertDialog.Builder(getActivity())
                        .setTitle("Config Info")
                        .setView(textView)
                        .show();
                // Returning false reports the click as unhandled, so the preference's default
                // click processing still runs after the dialog is shown.
                return false;
            });
        }
    }

    @SuppressLint("SetTextI18n")
    private void addDebugProfileListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                // getUpsProfile declares HTTP-related exceptions, so it runs on a new thread and
                // the click callback returns at once.
                new Thread(() -> {
                    try {
                        final UpsProfile upsProfile = UpsAccountManager.getInstance().getUpsProfile();
                        // Views must be built on the main thread, so the result is posted to the
                        // main looper. The fragment may have detached in the meantime, which the
                        // context check handles by dropping the dialog.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            final Context context = getContext();
                            if (context == null) {
                                return;
                            }
                            final TextView textView = new TextView(getActivity());
                            textView.setTextIsSelectable(true);
                            // Cookie, push token and user id are read on the main thread while the
                            // dialog is built. Only the profile fetch runs on the background
                            // thread.
                            final String cookie = UpsAccountManager.getInstance().getUpsLoginState().getUpsCookie();
                            final String deviceId = PushUtils.getPushTokenFromSharedPrefs(context);
                            final String userId = UpsAccountManager.getInstance().getUserId();
                            // isDeviceRegistered short-circuits to false for an empty or null
                            // token, so deviceIdRegistered is only asked about a non-empty id.
                            textView.setText("Cookie:\n" + cookie + "\n\nToken:\n" + deviceId
                                    + "\n\nisDeviceRegistered: " + (!TextUtils.isEmpty(deviceId) && upsProfile.deviceIdRegistered(deviceId))
                                    + "\n\nUserId: " + userId);
                            LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_ALERTS, "token=%s", deviceId);
                            textView.setPadding(30, 30, 30, 30);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("UPS info")
                                    .setView(textView)
                                    .show();
                        });
                    } catch (TransientHttpResponseException | UpsUnrecoverableException e) {
                        LogUtils.e(LOG_TAG, LoggingMetaTags.TWC_GENERAL, e, "Error attempting to debug the UPS profile");
                    }
                }).start();
                return false;
            });
        }
    }

    private void addAdModeListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    // Without an activity the click is still reported as handled, but nothing is
                    // shown.
                    return true;
                }

                final View adTestModeView = activity.getLayoutInflater().inflate(R.layout.ad_test_mode, null, false);
                final TextView adUnitEdit = adTestModeView.findViewById(R.id.ad_config_oveerride);
                final TextView statusTextView = adTestModeView.findViewById(R.id.ad_config_status);
                // Disabling stores "" rather than removing the key, so an empty value counts as not set.
                final String adUnitOverride = ConfigPrefs.getInstance().getString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, null);

                // A stored non-empty override means test mode is on. The status text reflects
                // this, and the edit field is prefilled so the value can be changed or cleared.
                if (!TextUtils.isEmpty(adUnitOverride)) {
                    statusTextView.setText(R.string.ad_config_status_uptodate_test_mode);
                    adUnitEdit.setText(adUnitOverride);
                } else {
                    statusTextView.setText(R.string.ad_config_status_uptodate);
                }

                new AlertDialog.Builder(activity)
                        .setTitle("Choose alert type")
                        .setView(adTestModeView)
                        .setPositiveButton("Enable Test Mode", (dialog, which) -> {
                            // An empty field makes Enable behave exactly like Disable: test mode
                            // is turned off and the override is set to "". Any non-empty text,
                            // even a single character, turns test mode on with that text as the ad
                            // unit.
                            final String adUnit = adUnitEdit.getText().toString();
                            if (!adUnit.isEmpty()) {
                                ConfigManagerManager.getInstance().setAdTestModeEnabled(true);
                                ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, adUnit).apply();
                            } else {
                                ConfigManagerManager.getInstance().setAdTestModeEnabled(false);
                                ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();
                            }
                            dialog.dismiss();
                        })
                        .setNegativeButton("Disable Test Mode", (dialog, which) -> {
                            ConfigManagerManager.getInstance().setAdTestModeEnabled(false);
                            ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();
                            dialog.dismiss();
                        }).show();
                return true;
            });
        }
    }

    /**
     * Builds the mesh dialog each time the preference is clicked. It reads the forced mode and
     * power from ConfigPrefs, highlights the matching buttons, and wires each button to store its
     * value and re-highlight.
     */
    private final class MeshPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return true;
            }
            // The layout is inflated fresh on each click, so button colors and listeners never
            // carry over between dialog instances.
            final View meshModeView = activity.getLayoutInflater().inflate(R.layout.mesh_test_mode, null, false);
            final Button bothButton = meshModeView.findViewById(R.id.mesh_mode_both);
            final Button wifiButton = meshModeView.findViewById(R.id.mesh_mode_wifi);
            final Button bluetoothButton = meshModeView.findViewById(R.id.mesh_mode_bluetooth);
            final Button offButton = meshModeView.findViewById(R.id.mesh_mode_off);
            final Button configModeButton = meshModeView.findViewById(R.id.mesh_mode_config);

            final Button highPowerButton = meshModeView.findViewById(R.id.mesh_power_high);
            final Button mediumPowerButton = meshModeView.findViewById(R.id.mesh_power_medium);
            final Button lowPowerButton = meshModeView.findViewById(R.id.mesh_power_low);
            final Button configPowerButton = meshModeView.findViewById(R.id.mesh_power_config);

            // A missing key is read as -1 and passed to fromValue. The resulting values drive the
            // first highlight before any button is pressed.
            final MeshMode currentMode = MeshMode.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_MODE, -1));
            final MeshPower currentPower = MeshPower.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_POWER, -1));

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle("Select Mesh Mode")
                    .setView(meshModeView)
                    .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
            // The dialog is shown before the buttons are colored and wired. This still works
            // because the dialog holds the same inflated view instances that are changed below.
            alertDialogBuilder.show();

            // A local class lets the method close over the nine button references. It resets every
            // button to white, then colors at most one mode button and one power button.
            final class ModeHighlighter {
                void highlight(final MeshMode mode, final MeshPower power) {
                    bothButton.setBackgroundColor(Color.WHITE);
                    wifiButton.setBackgroundColor(Color.WHITE);
                    bluetoothButton.setBackgroundColor(Color.WHITE);
                    offButton.setBackgroundColor(Color.WHITE);
                    configModeButton.setBackgroundColor(Color.WHITE);

                    highPowerButton.setBackgroundColor(Color.WHITE);
                    mediumPowerButton.setBackgroundColor(Color.WHITE);
                    lowPowerButton.setBackgroundColor(Color.WHITE);
                    configPowerButton.setBackgroundColor(Color.WHITE);

                    // A mode outside the five listed cases leaves every mode button white.
                    switch (mode) {
                        case BOTH:
                            bothButton.setBackgroundColor(0xFF337799);
                            break;
                        case WIFI_ONLY:
                            wifiButton.setBackgroundColor(0xFF337799);
                            break;
                        case BLUETOOTH_ONLY:
                            bluetoothButton.setBackgroundColor(0xFF337799);
                            break;
                        case OFF:
                            offButton.setBackgroundColor(0xFF337799);
                            break;
                        case UNDEFINED:
                            configModeButton.setBackgroundColor(0xFF337799);
                            break;
                        default:
                            break;
                    }
                    // Unlike the mode switch, any power other than high, medium or low falls to
                    // the default branch, so the config power button marks every value that is not
                    // one of the three explicit levels.
                    switch (power) {
                        case HIGH_POWER:
                            highPowerButton.setBackgroundColor(0xFF337799);
                            break;
                        case MEDIUM_POWER:
                            mediumPowerButton.setBackgroundColor(0xFF337799);
                            break;
                        case LOW_POWER:
                            lowPowerButton.setBackgroundColor(0xFF337799);
                            break;
                        default:
                            configPowerButton.setBackgroundColor(0xFF337799);
                            break;
                    }
                }
            }
            final ModeHighlighter modeHighlighter = new ModeHighlighter();
            // The initial highlight uses the values read before the dialog was shown.
            modeHighlighter.highlight(currentMode, currentPower);

            // Each button gets its own instance bound to one ConfigPrefs key and the value to
            // store. MeshMode and MeshPower are both passed as HasIntValue, so a single class
            // serves both rows of buttons.
            final class ConfigListener implements View.OnClickListener {
                private final ConfigPrefs.Keys key;
                private final HasIntValue valueToSet;

                ConfigListener(final ConfigPrefs.Keys key, final HasIntValue valueToSet) {
                    this.key = key;
                    this.valueToSet = valueToSet;
                }

                @Override
                public void onClick(final View v) {
                    final Context context = v.getContext();
                    // After the write, both keys are read back from ConfigPrefs instead of using
                    // valueToSet. The highlight therefore shows what the store now holds for mode
                    // and power together.
                    ConfigPrefs.getInstance().edit().putInt(key, valueToSet.getValue()).apply();
                    final MeshMode currentMode = MeshMode.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_MODE, -1));
                    final MeshPower currentPower = MeshPower.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_POWER, -1));
                    modeHighlighter.highlight(currentMode, currentPower);
                    // Only power buttons act on the running mesh. A mode button just updates the
                    // stored value and the highlight.
                    if (ConfigPrefs.Keys.MESH_FORCE_POWER == key) {
                        final MeshPower runningPower = MeshUtils.getPower();
                        LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_MESH, "MeshPreferenceClickListener.onClick power: key=%s, value=%s, currentPower=%s", key, valueToSet, runningPower);

                        // A change-power intent is queued only when the stored power differs from
                        // what MeshUtils reports as running. For example, pressing Low while the
                        // mesh already runs at LOW_POWER queues nothing.
                        if (currentPower != runningPower) {
                            MeshControlJobIntentService.enqueueWork(context, MeshControlJobIntentService.getChangePowerIntent(context, currentPower));
                        }
                    }
                }
            }
            bothButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.BOTH));
            wifiButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.WIFI_ONLY));
            bluetoothButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.BLUETOOTH_ONLY));
            offButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.OFF));
            // The config-mode button stores MeshMode.UNDEFINED, which is also the constant the
            // highlighter uses to color this button.
            configModeButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.UNDEFINED));

            highPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.HIGH_POWER));
            mediumPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.MEDIUM_POWER));
            lowPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.LOW_POWER));
            configPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.UNDEFINED));
            return true;
        }
    }
    private void addMeshListener(Preference prefToFind) {
        if (prefToFind != null) {
            // A single listener instance is installed. All per-click state lives inside its
            // onPreferenceClick.
            prefToFind.setOnPreferenceClickListener(new MeshPreferenceClickListener());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Background and layout direction are applied to the view built by
        // PreferenceFragmentCompat. A null view is returned unchanged and leaves fragView unset.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setBackgroundColor(getResources().getColor(android.R.color.white));
            fragView = view;

            // Forcing LTR keeps this screen laid out left-to-right even under right-to-left
            // locales.
            fragView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        return view;
    }

    private void addServerListener(Preference prefToFind, final TwcPrefs.Keys prefKey, final boolean isProfileServer) {
        if (prefToFind != null) {
            // An absent key reads as "dsx", the production entry. A stored value that matches none
            // of the four cases leaves the summary set in the XML untouched.
            final String currentValue = prefs.getString(prefKey, "dsx");
            switch (currentValue) {
                case "dsx":
                    prefToFind.setSummary(getString(R.string.server_dsx_prod));
                    break;
                case "dsx-stage":
                    prefToFind.setSummary(getString(R.string.server_dsx_stage));
                    break;
                case "dsx-int":
                    prefToFind.setSummary(getString(R.string.server_dsx_int));
                    break;
                case "dsx-dev":
                    prefToFind.setSummary(getString(R.string.server_dsx_dev));
                    break;
            }
            prefToFind.setOnPreferenceClickListener(click -> {
                // The order of these labels must match the index switch below: 0 is production, 1
                // stage, 2 int and 3 dev.
                final String[] choices = new String[]{getString(R.string.server_dsx_prod), getString(R.string.server_dsx_stage),
                        getString(R.string.server_dsx_int), getString(R.string.server_dsx_dev)};
                new AlertDialog.Builder(getActivity())
                        .setTitle("Select server")
                        .setItems(choices, (dialog, which) -> {
                            dialog.dismiss();
                            // Each index maps to a stored prefix and a turbo name. For example,
                            // index 2 stores "dsx-int" and, for the data server, also "qaapi" as
                            // the turbo server.
                            switch (which) {
                                case 0:
                                    setPreference(prefKey, "dsx", "api", isProfileServer);
                                    break;
                                case 1:
                                    setPreference(prefKey, "dsx-stage", "stageapi", isProfileServer);
                                    break;
                                case 2:
                                    setPreference(prefKey, "dsx-int", "qaapi", isProfileServer);
                                    break;
                                case 3:
                                    setPreference(prefKey, "dsx-dev", "devapi", isProfileServer);
                                    break;
                            }
                            // The summary is taken straight from choices[which], so it matches the
                            // label just picked without reading the store again.
                            prefToFind.setSummary(choices[which]);
                            Toast.makeText(getContext(), "Restart the app to see server changes...", Toast.LENGTH_LONG).show();
                        }).show();
                return true;
            });
        }
    }

    /**
     * Both branches persist prefValue under prefKey. The profile branch ignores turboValue and
     * acts on the account manager at once, while the data branch only stores values.
     */
    private void setPreference(final TwcPrefs.Keys prefKey, final String prefValue, final String turboValue, final boolean isProfile) {
        if (isProfile) {
            prefs.edit().putString(prefKey, prefValue).apply();
            // Builds an https host whose first label is prefValue, then requests a UPS sync so the
            // new host is used.
            UpsAccountManager.getInstance().setUpsHost("https://" + prefValue + ".dataservice.example");
            UpsSyncUpJobIntentService.requestSyncIfNeeded("testModeFragment", AbstractTwcApplication.getAppContext(), false, true);
        } else {
            // Server and turbo values go into a single edit and are applied together.
            prefs.edit().putString(prefKey, prefValue).putString(TwcPrefs.Keys.TURBO_SERVER, turboValue).apply();
        }
    }

    /**
     * Handles taps in the alert-type list. `which` indexes the ten labels built in
     * addAlertsListener, so the label order and this switch must stay aligned.
     */
    private final class AlertsOnClickListener implements DialogInterface.OnClickListener {
        private final TestModeSettingsAlertGenerator alertGenerator;

        AlertsOnClickListener(final TestModeSettingsAlertGenerator alertGenerator) {
            this.alertGenerator = alertGenerator;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            // Each send call returns whether it succeeded, which is counted as 1 or 0.
            int alertsSent = 0;
            // Indexes 0 to 7 send one alert each, in the same order as the labels.
            switch (which) {
                case 0:
                    alertsSent += alertGenerator.sendHeavyRainAlert() ? 1 : 0;
                    break; // heavy rain
                case 1:
                    alertsSent += alertGenerator.sendThunderstormAlert() ? 1 : 0;
                    break; // thunderstorm
                case 2:
                    alertsSent += alertGenerator.sendExtremeHeatAlert() ? 1 : 0;
                    break; // hot
                case 3:
                    alertsSent += alertGenerator.sendHighWindAlert() ? 1 : 0;
                    break; // high wind
                case 4:
                    alertsSent += alertGenerator.sendDenseFogAlert() ? 1 : 0;
                    break; // fog
                case 5:
                    alertsSent += alertGenerator.sendExtremeColdAlert() ? 1 : 0;
                    break; // extreme cold
                case 6:
                    alertsSent += alertGenerator.sendHeavySnowfallAlert() ? 1 : 0;
                    break; // heavy snow
                case 7:
                    alertsSent += alertGenerator.sendIceAlert() ? 1 : 0;
                    break; // ice
                case 8:
                    // The combined option sends all eight alerts in list order and sums their
                    // results, so the total ranges from 0 to 8. For example, five successes show
                    // "Alerts sent: 5".
                    alertsSent += (alertGenerator.sendHeavyRainAlert() ? 1 : 0)
                            + (alertGenerator.sendThunderstormAlert() ? 1 : 0)
                            + (alertGenerator.sendExtremeHeatAlert() ? 1 : 0)
                            + (alertGenerator.sendHighWindAlert() ? 1 : 0)
                            + (alertGenerator.sendDenseFogAlert() ? 1 : 0)
                            + (alertGenerator.sendExtremeColdAlert() ? 1 : 0)
                            + (alertGenerator.sendHeavySnowfallAlert() ? 1 : 0)
                            + (alertGenerator.sendIceAlert() ? 1 : 0);
                    break;
                case 9:
                    // The last entry sends one generic significant alert of type DENSE_FOG with
                    // fixed text and numeric arguments.
                    alertsSent += alertGenerator.sendGenericSignificantAlert(ProductType.DENSE_FOG, "Fog.", "0.01", "0.01") ? 1 : 0;
            }
            // The text is wrapped in HTML to render it white, and a total of 0 adds a hint to add
            // a location. The call relies on fragView having been set in onCreateView.
            Snackbar.make(
                    fragView,
                    Html.fromHtml("<font color=\"#ffffff\">Alerts sent: " + alertsSent + (alertsSent == 0 ? " (Hint: add a location)" : "") + " </font>"),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    private void addAlertsListener(Preference prefToFind, final TestModeSettingsAlertGenerator alertGenerator, final String extraTitle) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                // A new AlertsOnClickListener per click binds the list to the generator passed in,
                // so the regular and mesh entries send through different generators.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Choose " + extraTitle + " type")
                        .setItems(new String[]{getString(R.string.alert_rain_heavy), getString(R.string.alert_thunderstorm),
                                        getString(R.string.alert_heat_extreme), getString(R.string.alert_wind_high),
                                        getString(R.string.alert_fog_dense), getString(R.string.alert_cold_extreme),
                                        getString(R.string.alert_snow_heavy), getString(R.string.alert_ice),
                                        getString(R.string.alert_generic_all), getString(R.string.alert_fog_dense_car)
                                },
                                new AlertsOnClickListener(alertGenerator))
                        .show();
                return true;
            });
        }
    }

    private void addConfigListener(Preference prefToFind, final TwcPrefs.Keys prefKey) {
        if (prefToFind != null) {
            // An absent key reads as the production source in its permanent-string form. The
            // summary converts the stored string back through fromPermanentString for display.
            final String currentValue = TwcPrefs.getInstance().getString(prefKey, ConfigSource.PROD.toPermanentString());
            prefToFind.setSummary(ConfigSource.STATIC.fromPermanentString(currentValue).toString());
            prefToFind.setOnPreferenceClickListener(click -> {
                // Only three sources are offered, and their order matches the index switch below.
                final String[] choices = new String[]{ConfigSource.PROD.toString(), ConfigSource.QA.toString(), ConfigSource.DEFAULT.toString()};
                new AlertDialog.Builder(getActivity())
                        .setTitle("Select config file")
                        .setItems(choices, (dialog, which) -> {
                            dialog.dismiss();
                            switch (which) {
                                case 0:
                                    TwcPrefs.getInstance().edit().putString(prefKey, ConfigSource.PROD.toPermanentString()).apply();
                                    break;
                                case 1:
                                    TwcPrefs.getInstance().edit().putString(prefKey, ConfigSource.QA.toPermanentString()).apply();
                                    break;
                                case 2:
                                    TwcPrefs.getInstance().edit().putString(prefKey, ConfigSource.DEFAULT.toPermanentString()).apply();
                                    break;
                            }
                            prefToFind.setSummary(choices[which]);
                            // After the choice is stored, a config update is forced for the next
                            // app start and the DataAccessLayer cache is cleared, then the user is
                            // asked to restart.
                            ConfigManagerManager.getInstance().forceConfigUpdateOnNextAppStart();
                            DataAccessLayer.clearCache();
                            Toast.makeText(getContext(), "Restart the app to see config changes...", Toast.LENGTH_LONG).show();
                        }).show();
                return true;
            });
        }
    }

    private void addDeviceInfoListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                // Each diagnostic entry swaps in its own child fragment through FragmentHelper.
                // Without a fragment manager the click is still reported as handled, but nothing
                // opens.
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new DeviceInfoTestModeFragment());
                }
                return true;
            });
        }
    }

    private void addMemoryListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new MemoryTestModeFragment());
                }
                return true;
            });
        }
    }

    private void addFontsListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new FontsTestModeFragment());
                }
                return true;
            });
        }
    }

    private void addIconsListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new IconsTestModeFragment());
                }
                return true;
            });
        }
    }

    private void addTzListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new TzTestModeFragment());
                }
                return true;
            });
        }
    }

    private void addResetTipsListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                // Opens the counting store for each tooltip name and clears it. count is the total
                // number of enum values across the three tooltip enums. For example, 3 front-page,
                // 2 hourly and 2 daily values give a toast of "7 tooltips reset".
                final CountingTooltipStoreFactory ttsFactory = new StandardCountingTooltipStoreFactory();
                int count = 0;
                for (final FrontPageTooltip frontPageTooltip : FrontPageTooltip.values()) {
                    ttsFactory.create(frontPageTooltip.getName()).clear();
                    count++;
                }
                for (final HourlyTooltip hourlyTooltip : HourlyTooltip.values()) {
                    ttsFactory.create(hourlyTooltip.getName()).clear();
                    count++;
                }
                for (final DailyTooltip dailyTooltip : DailyTooltip.values()) {
                    ttsFactory.create(dailyTooltip.getName()).clear();
                    count++;
                }
                Toast.makeText(getContext(), count + " tooltips reset.  Restart the app to see default tips...", Toast.LENGTH_LONG).show();
                return true;
            });
        }
    }

    private void addClearLbsCacheListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                final Context context = getContext();
                if (context != null) {
                    LbsJobIntentService.sendClearIntent(context);
                    Toast.makeText(context, "LBS location cache cleared.", Toast.LENGTH_LONG).show();
                }
                return true;
            });
        }
    }

    private void addConvertFavoritesToRecentsListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                final Context context = getContext();
                if (context != null) {
                    // The toast reports the number returned by convertAllFixedLocationsToRecents.
                    final int count = LocationManager.getInstance().convertAllFixedLocationsToRecents();
                    Toast.makeText(context, count + " favorites converted to recents", Toast.LENGTH_LONG).show();
                }
                return true;
            });
        }
    }

    private void addResetOnboardingListener(Preference prefToFind) {
        if (prefToFind != null) {
            prefToFind.setOnPreferenceClickListener(click -> {
                // The value is read before the key is removed so the toast can report it. -1 means
                // no onboarding version was stored.
                final int curOnboarding = prefs.getInt(TwcPrefs.Keys.ONBOARDING_VERSION_SEEN, -1);
                prefs.edit().remove(TwcPrefs.Keys.ONBOARDING_VERSION_SEEN).apply();
                Toast.makeText(getContext(), "Onboarding reset.  Previous value was " + curOnboarding + ".  Restart the app to see it again...", Toast.LENGTH_LONG).show();

                return true;
            });
        }
    }

    private void addClearLocalConsentsListener(final Preference prefToFind) {
        if (prefToFind != null) {
            // The summary is filled asynchronously when the screen is built and refreshed again
            // after a successful clear.
            consentSummary(prefToFind);
            prefToFind.setOnPreferenceClickListener(clicked -> {
                // clearConsents runs on the io scheduler, and its completion is observed on the
                // main thread, where the summary and toast are updated. Errors are shown and
                // logged instead of propagating.
                disposables.add(Ups.getInstance().getConsentRepository().clearConsents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> {
                            consentSummary(prefToFind);
                            Toast.makeText(getContext(), "Successfully cleared local consents", Toast.LENGTH_LONG).show();
                        }, error -> {
                            Toast.makeText(getContext(), "An error occurred while clearing local consents", Toast.LENGTH_LONG).show();
                            LogUtils.e(LOG_TAG, LoggingMetaTags.TWC_PRIVACY, "Error clearing local consents", error);
                        }));
                return true;
            });
        }
    }

    private void consentSummary(final Preference prefToFind) {
        // Shows the stored consents as the summary using Arrays.toString. The subscription joins
        // the shared container, so onPause disposes it like the others.
        disposables.add(Ups.getInstance().getConsentRepository().getConsents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(consents -> prefToFind.setSummary(Arrays.toString(consents.toArray()))));
    }

    private void addDeleteUpsProfileListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                // Each andThen step starts only after the previous one completes. Login state is
                // cleared only after the profile delete succeeds, the profile is fetched again
                // next, and the sync request comes last. Any failure skips the remaining steps and
                // goes to the error callback.
                disposables.add(Ups.getInstance().getProfileManager().deleteProfile()
                        .andThen(Completable.fromAction(() -> UpsAccountManager.getInstance().getUpsLoginState().clear()))
                        .andThen(Completable.fromAction(() -> UpsAccountManager.getInstance().getUpsProfile()))
                        .andThen(Completable.fromAction(() -> UpsSyncUpJobIntentService.requestSyncIfNeeded("testModeFragment", AbstractTwcApplication.getAppContext(), false, true)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> Toast.makeText(getContext(), "Successfully deleted UPS profile", Toast.LENGTH_LONG).show(), error -> {
                            Toast.makeText(getContext(), "An error occurred while deleting UPS profile", Toast.LENGTH_LONG).show();
                            LogUtils.e(LOG_TAG, LoggingMetaTags.TWC_PRIVACY, "Error deleting UPS profile.", error);
                        }));
                return true;
            });
        }
    }

    private void addClearGdprPolicyCacheListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                // A new PrivacyKit instance is created only to obtain the cache clearer for the
                // application context.
                new PrivacyKit().getPrivacyConfigCacheClearer(AbstractTwcApplication.getAppContext()).clearCache();
                Toast.makeText(getContext(), "Privacy Kit policy cache cleared", Toast.LENGTH_LONG).show();
                return true;
            });
        }
    }

    private void addResetSmartRatingsListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                prefs.edit().remove(TwcPrefs.Keys.SMART_RATINGS_STATUS).apply();
                Toast.makeText(getContext(), "Smart Ratings reset.  Restart the app to begin the sequence again...", Toast.LENGTH_LONG).show();
                return true;
            });
        }
    }

    private void addCancelJobsListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                // cancelAll cancels every job known to the JobManager, and nothing here schedules
                // them again.
                JobManager.instance().cancelAll();
                Toast.makeText(getContext(), "All Jobs Cancelled.  Restart the app to restart them...", Toast.LENGTH_LONG).show();
                return true;
            });
        }
    }

    private void addDebugJobsListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                final JobManager instance = JobManager.instance();
                // Requests, jobs and results are fetched once and used for both the toast counts
                // and the logcat dump, so the two agree.
                final Set<JobRequest> allJobRequests = instance.getAllJobRequests();
                final Set<Job> allJobs = instance.getAllJobs();
                final SparseArray<Job.Result> allJobResults = instance.getAllJobResults();
                // For example, four scheduled requests, one running job and two recorded results
                // show "requests:4, jobs:1, results:2".
                Toast.makeText(getContext(), "Job Manager info dumped to logcat. " +
                        "requests:" + allJobRequests.size() +
                        ", jobs:" + allJobs.size() +
                        ", results:" + allJobResults.size(), Toast.LENGTH_LONG).show();
                LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_JOB_SERVICE, "Requests:");
                for (final JobRequest allJobRequest : allJobRequests) {
                    // Only periodic requests log their interval, flex and network type. Other
                    // requests are logged by their toString alone.
                    if (allJobRequest.isPeriodic()) {
                        LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_JOB_SERVICE, " periodic %s, intervalMs=%s, flexMs=%s, networkType=%s",
                                allJobRequest, allJobRequest.getIntervalMs(), allJobRequest.getFlexMs(), allJobRequest.requiredNetworkType());
                    } else {
                        LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_JOB_SERVICE, " %s, ", allJobRequest);
                    }
                }
                LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_JOB_SERVICE, "Jobs:");
                for (final Job allJob : allJobs) {
                    LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_JOB_SERVICE, " %s", allJob);
                }
                LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_JOB_SERVICE, "Results:");
                // Results are keyed by job id in a SparseArray, so the loop walks by position and
                // uses keyAt and valueAt.
                for (int i = 0; i < allJobResults.size(); i++) {
                    final int jobId = allJobResults.keyAt(i);
                    final Job.Result jobResult = allJobResults.valueAt(i);
                    LogUtils.i(LOG_TAG, LoggingMetaTags.TWC_JOB_SERVICE, " id=%s, result=%s", jobId, jobResult);
                }
                return true;
            });
        }
    }

    private void addDisablePrivacyKitCacheListener(CheckBoxPreference prefToFind) {
        if (prefToFind != null) {
            // Same contract as the fast-LBS checkbox: a Boolean is stored under
            // TEST_DISABLE_PRIVACYKIT_CACHE and accepted with true, while anything else is logged
            // and rejected with false.
            prefToFind.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.TEST_DISABLE_PRIVACYKIT_CACHE, (Boolean) newValue).apply();
                    Toast.makeText(getContext(), "Disable privacyKit cache=" + newValue + ", restart app for new behavior.", Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    LogUtils.e(LOG_TAG, LoggingMetaTags.TWC_GENERAL, "Can't handle: newValue=%s", newValue);
                    return false;
                }
            });
        }
    }

    private void addRestartAppListener(Preference restartApp) {
        if (restartApp != null) {
            restartApp.setOnPreferenceClickListener(click -> {
                final Context context = getContext();
                if (context != null) {
                    // The plain restart passes false as the second flag, while the nuke handler
                    // passes true after stopping mesh and jobs.
                    ProcessVulture.triggerRebirth(context, false);
                }
                return true;
            });
        }
    }

    private void addNukeAppListener(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(click -> {
                final Context context = getContext();
                if (context != null) {
                    // Steps run in order on the click thread: toast, queue the mesh shutdown,
                    // cancel all jobs, pause, then trigger rebirth with the flag set to true.
                    Toast.makeText(context, R.string.test_nuke_app_message, Toast.LENGTH_LONG).show();
                    MeshControlJobIntentService.enqueueWork(context, MeshControlJobIntentService.getShutdownIntent(context));
                    JobManager.instance().cancelAll();
                    try {
                        // Waits 500 ms between queuing the shutdown and triggering the restart. An
                        // interrupt only ends the wait early.
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    ProcessVulture.triggerRebirth(context, true);
                }
                return true;
            });
        }
    }
}
