/*
 * Builds a developer test-mode settings screen from a preference resource and attaches an action
 * to each entry. The actions pick servers and the config source, send sample weather alerts, show
 * config and UPS diagnostics, override the ad unit, and force mesh mode and power. Others reset
 * tooltips, onboarding and smart ratings, or restart the process. onCreatePreferences loads the
 * resource, looks up each preference by key and passes it to one add…Listener method, which only
 * installs a listener; all real work happens later when the user taps. Choices are written to
 * TwcPrefs or ConfigPrefs, and many only take effect after a restart, as the toasts say. The root
 * view kept by onCreateView anchors the snackbar that reports sent alerts.
 */
package com.weather.Weather.settings.testmode;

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
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.weather.Weather.R;
import com.weather.alps.daily.DailyTooltip;
import com.weather.alps.front.FrontPageTooltip;
import com.weather.alps.hourly.HourlyTooltip;
import com.weather.alps.mesh.AlpsMeshService;
import com.weather.alps.mesh.MeshUtils;
import com.weather.alps.push.ProductType;
import com.weather.alps.push.PushUtil;
import com.weather.alps.push.TestModeSettingsAlertGenerator;
import com.weather.alps.tooltip.CountingTooltipStoreFactory;
import com.weather.alps.tooltip.StandardCountingTooltipStoreFactory;
import com.weather.alps.ups.UpsAccountManager;
import com.weather.alps.ups.UpsSyncUpService;
import com.weather.alps.ups.exception.TransientHttpResponseException;
import com.weather.alps.ups.exception.UpsUnrecoverableException;
import com.weather.commons.config.ConfigManagerManager;
import com.weather.commons.config.ConfigPrefs;
import com.weather.commons.config.ConfigSource;
import com.weather.commons.config.HasIntValue;
import com.weather.commons.config.MeshMode;
import com.weather.commons.config.MeshPower;
import com.weather.commons.locations.LocationManager;
import com.weather.dal2.DataAccessLayer;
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

/**
 * Preference screen whose entries each open a dialog, write a preference, or switch to another
 * test fragment.
 */
public final class TestModeFragment extends PreferenceFragmentCompat {

    /**
     * Read once at construction and used by the server, onboarding and smart-ratings listeners,
     * while other listeners call TwcPrefs.getInstance() again themselves.
     */
    final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();
    /**
     * Set in onCreateView and read only by AlertsOnClickListener as the Snackbar anchor, so it
     * must be assigned before any alert item can be chosen.
     */
    View fragView;

    /**
     * Both generators are built at field initialisation with the application root context rather
     * than the activity; they differ only in the final flag, and the true one is wired to the
     * test_mesh_alerts entry.
     */
    private final TestModeSettingsAlertGenerator alertGenerator = new TestModeSettingsAlertGenerator(AbstractTwcApplication.getRootContext(), LocationManager.getInstance(), false);
    private final TestModeSettingsAlertGenerator meshAlertGenerator = new TestModeSettingsAlertGenerator(AbstractTwcApplication.getRootContext(), LocationManager.getInstance(), true);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // With no attached activity nothing is set up at all: no preferences are loaded and no
        // listeners are attached.
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            Resources resources = activity.getResources();
            // The title is skipped quietly if the action bar or resources are missing; loading the
            // preferences still goes ahead.
            if (actionBar != null && resources != null) {
                actionBar.setTitle(resources.getString(2131755441));
            }

            // Must run before the lookups below, because findPreference only finds preferences
            // that have already been added to the screen.
            addPreferencesFromResource(2131951618);


            // findPreference returns null for a key absent from the resource. Most add methods
            // check for that, but the lbs, debug config, alerts logging, profile, ad and mesh
            // methods use their argument directly, so those keys must exist.
            Preference dsxData = findPreference("test_dsx_turbo");
            Preference dsxProfile = findPreference("test_dsx_secure");
            Preference config = findPreference("test_config");
            Preference debugConfig = findPreference("debug_config");
            Preference alert = findPreference("test_alerts");
            Preference meshAlert = findPreference("test_mesh_alerts");
            Preference alertsLogging = findPreference("test_alerts_logging");
            Preference memory = findPreference("test_memory");
            Preference fonts = findPreference("test_fonts");
            Preference icons = findPreference("test_icons");
            Preference profileCheck = findPreference("touch_profile");
            Preference adConfigMode = findPreference("ad_config");
            Preference meshMode = findPreference("mesh_mode");
            Preference lbsInterval = findPreference("lbs_fast_interval");
            Preference clearTips = findPreference("clear_tips");
            Preference clearOnboarding = findPreference("clear_onboarding");
            Preference clearSmartRatings = findPreference("clear_smart_ratings");
            Preference restartApp = findPreference("restart_app");

            // The flag selects how a server choice is stored: false also writes the turbo server
            // key, and true also repoints the UPS host and requests a UPS sync (see
            // setPreference).
            addServerListener(dsxData, TwcPrefs.Keys.DSX_DATA_SERVER, false);
            addServerListener(dsxProfile, TwcPrefs.Keys.DSX_PROFILE_SERVER, true);
            addConfigListener(config, TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE);
            addConfigDebugListener(debugConfig);
            // One method serves both alert entries; only the generator and the word in the dialog
            // title ("alert" vs "mesh alert") differ.
            addAlertsListener(alert, alertGenerator, "alert");
            addAlertsListener(meshAlert, meshAlertGenerator, "mesh alert");
            addAlertsLoggingListener(alertsLogging);
            addMemoryListener(memory);
            addFontsListener(fonts);
            addIconsListener(icons);
            addProfileTestListener(profileCheck);
            addAdModeListener(adConfigMode);
            addLbsListener(lbsInterval);
            addMeshListener(meshMode);
            addResetTipsListener(clearTips);
            addResetOnboardingListener(clearOnboarding);
            addResetSmartRatingsListener(clearSmartRatings);
            addRestartAppListener(restartApp);
        }
    }

    private void addLbsListener(Preference lbsInterval) {
        // A change listener rather than a click listener, so returning false rejects the new value
        // and the preference keeps its previous state.
        lbsInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                boolean accepted = true;

                // A Boolean value is copied into TwcPrefs under FAST_LBS and accepted; any other
                // type is logged and rejected with nothing written.
                if (newValue instanceof Boolean) {
                    final boolean fastLbs = (Boolean) newValue;
                    TwcPrefs.getInstance().edit()
                            .putBoolean(TwcPrefs.Keys.FAST_LBS, fastLbs)
                            .apply();

                    Toast.makeText(getContext(), "You may need to restart for this change to take effect.", Toast.LENGTH_LONG).show();
                } else {
                    LogUtil.e("TestModeFragment", LoggingMetaTags.TWC_GENERAL, "WAT");
                    accepted = false;
                }

                return accepted;
            }
        });
    }

    private void addConfigDebugListener(Preference debugConfig) {
        debugConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Shown through Arrays.toString, so for example {25, 75} appears as "[25, 75]".
                int[] instancePercents = ConfigPrefs.getPercents();

                TextView view = new TextView(getActivity());
                view.setTextIsSelectable(true);
                // Defaults to 0 when no config update time is stored, so the dialog then shows the
                // Unix epoch formatted in the device time zone.
                long lastConfigUpdateMs = TwcPrefs.getInstance().getLong(TwcPrefs.Keys.CONFIG_LAST_UPDATED, 0);
                // Date and time use SHORT style with Locale.US, so the format is the same whatever
                // the device language.
                view.setText("Last Updated:\n  " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).format(new Date(lastConfigUpdateMs)) + "\n\nInstance Percents:\n  " + Arrays.toString(instancePercents));
                view.setPadding(30, 30, 30, 30);

                new AlertDialog.Builder(getActivity())
                        .setTitle("Config Info")
                        .setView(view)
                        .show();

                // Returning false reports the click as not handled, so the preference's default
                // click handling may still run after the dialog opens.
                return false;
            }
        });
    }

    private void addProfileTestListener(Preference profileCheck) {
        profileCheck.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The profile fetch runs on a new thread because it can fail with HTTP exceptions
                // and must stay off the UI thread; the dialog is then posted back to the main
                // looper, since views may only be built there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Its return value is not used; the dialog reads the cookie from the
                            // login state after this call returns. If it throws, only a log line
                            // is written and no dialog appears.
                            UpsAccountManager.getInstance().getUpsProfile();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    TextView view = new TextView(getActivity());
                                    view.setTextIsSelectable(true);
                                    String upsCookie = UpsAccountManager.getInstance().getUpsLoginState().getUpsCookie();
                                    String token = PushUtil.getPushTokenFromSharedPrefs(getContext());
                                    view.setText("Cookie:\n" + upsCookie + "\n\nToken:\n" + token);
                                    view.setPadding(30, 30, 30, 30);

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("UPS info")
                                            .setView(view)
                                            .show();
                                }
                            });
                        } catch (TransientHttpResponseException |UpsUnrecoverableException e) {
                            LogUtil.e("TestModeFragment", LoggingMetaTags.TWC_GENERAL, e, "Error attempting to debug the UPS profile");
                        }
                    }
                }).start();
                return false;
            }
        });
    }

    private void addAdModeListener(Preference adMode) {
        adMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The inflated layout supplies an editable override field and a status label; the
                // field is prefilled only when a non-empty override is stored.
                final View configurationView = getActivity().getLayoutInflater().inflate(2131427363, null, false);
                final TextView override = (TextView) configurationView.findViewById(R.id.alert_string);
                final TextView status = (TextView) configurationView.findViewById(R.id.status);
                String overrideText = ConfigPrefs.getInstance().getString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, null);
                // The status text depends on whether a non-empty override is stored. Disabling
                // stores "" rather than removing the key, so an empty value counts as not set.
                if(overrideText!=null && !overrideText.isEmpty()) {
                    status.setText(2131755043);
                    override.setText(overrideText);
                } else {
                    status.setText(2131755042);
                }


                new AlertDialog.Builder(getActivity())
                        .setTitle("Choose alert type")
                        .setView(configurationView)
                        .setPositiveButton("Enable Test Mode", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Empty input counts as turning the mode off. For example,
                                // clearing the field and pressing Enable does the same as Disable:
                                // test mode false and "" stored. Any text enables test mode and
                                // stores that text as the override.
                                String overrideUnit = override.getText().toString();
                                if(!overrideUnit.isEmpty()) {
                                    ConfigManagerManager.getInstance().setAdTestModeEnabled(true);
                                    ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, overrideUnit).apply();
                                } else {
                                    ConfigManagerManager.getInstance().setAdTestModeEnabled(false);
                                    ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();
                                }
                                dialog.dismiss();

                            }
                        })
                        .setNegativeButton("Disable Test Mode", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ConfigManagerManager.getInstance().setAdTestModeEnabled(false);
                                ConfigPrefs.getInstance().edit().putString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, "").apply();
                                dialog.dismiss();
                            }
                        })
                        .show();
                 // Returns true so the click counts as handled once the dialog is shown.
                 return true;
            }
        });
    }

    private void addMeshListener(Preference adMode) {
        // Each click builds a new mesh dialog, reading the current forced values at that moment.
        adMode.setOnPreferenceClickListener(new MeshPreferenceClickListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Gives the list a solid white background.
            view.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        // Kept so the alert listener has a view to attach its Snackbar to.
        this.fragView = view;
        return view;
    }

    private void addServerListener(final Preference pref, final TwcPrefs.Keys prefKey, final boolean isDsxProfile) {
        if (pref != null) {

            // Unset keys default to "dsx". A stored value outside the four known names leaves
            // whatever summary the resource defines.
            String serverPrefs = prefs.getString(prefKey, "dsx");
            switch (serverPrefs) {
                case "dsx":
                    pref.setSummary(getString(2131755442));
                    break;
                case "dsx-stage":
                    pref.setSummary(getString(2131755443));
                    break;
                case "dsx-int":
                    pref.setSummary(getString(2131755432));
                    break;
                case "dsx-dev":
                    pref.setSummary(getString(2131755429));
                    break;
            }

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The order of these four labels must match the switch cases below and the
                    // types[which] lookup: 0 dsx, 1 dsx-stage, 2 dsx-int, 3 dsx-dev.
                    final String[] types = new String[] {
                        getString(2131755442),
                        getString(2131755443),
                        getString(2131755432),
                        getString(2131755429)
                    };

                    new AlertDialog.Builder(getActivity())
                        .setTitle("Select server")
                        .setItems(types, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        setPreference(prefKey, "dsx", "api", isDsxProfile);
                                        break;
                                    case 1:
                                        setPreference(prefKey, "dsx-stage", "stageapi", isDsxProfile);
                                        break;
                                    case 2:
                                        setPreference(prefKey, "dsx-int", "qaapi", isDsxProfile);
                                        break;
                                    case 3:
                                        setPreference(prefKey, "dsx-dev", "devapi", isDsxProfile);
                                        break;
                                }
                                // The summary is updated right away, but the toast states that the
                                // server change is only seen after a restart.
                                pref.setSummary(types[which]);
                                Toast.makeText(getContext(), "Restart the app to see server changes...", Toast.LENGTH_LONG).show();
                            }
                        })
                        .show();

                    return true;
                }
            });
        }
    }

    private void setPreference(TwcPrefs.Keys prefKey, String dsxEnv, String turboEnv, boolean isDsxProfile) {
        if (isDsxProfile) {
            prefs.edit().putString(prefKey, dsxEnv).apply();

            UpsAccountManager.getInstance().setUpsHost("https://" + dsxEnv + ".sample-host.example");
            UpsSyncUpService.requestSyncIfNeeded("testModeFragment", AbstractTwcApplication.getRootContext(), false, true);
        } else {
            prefs.edit().putString(prefKey, dsxEnv).putString(TwcPrefs.Keys.TURBO_SERVER, turboEnv).apply();
        }
    }

    private void addAlertsListener(final Preference alertsPrefs, final TestModeSettingsAlertGenerator generator, final String alertString)
    {
        if (alertsPrefs != null) {
            alertsPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Ten labels; the item at index i runs case i of
                    // AlertsOnClickListener.onClick, so adding or reordering labels here needs the
                    // same change there.
                    final String[] types = new String[]{
                            getString(2131755119),
                            getString(2131755445),
                            getString(2131755100),
                            getString(2131755121),
                            getString(2131755086),
                            getString(2131755098),
                            getString(2131755120),
                            getString(2131755219),
                            getString(2131755444),
                            getString(2131755114)
                    };

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Choose " + alertString + " type")
                            .setItems(types, new AlertsOnClickListener(generator))
                            .show();

                    return true;
                }
            });
        }
    }

    private void addAlertsLoggingListener(final Preference alertsLogging)
    {
        alertsLogging.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the alert log viewer as a separate fragment through FragmentHelper.
                FragmentHelper.switchToNewCompatFragment(getFragmentManager(), new AlertsLoggingFragment());
                return true;
            }
        });
    }

    private void addConfigListener(final Preference configPref, final TwcPrefs.Keys prefKey) {
        if (configPref != null) {

            // When no source is stored, PROD's permanent string is used. That string is turned
            // back into a ConfigSource so the summary shows its display name rather than the
            // stored form.
            String configSourcePref = TwcPrefs.getInstance().getString(prefKey, ConfigSource.PROD.toPermanentString());
            ConfigSource configSource = ConfigSource.STATIC.fromPermanentString(configSourcePref);
            configPref.setSummary(configSource.toString());

            configPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Index order is PROD, QA, DEFAULT, which the switch below and types[which]
                    // rely on.
                    final String[] types = new String[] {
                            ConfigSource.PROD.toString(),
                            ConfigSource.QA.toString(),
                            ConfigSource.DEFAULT.toString()
                    };

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Select config file")
                            .setItems(types, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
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
                                    // Every choice, including the one already active, then clears
                                    // ConfigPrefs and the DAL cache and resets the config timer,
                                    // in that order after the new source is stored.
                                    configPref.setSummary(types[which]);

                                    // clear config prefs
                                    ConfigPrefs.clearAll();

                                    // clear DAL cache
                                    DataAccessLayer.clearCache();

                                    // reset config manager timer
                                    ConfigManagerManager.getInstance().resetConfigTimer();
                                    Toast.makeText(getContext(), "Restart the app to see config changes...", Toast.LENGTH_LONG).show();
                                }
                            })
                            .show();

                    return true;
                }
            });
        }
    }

    private void addMemoryListener(final Preference memoryPrefs) {
        if (memoryPrefs != null) {
            memoryPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentHelper.switchToNewCompatFragment(getFragmentManager(), new MemoryTestModeFragment());
                    return true;
                }
            });
        }
    }

    private void addFontsListener(final Preference fontsPref) {
        if (fontsPref != null) {
            fontsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentHelper.switchToNewCompatFragment(getFragmentManager(), new FontsTestModeFragment());
                    return true;
                }
            });
        }
    }

    private void addIconsListener(final Preference iconsPref) {
        if (iconsPref != null) {
            iconsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentHelper.switchToNewCompatFragment(getFragmentManager(), new IconsTestModeFragment());
                    return true;
                }
            });
        }
    }

    private void addResetTipsListener(final Preference clearTips) {
        if (clearTips != null) {
            clearTips.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // One store per tooltip name is created and cleared. count is the total number
                    // of constants in the three tooltip enums (for example 3 + 2 + 2 gives 7),
                    // whether or not a store held anything.
                    final CountingTooltipStoreFactory storeFactory = new StandardCountingTooltipStoreFactory();
                    int count = 0;
                    for (FrontPageTooltip tip: FrontPageTooltip.values()) {
                        storeFactory.create(tip.getName()).clear();
                        count++;
                    }
                    for (HourlyTooltip tip: HourlyTooltip.values()) {
                        storeFactory.create(tip.getName()).clear();
                        count++;
                    }
                    for (DailyTooltip tip: DailyTooltip.values()) {
                        storeFactory.create(tip.getName()).clear();
                        count++;
                    }
                    Toast.makeText(getContext(), count + " tooltips reset.  Restart the app to see default tips...", Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
    }

    private void addResetOnboardingListener(final Preference clearOnboarding) {
        if (clearOnboarding != null) {
            clearOnboarding.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The old value is read before removal so the toast can show it; -1 means
                    // nothing was stored.
                    int previousSeen = prefs.getInt(TwcPrefs.Keys.ONBOARDING_VERSION_SEEN, -1);
                    // Removing the key rather than writing a value returns it to its unset state.
                    prefs.edit().remove(TwcPrefs.Keys.ONBOARDING_VERSION_SEEN).apply();
                    Toast.makeText(getContext(), "Onboarding reset.  Previous value was " + previousSeen + ".  Restart the app to see it again...", Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
    }

    private void addResetSmartRatingsListener(final Preference clearSmartRatings) {
        if (clearSmartRatings != null) {
            clearSmartRatings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Removes the stored status so that the status reads as unset again.
                    prefs.edit().remove(TwcPrefs.Keys.SMART_RATINGS_STATUS).apply();
                    Toast.makeText(getContext(), "Smart Ratings reset.  Restart the app to begin the sequence again...", Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
    }

    private void addRestartAppListener(Preference restartApp) {
        if (restartApp != null) {
            restartApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // ProcessPhoenix restarts the app process, which lets the server, config and
                    // tooltip changes above take effect without leaving the app manually.
                    ProcessPhoenix.triggerRebirth(getContext());
                    return true;
                }
            });
        }
    }

    /**
     * Maps the chosen item index to generator calls and counts how many report success, then
     * reports that count in a Snackbar on fragView.
     */
    private final class AlertsOnClickListener implements DialogInterface.OnClickListener
    {
        private final TestModeSettingsAlertGenerator generator;

        AlertsOnClickListener(final TestModeSettingsAlertGenerator generator) {
            this.generator = generator;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The list dialog is closed before the alerts are generated.
            dialog.dismiss();
            int generatedCount = 0;

            // Each send returns a boolean that adds 1 on success. Case 8 sends all eight kinds, so
            // the count runs from 0 to 8; every other case sends at most one. An index outside 0–9
            // sends nothing and reports 0.
            switch (which) {
                case 0:
                    generatedCount += generator.sendHeavyRainAlert() ? 1 : 0;
                    break;

                case 1:
                    generatedCount += generator.sendThunderstormAlert() ? 1 : 0;
                    break;

                case 2:
                    generatedCount += generator.sendExtremeHeatAlert() ? 1 : 0;
                    break;

                case 3:
                    generatedCount += generator.sendHighWindAlert() ? 1 : 0;
                    break;

                case 4:
                    generatedCount += generator.sendDenseFogAlert() ? 1 : 0;
                    break;

                case 5:
                    generatedCount += generator.sendExtremeColdAlert() ? 1 : 0;
                    break;

                case 6:
                    generatedCount += generator.sendHeavySnowfallAlert() ? 1 : 0;
                    break;

                case 7:
                    generatedCount += generator.sendIceAlert() ? 1 : 0;
                    break;

                case 8:
                    generatedCount += generator.sendHeavyRainAlert() ? 1 : 0;
                    generatedCount += generator.sendThunderstormAlert() ? 1 : 0;
                    generatedCount += generator.sendExtremeHeatAlert() ? 1 : 0;
                    generatedCount += generator.sendHighWindAlert() ? 1 : 0;
                    generatedCount += generator.sendDenseFogAlert() ? 1 : 0;
                    generatedCount += generator.sendExtremeColdAlert() ? 1 : 0;
                    generatedCount += generator.sendHeavySnowfallAlert() ? 1 : 0;
                    generatedCount += generator.sendIceAlert() ? 1 : 0;
                    break;

                case 9:
                    // Sends one generic significant alert of the DENSE_FOG product type with fixed
                    // text and values.
                    generatedCount += generator.sendGenericSignificantAlert(ProductType.DENSE_FOG, "Fog.", "0.01", "0.01") ? 1 : 0;
                    break;
            }

            // The message is wrapped in a white font tag through Html.fromHtml. A count of 0 adds
            // the add-a-location hint, so if all eight succeed the text reads "Alerts sent: 8",
            // and with no successes "Alerts sent: 0 (Hint: add a location)".
            Snackbar.make(fragView, Html.fromHtml ("<font color=\"#ffffff\">Alerts sent: " + generatedCount + (generatedCount == 0 ? " (Hint: add a location)" : "") + " </font>"), Snackbar.LENGTH_LONG) .show();
        }
    }

    /**
     * Builds a dialog with one button per mesh mode and per mesh power, highlights the forced
     * values stored in ConfigPrefs, and writes a new value whenever a button is tapped.
     */
    private final class MeshPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            View view = getActivity().getLayoutInflater().inflate(2131427410,null,false);

            Button bothButton = (Button)view.findViewById(R.id.mesh_mode_both_button);
            Button wifiButton = (Button)view.findViewById(R.id.mesh_mode_wifi_only_button);
            Button bluetoothButton = (Button)view.findViewById(R.id.mesh_mode_bluetooth_only_button);
            Button offButton = (Button)view.findViewById(R.id.mesh_mode_off_button);
            Button configFileButton = (Button)view.findViewById(R.id.mesh_mode_config_file_button);

            Button highPowerButton = (Button)view.findViewById(R.id.mesh_power_high_button);
            Button mediumPowerButton = (Button)view.findViewById(R.id.mesh_power_medium_button);
            Button lowPowerButton = (Button)view.findViewById(R.id.mesh_power_low_button);
            Button configFilePowerButton = (Button)view.findViewById(R.id.mesh_power_config_file_button);

            // -1 is the default when no forced value is stored; fromValue turns the stored int
            // back into the enum the highlighter switches on.
            MeshMode currentMode = MeshMode.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_MODE, -1));
            MeshPower currentPower =MeshPower.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_POWER, -1));

            // The dialog is shown before the highlighter and button listeners are set up. This
            // works because the same view object is changed afterwards, all within this one call
            // on the UI thread, before any tap can be handled.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Select Mesh Mode")
                    .setView(view)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            // A local class so it can use the button variables above and be called both at setup
            // and from every ConfigListener.
            final class ModeHighlighter {
                void highlight(MeshMode currentMode,MeshPower power) {
                    // All nine buttons are reset to white first, so at most one mode button and
                    // one power button stay highlighted after each call.
                    bothButton.setBackgroundColor(Color.WHITE);
                    wifiButton.setBackgroundColor(Color.WHITE);
                    bluetoothButton.setBackgroundColor(Color.WHITE);
                    offButton.setBackgroundColor(Color.WHITE);
                    configFileButton.setBackgroundColor(Color.WHITE);

                    highPowerButton.setBackgroundColor(Color.WHITE);
                    mediumPowerButton.setBackgroundColor(Color.WHITE);
                    lowPowerButton.setBackgroundColor(Color.WHITE);
                    configFilePowerButton.setBackgroundColor(Color.WHITE);

                    // UNDEFINED mode lights the config-file button. This switch has no default, so
                    // a mode not listed leaves every mode button white.
                    switch (currentMode) {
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
                            configFileButton.setBackgroundColor(0xFF337799);
                            break;
                    }


                    // Unlike the mode switch, any power other than the three named levels,
                    // including UNDEFINED, lights the config-file power button.
                    switch(power){
                        case HIGH_POWER:
                            highPowerButton.setBackgroundColor(0xFF337799);
                            break;
                        case MEDIUM_POWER:
                            mediumPowerButton.setBackgroundColor(0xFF337799);
                            break;
                        case LOW_POWER:
                            lowPowerButton.setBackgroundColor(0xFF337799);
                            break;
                        case UNDEFINED:
                        default:
                             configFilePowerButton.setBackgroundColor(0xFF337799);

                    }
                }
            }

            final ModeHighlighter highlighter = new ModeHighlighter();
            highlighter.highlight(currentMode, currentPower);

            // One instance per button stores the integer from its HasIntValue under its key; the
            // mode and power enums are passed in here as HasIntValue.
            final class ConfigListener implements View.OnClickListener {
                private final ConfigPrefs.Keys key;
                private final HasIntValue valueToSet;

                ConfigListener(ConfigPrefs.Keys key, HasIntValue value) {
                    this.key = key;
                    this.valueToSet = value;
                }

                @Override
                public void onClick(final View view) {
                    // Written with apply, and the value is read straight back below through the
                    // same ConfigPrefs instance.
                    ConfigPrefs.getInstance().edit()
                            .putInt(key, valueToSet.getValue())
                            .apply();

                    // Both keys are read again rather than using valueToSet, so a tap in one group
                    // also refreshes the highlight of the other group from stored state.
                    MeshMode m = MeshMode.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_MODE, -1));
                    MeshPower p = MeshPower.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_POWER, -1));
                    highlighter.highlight(m, p);

                    // Only power buttons can start the service; a mode button only stores the
                    // value and refreshes the highlight.
                    if(ConfigPrefs.Keys.MESH_FORCE_POWER== key) { //key set to a power
                        final MeshPower currentPower =MeshUtils.getPower();
                        LogUtil.d("TestModeFragment", LoggingMetaTags.TWC_MESH, "MeshPreferenceClickListener.onClick power: key=%s, value=%s, currentPower=%s", key, valueToSet, currentPower);

                        // The change-power intent is sent only when the stored power differs from
                        // MeshUtils.getPower(). For example, storing LOW_POWER while the current
                        // power is HIGH_POWER starts AlpsMeshService, while tapping the level
                        // already in use sends nothing.
                        if(p!= currentPower) { //then we truly should send the change power intent

                            final Context context = view.getContext();
                            context.startService( AlpsMeshService.getChangePowerIntent(context, p));
                        }
                    }
                }
            }

            // The UNDEFINED constants back the two config-file buttons, so choosing them stores
            // UNDEFINED's integer instead of removing the key.
            bothButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.BOTH));
            wifiButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.WIFI_ONLY));
            bluetoothButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.BLUETOOTH_ONLY));
            offButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.OFF));
            configFileButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_MODE, MeshMode.UNDEFINED));

            highPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER,MeshPower.HIGH_POWER));
            mediumPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.MEDIUM_POWER));
            lowPowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.LOW_POWER));
            configFilePowerButton.setOnClickListener(new ConfigListener(ConfigPrefs.Keys.MESH_FORCE_POWER, MeshPower.UNDEFINED));


            // Returns true so the click counts as handled once the dialog is built.
            return true;
        }
    }
}
