/*
 * Builds the test-mode settings screen. It inflates a preference hierarchy from XML, looks up each
 * entry by key, and attaches a listener that opens a dialog, opens a sub-screen, or writes to the
 * shared preference stores. Most actions only store a value, such as the server environment,
 * config source, ad-unit override, mesh mode and power, or the fast-LBS flag, and then tell the
 * tester to restart. A few act at once: sending test alerts, cancelling or dumping jobs, clearing
 * caches and restarting the process. State shared between the methods is the `prefs` store, the
 * two alert generators and `fragView`, which onCreateView fills and the alert dialog later uses as
 * its Snackbar anchor.
 */
package com.weather.alps.settings.testmode;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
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
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.weather.alps.R;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.config.ConfigSource;
import com.weather.alps.config.HasIntValue;
import com.weather.alps.config.MeshMode;
import com.weather.alps.config.MeshPower;
import com.weather.alps.daily.DailyTooltip;
import com.weather.alps.front.FrontPageTooltip;
import com.weather.alps.hourly.HourlyTooltip;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.mesh.MeshControlJobIntentService;
import com.weather.alps.mesh.MeshUtils;
import com.weather.alps.push.ProductType;
import com.weather.alps.push.PushUtil;
import com.weather.alps.push.TestModeSettingsAlertGenerator;
import com.weather.alps.tooltip.CountingTooltipStoreFactory;
import com.weather.alps.tooltip.StandardCountingTooltipStoreFactory;
import com.weather.alps.ups.UpsAccountManager;
import com.weather.alps.ups.UpsSyncUpJobIntentService;
import com.weather.alps.ups.exception.TransientHttpResponseException;
import com.weather.alps.ups.exception.UpsUnrecoverableException;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.lbs.LbsJobIntentService;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.app.FragmentHelper;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;
import com.weather.util.prefs.TwcPrefs;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import static com.weather.util.prefs.TwcPrefs.Keys.CONFIG_LAST_UPDATED;
import static com.weather.util.prefs.TwcPrefs.Keys.DSX_DATA_SERVER;
import static com.weather.util.prefs.TwcPrefs.Keys.DSX_PROFILE_SERVER;
import static com.weather.util.prefs.TwcPrefs.Keys.FAST_LBS;
import static com.weather.util.prefs.TwcPrefs.Keys.ONBOARDING_VERSION_SEEN;
import static com.weather.util.prefs.TwcPrefs.Keys.SMART_RATINGS_STATUS;
import static com.weather.util.prefs.TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE;

/**
 * Suppresses the lint warning about concatenated text passed to setText, which the debug dialogs
 * in this class do throughout.
 */
@SuppressLint("SetTextI18n")
public final class TestModeFragment extends PreferenceFragmentCompat {
    /**
     * App-wide preference store. The server, onboarding and smart-ratings listeners read and write
     * through this field, while other listeners call TwcPrefs.getInstance() directly; both paths
     * refer to the same singleton.
     */
    final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();
    /**
     * Root view kept by onCreateView. AlertsOnClickListener anchors its Snackbar on it, so alert
     * results can only be reported once the view has been created.
     */
    View fragView;
    /**
     * The two generators differ only in the final constructor flag. This one, built with false,
     * backs the "test_alerts" entry, and the one below, built with true, backs "test_mesh_alerts".
     * Both are built with the application context when the fragment is constructed, not when it
     * attaches.
     */
    private final TestModeSettingsAlertGenerator alertGenerator =
        new TestModeSettingsAlertGenerator(AbstractTwcApplication.getAppContext(), LocationManager.getInstance(), false);
    private final TestModeSettingsAlertGenerator meshAlertGenerator =
        new TestModeSettingsAlertGenerator(AbstractTwcApplication.getAppContext(), LocationManager.getInstance(), true);

    /**
     * Builds the whole screen. Everything, including loading the XML, is skipped when the fragment
     * has no activity, which leaves the screen empty.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        final Activity activity = getActivity();
        final ActionBar actionBar;
        final Resources resources;

        if (activity != null) {
            // This is the framework ActionBar, not the support one. When the activity supplies
            // none it is null, and the title is simply left unchanged.
            actionBar = activity.getActionBar();
            resources = activity.getResources();

            if (actionBar != null && resources != null) {
                actionBar.setTitle(resources.getString(R.string.test_mode));
            }

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.test_prefs);

            // Every key looked up here must exist in test_prefs, because findPreference returns
            // null for an unknown key. Most add...Listener methods skip a null preference, but the
            // checkbox casts and the direct calls below dereference fastConfigPref, fastJobsPref,
            // fastLbsPref, configDebugPref and alertsLoggingPref without a check.
            final Preference dsxPreference = findPreference("test_dsx_turbo");
            final Preference dsxProfileServerPref = this.findPreference("test_dsx_secure");
            final Preference configPref = this.findPreference("test_config");
            final Preference configDebugPref = this.findPreference("debug_config");
            final CheckBoxPreference fastConfigPref = (CheckBoxPreference) this.findPreference("fast_config");
            final Preference alertPrefs = this.findPreference("test_alerts");
            final Preference meshAlertPrefs = this.findPreference("test_mesh_alerts");
            final Preference alertsLoggingPref = this.findPreference("test_alerts_logging");
            final Preference debugJobs = findPreference("debug_jobs");
            final CheckBoxPreference fastJobsPref = (CheckBoxPreference) this.findPreference("fast_jobs");
            final Preference memoryPrefs = this.findPreference("test_memory");
            final Preference fontsPrefs = this.findPreference("test_fonts");
            final Preference iconsPrefs = this.findPreference("test_icons");
            final Preference debugProfile = findPreference("debug_profile");
            final Preference adMode = findPreference("ad_config");
            final Preference meshMode = findPreference("mesh_mode");
            final CheckBoxPreference fastLbsPref = (CheckBoxPreference) this.findPreference("lbs_fast_interval");
            final Preference clearLbsCachePref = this.findPreference("clear_lbs_cache");

            final Preference resetTipsPref = findPreference("clear_tips");
            final Preference resetOnboardingPref = findPreference("clear_onboarding");
            final Preference resetSmartRatingsPref = findPreference("clear_smart_ratings");

            final Preference cancelJobsPref = findPreference("cancel_jobs");
            final Preference restartApp = findPreference("restart_app");

            // Both server entries share one listener builder. The profile-server entry passes
            // true, which routes a selection through the UPS-host branch of setPreference. The
            // data-server entry passes false, which also stores a turbo server prefix.
            addServerListener(dsxPreference, DSX_DATA_SERVER, false);
            addServerListener(dsxProfileServerPref, DSX_PROFILE_SERVER, true);
            addConfigListener(configPref, TEST_MODE_CONFIG_SOURCE);
            addConfigDebugListener(configDebugPref);
            // The same builder serves both alert entries. Only the generator and the word used in
            // the dialog title differ.
            addAlertsListener(alertPrefs, alertGenerator, "alert");
            addAlertsListener(meshAlertPrefs, meshAlertGenerator, "mesh alert");
            addAlertsLoggingListener(alertsLoggingPref);
            addDebugJobsListener(debugJobs);

            // The fast-config and fast-jobs checkboxes are displayed but locked, neither
            // selectable nor enabled, and no listener is attached to them here.
            fastConfigPref.setSelectable(false);
            fastConfigPref.setEnabled(false);
            fastJobsPref.setSelectable(false);
            fastJobsPref.setEnabled(false);

            addMemoryListener(memoryPrefs);
            addFontsListener(fontsPrefs);
            addIconsListener(iconsPrefs);
            addDebugProfileListener(debugProfile);
            addAdModeListener(adMode);
            addFastLbsListener(fastLbsPref);
            addMeshListener(meshMode);
            addClearLbsCacheListener(clearLbsCachePref);

            addResetTipsListener(resetTipsPref);
            addResetOnboardingListener(resetOnboardingPref);
            addResetSmartRatingsListener(resetSmartRatingsPref);
            addCancelJobsListener(cancelJobsPref);
            addRestartAppListener(restartApp);


        }
    }

    /**
     * Stores the checkbox's new value under FAST_LBS and shows a restart reminder. The value is
     * only written here and is not pushed to any running service, so it takes effect only after a
     * restart.
     */
    private void addFastLbsListener(final Preference fastLbsPref) {

        // Returning true lets the CheckBoxPreference keep its own new checked state. Returning
        // false for a non-Boolean value rejects the change, and the box keeps its previous state.
        fastLbsPref.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean result = true;
                if (newValue instanceof Boolean) {
                    final boolean fastLbs = ((Boolean) newValue).booleanValue();
                    TwcPrefs.getInstance().edit().putBoolean(FAST_LBS, fastLbs).apply();
                    Toast.makeText(getContext(), "Restart the app for fastLbs=" + fastLbs + " to take effect.",
                            Toast.LENGTH_LONG).show();
                } else {
                    LogUtil.e("TestModeFragment", LoggingMetaTags.TWC_GENERAL, "Can't handle: newValue=%s", newValue);
                    result = false;
                }
                return result;
            }
        );
    }

    /**
     * Shows a dialog with selectable text giving the time of the last config update and the
     * instance cutoff percentages from ConfigPrefs.
     */
    private void addConfigDebugListener(final Preference configDebugPref) {
        configDebugPref.setOnPreferenceClickListener((p) -> {
            final int[] percents = ConfigPrefs.getPercents();

            TextView textView = new TextView(this.getActivity());
            textView.setTextIsSelectable(true);
            // When no update time was ever stored, the default 0 is formatted as the Unix epoch
            // instant rather than as a "never" label.
            final long configLastUpdatedMs = TwcPrefs.getInstance().getLong(CONFIG_LAST_UPDATED, 0);
            // The US locale with SHORT date and SHORT time styles gives the same format whatever
            // the device language.
            String lastUpdateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US)
                    .format(new Date(configLastUpdatedMs));
            // Arrays.toString prints the cutoffs in bracketed, comma-separated form, for example
            // "[10, 50, 100]" for a three-element array.
            textView.setText("Last Config Update:\n  " + lastUpdateTime + "\n\n" +
                             "Instance Cutoffs:\n  " + Arrays.toString(percents));

            textView.setPadding(30, 30, 30, 30);

            new AlertDialog.Builder(this.getActivity())
                    .setTitle("Config Info")
                    .setView(textView)
                    .show();
            // Returning false reports the click as not handled, so the preference's default click
            // handling still runs after the dialog is shown.
            return false;
        });
    }

    /**
     * getUpsProfile can throw HTTP-related exceptions, so it runs on a new thread. The result
     * dialog is then posted to the main looper, because views and dialogs must be built on the
     * main thread.
     */
    @SuppressLint("SetTextI18n")
    private void addDebugProfileListener(final Preference debugProfileCheck) {
        debugProfileCheck.setOnPreferenceClickListener((preference) -> {
            new Thread(() -> {
                try {
                    // The profile call's return value is not used. The call is made before the
                    // dialog reads the cookie from the login state.
                    UpsAccountManager.getInstance().getUpsProfile();
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        final Context context = this.getContext();
                        // The fragment may have been detached while the background call ran.
                        // getContext() then returns null, and the dialog is skipped.
                        if (context != null) {
                            TextView tv = new TextView(this.getActivity());
                            tv.setTextIsSelectable(true);
                            final String cookie = UpsAccountManager.getInstance().getUpsLoginState().getUpsCookie();
                            final String token = PushUtil.getPushTokenFromSharedPrefs(context);
                            tv.setText("Cookie:\n" + cookie + "\n\nToken:\n" + token);
                            // Only whether a push token exists is logged, never its value.
                            LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_ALERTS, "token present=%s", token != null);
                            tv.setPadding(30, 30, 30, 30);

                            new AlertDialog.Builder(this.getActivity())
                                    .setTitle("UPS info")
                                    .setView(tv)
                                    .show();
                        }
                    });
                } catch (TransientHttpResponseException | UpsUnrecoverableException e) {
                    // On failure only a log entry is written and no dialog appears, so on screen
                    // the click seems to do nothing.
                    LogUtil.e("TestModeFragment", LoggingMetaTags.TWC_GENERAL, e, "Error attempting to debug the UPS profile");
                }
            }).start();

            // Returns false at once, before the background thread finishes, so the preference's
            // default click handling is not suppressed.
            return false;
        });
    }

    /**
     * Shows a dialog for entering an ad unit override. A non-empty entry with "Enable" turns ad
     * test mode on and stores the text. An empty entry, or the "Disable" button, turns it off and
     * stores an empty string.
     */
    private void addAdModeListener(final Preference adModePref) {
        adModePref.setOnPreferenceClickListener((preference -> {
            final FragmentActivity activity = this.getActivity();
            if (activity != null) {
                View view = activity.getLayoutInflater().inflate(R.layout.test_ad_config_dialog, null, false);

                final TextView editTextView = (TextView) view.findViewById(R.id.ad_config_edit_dialog);
                final TextView currentConfigTextView = (TextView) view.findViewById(R.id.current_ad_config);

                // A null or empty override (disabling stores "") selects the "no test mode" label
                // and leaves the edit field empty.
                final String overrideAdUnit = ConfigPrefs.getInstance().getString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, null);

                // A null or empty stored value both count as "no override", so the two ways of
                // disabling look the same here.
                if (overrideAdUnit != null && !overrideAdUnit.isEmpty()) {
                    currentConfigTextView.setText(R.string.current_ad_override);
                    editTextView.setText(overrideAdUnit);
                } else {
                    currentConfigTextView.setText(R.string.no_ad_test_mode);
                }

                new AlertDialog.Builder(activity)
                        .setTitle("Choose alert type")
                        .setView(view)
                        .setPositiveButton("Enable Test Mode", (alertDialog, choice) -> {
                            // Example: entering text and pressing Enable stores it and enables
                            // test mode. Clearing the field and pressing Enable takes the else
                            // branch, which does exactly what Disable does.
                            final String overrideUnit = editTextView.getText().toString();
                            if (!overrideUnit.isEmpty()) {
                                // The flag is set before the override string is written. Both
                                // writes happen on every press, so the flag and the stored unit
                                // never disagree after the dialog closes.
                                ConfigManagerManager.getInstance().setAdTestModeEnabled(true);
                                ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, overrideUnit).apply();
                            } else {
                                ConfigManagerManager.getInstance().setAdTestModeEnabled(false);
                                ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();
                            }
                            alertDialog.dismiss();
                        })
                        .setNegativeButton("Disable Test Mode", (alertDialog, choice) -> {
                            ConfigManagerManager.getInstance().setAdTestModeEnabled(false);
                            ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();

                            alertDialog.dismiss();
                        })
                        .show();

            }
            // Returning true marks the click as handled, even when no activity was available and
            // no dialog was shown.
            return true;
        }));
    }

    /**
     * Attaches the mesh mode and power dialog to the given preference.
     */
    private void addMeshListener(final Preference adModePref) {
        adModePref.setOnPreferenceClickListener(new MeshPreferenceClickListener());
    }

    /**
     * The dialog has nine buttons: five choose the forced mesh mode and four choose the forced
     * power. The current pair is highlighted when the dialog opens. Each click writes one key to
     * ConfigPrefs and re-highlights both groups from the stored values.
     */
    private final class MeshPreferenceClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(final Preference p) {
            final FragmentActivity activity = TestModeFragment.this.getActivity();
            if (activity != null) {
                // The layout is inflated with a null parent because the AlertDialog supplies the
                // container through setView.
                View view = activity.getLayoutInflater().inflate(R.layout.test_mesh_dialog, null, false);

                final Button bothButton = (Button) view.findViewById(R.id.both_button);
                final Button wifiButton = (Button) view.findViewById(R.id.wifi_button);
                final Button bluetoothButton = (Button) view.findViewById(R.id.bluetooth_button);
                final Button offButton = (Button) view.findViewById(R.id.off_button);
                final Button configFileButton = (Button) view.findViewById(R.id.config_file_mode_button);
                final Button highPowerButton = (Button) view.findViewById(R.id.high_power_button);
                final Button mediumPowerButton = (Button) view.findViewById(R.id.medium_power_button);
                final Button lowPowerButton = (Button) view.findViewById(R.id.low_power_button);
                final Button configFilePowerButton = (Button) view.findViewById(R.id.config_file_power_button);

                // The stored ints are turned back into enums. -1 is the default passed to the
                // store when the key has never been written.
                final MeshMode currentMode =
                        MeshMode.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_MODE, -1));
                final MeshPower currentPower =
                        MeshPower.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_POWER, -1));
                // The dialog is shown before the highlight and click listeners are set. This works
                // because the rest of this method runs on the main thread before any click can be
                // delivered.
                new AlertDialog.Builder(activity)
                        .setTitle("Select Mesh Mode")
                        .setView(view)
                        .setPositiveButton("OK", (alertDialog, choice) -> alertDialog.dismiss())
                        .show();

                // A local class, so that highlight can use the nine button locals captured from
                // this method. It first resets every button to the default colour, then colours
                // exactly one mode button and at most one power button.
                final class ModeHighlighter {
                    void highlight(final MeshMode mode, final MeshPower power) {
                        // Both colours are ARGB with full alpha. The first is opaque white.
                        final int defaultColor = 0xFFFFFFFF;
                        final int highlightColor = 0xFF337799;
                        bothButton.setBackgroundColor(defaultColor);
                        wifiButton.setBackgroundColor(defaultColor);
                        bluetoothButton.setBackgroundColor(defaultColor);
                        offButton.setBackgroundColor(defaultColor);
                        configFileButton.setBackgroundColor(defaultColor);
                        highPowerButton.setBackgroundColor(defaultColor);
                        mediumPowerButton.setBackgroundColor(defaultColor);
                        lowPowerButton.setBackgroundColor(defaultColor);
                        configFilePowerButton.setBackgroundColor(defaultColor);

                        // The mode switch has no default branch, so a MeshMode constant not listed
                        // here leaves every mode button white. The power switch below has a
                        // default, so any value other than the three named powers highlights the
                        // config-file power button.
                        switch (mode) {
                            case BOTH:
                                bothButton.setBackgroundColor(highlightColor);
                                break;
                            case WIFI_ONLY:
                                wifiButton.setBackgroundColor(highlightColor);
                                break;
                            case BLUETOOTH_ONLY:
                                bluetoothButton.setBackgroundColor(highlightColor);
                                break;
                            case OFF:
                                offButton.setBackgroundColor(highlightColor);
                                break;
                            case UNDEFINED:
                                configFileButton.setBackgroundColor(highlightColor);
                                break;
                        }

                        switch (power) {
                            case HIGH_POWER:
                                highPowerButton.setBackgroundColor(highlightColor);
                                break;
                            case MEDIUM_POWER:
                                mediumPowerButton.setBackgroundColor(highlightColor);
                                break;
                            case LOW_POWER:
                                lowPowerButton.setBackgroundColor(highlightColor);
                                break;
                            default:
                                configFilePowerButton.setBackgroundColor(highlightColor);
                                break;
                        }
                    }
                }
                final ModeHighlighter highlighter = new ModeHighlighter();
                highlighter.highlight(currentMode, currentPower);

                // Each button gets its own listener holding one key and one value. MeshMode and
                // MeshPower constants are both passed as HasIntValue, and getValue supplies the
                // int that is stored.
                final class ConfigListener implements View.OnClickListener {
                    private final ConfigPrefs.Keys key;
                    private final HasIntValue valueToSet;

                    ConfigListener(final ConfigPrefs.Keys key, final HasIntValue valueToSet) {
                        this.key = key;
                        this.valueToSet = valueToSet;
                    }

                    @Override
                    public void onClick(final View v) {
                        // After writing, both keys are read back and the highlight is rebuilt from
                        // them rather than from valueToSet, so the display matches what the store
                        // now returns for the mode and power together.
                        ConfigPrefs.getInstance().edit().putInt(key, valueToSet.getValue()).apply();
                        final MeshMode mode =
                                MeshMode.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_MODE, -1));
                        final MeshPower power =
                                MeshPower.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_POWER, -1));
                        highlighter.highlight(mode, power);
                        // Only power changes act at once. Mode changes are just stored. The key is
                        // compared by identity, which is valid for enum constants.
                        if (ConfigPrefs.Keys.MESH_FORCE_POWER == this.key) {
                            final MeshPower currentPower = MeshUtils.getPower();
                            LogUtil.d("TestModeFragment", LoggingMetaTags.TWC_MESH, "MeshPreferenceClickListener.onClick power: key=%s, value=%s, currentPower=%s",
                                      this.key, this.valueToSet, currentPower);

                            // Example: if MeshUtils.getPower() reports HIGH_POWER and the tester
                            // taps Low, LOW_POWER is stored, it differs, and a change-power
                            // request is queued. Tapping High while getPower() reports HIGH_POWER
                            // queues nothing.
                            if (power != currentPower) {
                                final Context context = v.getContext();
                                // The work is queued with the button's context, and the target
                                // power is carried in the intent built by getChangePowerIntent.
                                MeshControlJobIntentService.enqueueWork(context,
                                                                        MeshControlJobIntentService.getChangePowerIntent(context, power));
                            }
                        }
                    }
                }
                bothButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.BOTH));
                wifiButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.WIFI_ONLY));
                bluetoothButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.BLUETOOTH_ONLY));
                offButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.OFF));
                // The "config file" buttons store the UNDEFINED constants, which the highlighter
                // maps to these same buttons.
                configFileButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.UNDEFINED));

                highPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.HIGH_POWER));
                mediumPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.MEDIUM_POWER));
                lowPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.LOW_POWER));
                configFilePowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.UNDEFINED));
            }
            // Returns true as handled, even when there was no activity.
            return true;
        }
    }

    /**
     * Paints the default preference list view white and stores it in fragView, the Snackbar anchor
     * for alert results. A null view from the superclass is still stored as is.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        if (fragmentView != null) {
            fragmentView.setBackgroundColor(this.getResources().getColor(android.R.color.white));
        }
        fragView = fragmentView;
        return fragmentView;
    }

    /**
     * The summary is set from the stored environment name, with "dsx" as the default when nothing
     * is stored. A stored value other than the four known names matches no case and leaves the
     * summary as defined in the XML.
     */
    private void addServerListener(Preference pref, final TwcPrefs.Keys key, boolean isDsxKey) {
        if (null != pref) {
            switch (prefs.getString(key, "dsx")) {
                case "dsx":
                    pref.setSummary(this.getString(R.string.server_dsx_testmode));
                    break;
                case "dsx-stage":
                    pref.setSummary(this.getString(R.string.server_dsx_stage_testmode));
                    break;
                case "dsx-int":
                    pref.setSummary(this.getString(R.string.server_dsx_wxsint_testmode));
                    break;
                case "dsx-dev":
                    pref.setSummary(this.getString(R.string.server_dsx_wxsdev_testmode));
                    break;
            }
            pref.setOnPreferenceClickListener((preference) -> {
                // The order of this array must match the cases in the item callback, because
                // servers[which] also becomes the new summary. Reordering one without the other
                // would store one server while showing another.
                String[] servers = new String[4];
                servers[0] = this.getString(R.string.server_dsx_testmode);
                servers[1] = this.getString(R.string.server_dsx_stage_testmode);
                servers[2] = this.getString(R.string.server_dsx_wxsint_testmode);
                servers[3] = this.getString(R.string.server_dsx_wxsdev_testmode);
                new AlertDialog.Builder(this.getActivity())

                        .setTitle("Select server")
                        .setItems(servers, (dialog, which) -> {
                            // The dialog is dismissed first. The environment is then stored and
                            // the summary updated; the change takes effect only after a restart.
                            dialog.dismiss();
                            switch (which) {
                                case 0:
                                    setPreference(key, "dsx", "api", isDsxKey);
                                    break;
                                case 1:
                                    setPreference(key, "dsx-stage", "stageapi", isDsxKey);
                                    break;
                                case 2:
                                    setPreference(key, "dsx-int", "qaapi", isDsxKey);
                                    break;
                                case 3:
                                    setPreference(key, "dsx-dev", "devapi", isDsxKey);
                                    break;

                            }
                            pref.setSummary(servers[which]);
                            Toast.makeText(getContext(), "Restart the app to see server changes...", Toast.LENGTH_LONG).show();
                        })
                        .show();
                return true;
            });
        }
    }

    /**
     * Stores the chosen environment name under the given key. For the profile server (testModePref
     * true), it also points UpsAccountManager at an HTTPS host built from the environment name and
     * requests a UPS sync. Otherwise it stores the turbo prefix in the same edit. Example:
     * choosing the stage entry on the data server stores "dsx-stage" plus TURBO_SERVER "stageapi".
     */
    private void setPreference(TwcPrefs.Keys key, String env, String turboServerPrefix, boolean testModePref) {
        if (testModePref) {
            prefs.edit().putString(key, env).apply();
            UpsAccountManager.getInstance().setUpsHost("https://" + env + ".weather.com");
            final Context appContext = AbstractTwcApplication.getAppContext();
            // The sync request is made with the application context rather than the fragment's
            // context.
            UpsSyncUpJobIntentService.requestSyncIfNeeded("testModeFragment", appContext, false, true);
        } else {
            // Both strings are chained into one editor and applied together, so the environment
            // and the turbo prefix are saved in a single write.
            prefs.edit().putString(key, env).putString(TwcPrefs.Keys.TURBO_SERVER, turboServerPrefix).apply();
        }

    }

    /**
     * Builds the ten-entry alert menu. The position of each label is the index that
     * AlertsOnClickListener switches on, so the order here and the cases there must change
     * together.
     */
    private void addAlertsListener(final Preference alertPrefs, final TestModeSettingsAlertGenerator testModeGenerator, String alertType) {
        if (null != alertPrefs) {
            alertPrefs.setOnPreferenceClickListener((preference) -> {
                String[] alertTypes = new String[10];
                alertTypes[0] = this.getString(R.string.alerttype_heavy_rain);
                alertTypes[1] = this.getString(R.string.alerttype_thunderstorm);
                alertTypes[2] = this.getString(R.string.alerttype_excessive_heat);
                alertTypes[3] = this.getString(R.string.alerttype_high_winds);
                alertTypes[4] = this.getString(R.string.alerttype_dense_fog);
                alertTypes[5] = this.getString(R.string.alerttype_extreme_cold);
                alertTypes[6] = this.getString(R.string.alerttype_heavy_snow);
                alertTypes[7] = this.getString(R.string.alerttype_ice);
                alertTypes[8] = this.getString(R.string.alerttype_all);
                alertTypes[9] = this.getString(R.string.alerttype_hur);
                new AlertDialog.Builder(this.getActivity())
                        .setTitle("Choose " + alertType + " type")
                        .setItems(alertTypes, new AlertsOnClickListener(testModeGenerator))
                        .show();
                return true;
            });
        }
    }

    /**
     * Opens AlertsLoggingFragment through FragmentHelper when a fragment manager is available.
     * Unlike most builders, this one does not check the preference for null.
     */
    private void addAlertsLoggingListener(final Preference alertLoggingPrefs) {
        alertLoggingPrefs.setOnPreferenceClickListener((preference) -> {
            final FragmentManager fragmentManager = this.getFragmentManager();
            if (fragmentManager != null) {
                FragmentHelper.switchToNewCompatFragment(fragmentManager, new AlertsLoggingFragment());
            }
            return true;
        });
    }

    /**
     * The summary comes from the stored permanent string, defaulting to PROD's. It is parsed
     * through ConfigSource.STATIC.fromPermanentString, and the summary shows the display form from
     * toString.
     */
    private void addConfigListener(final Preference configPref, final TwcPrefs.Keys key) {
        if (null != configPref) {
            final String configSourcePref = TwcPrefs.getInstance().getString(key, ConfigSource.PROD.toPermanentString());
            final ConfigSource configSource = ConfigSource.STATIC.fromPermanentString(configSourcePref);
            configPref.setSummary(configSource.toString());

            configPref.setOnPreferenceClickListener((preference) -> {
                // Indexes 0 to 2 map to PROD, QA and DEFAULT, in the same order as the switch
                // below. The display strings are used for the menu and the summary, while the
                // permanent strings are what gets stored.
                String[] servers = new String[3];
                servers[0] = ConfigSource.PROD.toString();
                servers[1] = ConfigSource.QA.toString();
                servers[2] = ConfigSource.DEFAULT.toString();
                new AlertDialog.Builder(this.getActivity())

                        .setTitle("Select config file")
                        .setItems(servers, (dialog, which) -> {
                            dialog.dismiss();
                            switch (which) {
                                case 0:
                                    TwcPrefs.getInstance().edit().putString(key, ConfigSource.PROD.toPermanentString()).apply();
                                    break;
                                case 1:
                                    TwcPrefs.getInstance().edit().putString(key, ConfigSource.QA.toPermanentString()).apply();
                                    break;
                                case 2:
                                    TwcPrefs.getInstance().edit().putString(key, ConfigSource.DEFAULT.toPermanentString()).apply();
                                    break;
                            }
                            configPref.setSummary(servers[which]);
                            // After the new source is stored, a config refetch is scheduled for
                            // the next start and the DataAccessLayer cache is cleared, so data
                            // fetched under the old config is not served again. The new config
                            // itself applies only after a restart.
                            ConfigManagerManager.getInstance().forceConfigUpdateOnNextAppStart();
                            DataAccessLayer.clearCache();
                            Toast.makeText(getContext(), "Restart the app to see config changes...", Toast.LENGTH_LONG).show();
                        })
                        .show();
                return true;
            });
        }
    }

    /**
     * Opens MemoryTestModeFragment. It does nothing when the preference is missing or the fragment
     * manager is null.
     */
    private void addMemoryListener(final Preference memoryPrefs) {
        if (memoryPrefs != null) {
            memoryPrefs.setOnPreferenceClickListener((preference) -> {
                final FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager != null) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new MemoryTestModeFragment());
                }
                return true;
            });
        }
    }

    /**
     * Opens FontsTestModeFragment under the same null checks as the memory entry.
     */
    private void addFontsListener(final Preference fontsPrefs) {
        if (null != fontsPrefs) {
            fontsPrefs.setOnPreferenceClickListener((preference) -> {
                final FragmentManager fragmentManager = this.getFragmentManager();
                if (null != fragmentManager) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new FontsTestModeFragment());
                }
                return true;
            });
        }
    }

    /**
     * Opens IconsTestModeFragment under the same null checks.
     */
    private void addIconsListener(final Preference iconsPrefs) {
        if (null != iconsPrefs) {
            iconsPrefs.setOnPreferenceClickListener((preference) -> {
                final FragmentManager fragmentManager = this.getFragmentManager();
                if (null != fragmentManager) {
                    FragmentHelper.switchToNewCompatFragment(fragmentManager, new IconsTestModeFragment());
                }
                return true;
            });
        }
    }

    /**
     * Clears the counting store of every tooltip in the front-page, hourly and daily enums. count
     * is the total number of constants visited. Example: with 3, 2 and 2 constants, the toast
     * reads "7 tooltips reset."
     */
    private void addResetTipsListener(Preference clearTips) {
        if (null != clearTips) {
            clearTips.setOnPreferenceClickListener((preference -> {
                // A new factory is made on each click, and each store is obtained by the tooltip's
                // name before it is cleared.
                final CountingTooltipStoreFactory tooltipStores = new StandardCountingTooltipStoreFactory();
                int count = 0;
                for ( FrontPageTooltip tooltip : FrontPageTooltip.values()) {
                    tooltipStores.create(tooltip.getName()).clear();
                    count++;
                }
                for ( HourlyTooltip tooltip : HourlyTooltip.values()) {
                    tooltipStores.create(tooltip.getName()).clear();
                    count++;
                }
                for ( DailyTooltip tooltip : DailyTooltip.values()) {
                    tooltipStores.create(tooltip.getName()).clear();
                    count++;
                }

                Toast.makeText(getContext(), count + " tooltips reset.  Restart the app to see default tips...", Toast.LENGTH_LONG).show();
                return true;
            }));
        }
    }

    /**
     * Sends a clear intent to LbsJobIntentService. The toast is shown right after the intent is
     * sent and does not wait for the clear to finish.
     */
    private void addClearLbsCacheListener(final Preference clearLbsCache) {
        if (null != clearLbsCache) {
            clearLbsCache.setOnPreferenceClickListener((preference -> {
                final Context context = getContext();
                if (null != context) {
                    LbsJobIntentService.sendClearIntent(context);
                    Toast.makeText(context, "LBS location cache cleared.", Toast.LENGTH_LONG).show();
                }
                return true;
            }));

        }
    }

    /**
     * Reads the previous onboarding version before removing the key, so the toast can report it.
     * -1 appears when no version was stored.
     */
    private void addResetOnboardingListener(Preference clearOnboarding) {
        if (null != clearOnboarding) {
            clearOnboarding.setOnPreferenceClickListener((preference -> {
                final int onboardingVersionSeen = prefs.getInt(ONBOARDING_VERSION_SEEN, -1);
                prefs.edit().remove(ONBOARDING_VERSION_SEEN).apply();
                Toast.makeText(getContext(), "Onboarding reset.  Previous value was " + onboardingVersionSeen + ".  Restart the app to see it again...",
                               Toast.LENGTH_LONG).show();
                return true;
            }));
        }
    }

    /**
     * Removes the smart-ratings status key, so on the next start the sequence runs as if no status
     * had been recorded.
     */
    private void addResetSmartRatingsListener(Preference clearSmartRatings) {
        if (null != clearSmartRatings) {
            clearSmartRatings.setOnPreferenceClickListener((preference -> {
                prefs.edit().remove(SMART_RATINGS_STATUS).apply();
                Toast.makeText(getContext(), "Smart Ratings reset.  Restart the app to begin the sequence again...",
                               Toast.LENGTH_LONG).show();
                return true;
            }));
        }
    }

    /**
     * JobManager.cancelAll cancels every pending request and running job the library manages.
     * Nothing here reschedules them, so they stay cancelled until the app sets them up again on
     * restart.
     */
    private void addCancelJobsListener(final Preference clearJobs) {
        if (null != clearJobs) {
            clearJobs.setOnPreferenceClickListener((preference -> {
                final JobManager jobManager = JobManager.instance();
                jobManager.cancelAll();
                Toast.makeText(this.getContext(), "All Jobs Cancelled.  Restart the app to restart them...", Toast.LENGTH_LONG).show();
                return true;
            }));
        }
    }

    /**
     * Takes one snapshot of requests, jobs and results. It shows their sizes in a toast and then
     * logs each entry under the job-service tag. Periodic requests also log their interval, flex
     * time and required network type.
     */
    private void addDebugJobsListener(final Preference debugJobs) {
        if (null != debugJobs) {
            debugJobs.setOnPreferenceClickListener((preference -> {
                final JobManager jobManager = JobManager.instance();
                final Set<JobRequest> requests = jobManager.getAllJobRequests();
                final Set<Job> jobs = jobManager.getAllJobs();
                final SparseArray<Job.Result> results = jobManager.getAllJobResults();

                final String text = "Job Manager info dumped to logcat." +
                                    " requests:" + requests.size() +
                                    ", jobs:" + jobs.size() +
                                    ", results:" + results.size();
                Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_JOB_SERVICE, "Requests:");
                for (final JobRequest request : requests) {
                    if (request.isPeriodic()) {
                        LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_JOB_SERVICE, " periodic %s, intervalMs=%s, flexMs=%s, networkType=%s", request,
                                  request.getIntervalMs(),
                                  request.getFlexMs(),
                                  request.requiredNetworkType());
                    } else {
                        LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_JOB_SERVICE, " %s, ", request);
                    }
                }
                LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_JOB_SERVICE, "Jobs:");
                for (final Job job : jobs) {
                    LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_JOB_SERVICE, " %s", job);
                }
                LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_JOB_SERVICE, "Results:");
                // SparseArray is walked by position. keyAt gives the id stored for each result,
                // and valueAt gives its Job.Result.
                for (int i = 0; i < results.size(); ++i) {
                    LogUtil.i("TestModeFragment", LoggingMetaTags.TWC_JOB_SERVICE, " id=%s, result=%s", results.keyAt(i), results.valueAt(i));
                }
                return true;
            }));
        }
    }

    /**
     * ProcessPhoenix.triggerRebirth kills the current process and starts it again. A context is
     * required, so the click does nothing while the fragment is detached.
     */
    private void addRestartAppListener(final Preference restartApp) {
        if (null != restartApp) {
            restartApp.setOnPreferenceClickListener((preference -> {
                final Context context = getContext();
                if (context != null) {
                    ProcessPhoenix.triggerRebirth(context);
                }
                return true;
            }));
        }
    }

    /**
     * Turns a menu position into one or more generator calls. It counts how many calls return true
     * and reports the total in a Snackbar on fragView.
     */
    private final class AlertsOnClickListener implements DialogInterface.OnClickListener {
        private final TestModeSettingsAlertGenerator generator;

        AlertsOnClickListener(final TestModeSettingsAlertGenerator generator) {
            this.generator = generator;
        }

        @Override
        public void onClick(final DialogInterface dialog, int choice) {
            // The menu is dismissed before sending, so the sends and the Snackbar happen after the
            // dialog is gone.
            dialog.dismiss();
            int count = 0;
            // A position outside 0 to 9 matches no case and reports zero alerts sent.
            switch (choice) {
                case 0:
                    count += this.generator.sendHeavyRainAlert() ? 1 : 0;
                    break;
                case 1:
                    count += this.generator.sendThunderstormAlert() ? 1 : 0;
                    break;
                case 2:
                    count += this.generator.sendExtremeHeatAlert() ? 1 : 0;
                    break;
                case 3:
                    count += this.generator.sendHighWindAlert() ? 1 : 0;
                    break;
                case 4:
                    count += this.generator.sendDenseFogAlert() ? 1 : 0;
                    break;
                case 5:
                    count += this.generator.sendExtremeColdAlert() ? 1 : 0;
                    break;
                case 6:
                    count += this.generator.sendHeavySnowfallAlert() ? 1 : 0;
                    break;
                case 7:
                    count += this.generator.sendIceAlert() ? 1 : 0;
                    break;
                // The "all" entry sends the eight single alerts in menu order, so count ranges
                // from 0 to 8. Example: if five of the eight calls return true, the Snackbar reads
                // "Alerts sent: 5".
                case 8:
                    count += this.generator.sendHeavyRainAlert() ? 1 : 0;
                    count += this.generator.sendThunderstormAlert() ? 1 : 0;
                    count += this.generator.sendExtremeHeatAlert() ? 1 : 0;
                    count += this.generator.sendHighWindAlert() ? 1 : 0;
                    count += this.generator.sendDenseFogAlert() ? 1 : 0;
                    count += this.generator.sendExtremeColdAlert() ? 1 : 0;
                    count += this.generator.sendHeavySnowfallAlert() ? 1 : 0;
                    count += this.generator.sendIceAlert() ? 1 : 0;
                    break;
                case 9:
                    // The last entry sends a single generic significant alert with fixed product
                    // type, text and numeric arguments.
                    count += this.generator.sendGenericSignificantAlert(ProductType.DENSE_FOG, "Fog.", "0.01", "0.01") ? 1 : 0;
                    break;
            }

            // The message is white HTML text. A count of 0 adds a hint to add a location. fragView
            // must already be set by onCreateView, because Snackbar.make needs a view to anchor
            // to.
            Snackbar.make(fragView, Html.fromHtml("<font color=\"#ffffff\">Alerts sent: " + count + (count == 0 ? " (Hint: add a location)" : "") + " </font>"), Snackbar.LENGTH_LONG).show();
        }
    }
}
