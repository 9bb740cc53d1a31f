/*
 * Runs the process-wide startup of the app. onCreate leaves at once in the ProcessVulture process,
 * kills the process if a vulture file exists or resources are missing, then works out the version
 * code and compares it with the stored one to choose between first launch and upgrade. It then
 * wires up remote config, analytics, jobs, Localytics, locations, weather data and config
 * downloads in a fixed order, because later steps read objects built by earlier ones. The
 * instance, its DaliteWrapper and its WeatherDataManager are handed to the rest of the app through
 * getters.
 */
package com.weather.alps.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.google.common.primitives.Ints;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.LocalyticsTags;
import com.weather.alps.analytics.TwcLocalyticsListener;
import com.weather.alps.config.AppConfig;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WeatherDataStore;
import com.weather.alps.job.AlpsJobCreator;
import com.weather.alps.job.AlpsJobLogger;
import com.weather.alps.job.BackgroundRefreshJob;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.alps.mesh.MeshControlJobIntentService;
import com.weather.alps.migration.MigrationManager;
import com.weather.alps.migration.MigratorFactory;
import com.weather.alps.notifications.channels.ChannelCreator;
import com.weather.alps.privacy.PrivacyKitManager;
import com.weather.alps.processvulture.ProcessVulture;
import com.weather.alps.settings.alerts.donotdisturb.SimpleDoNotDisturbModel;
import com.weather.alps.ups.UpsAccountManager;
import com.weather.alps.ups.UpsSyncState;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.config.DalConfigManager;
import com.weather.dal2.dalite.DaliteWrapper;
import com.weather.dal2.lbs.LbsJobIntentServiceController;
import com.weather.dal2.locations.LocationMigrator;
import com.weather.dal2.locations.LocationPrefs;
import com.weather.dal2.system.AppEvent;
import com.weather.dal2.system.SystemBroadcastReceiver;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;
import com.weather.util.prefs.TwcPrefs;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A singleton Application object.
 *
 * Initializes resources that need singleton scope.
 */
public final class FlagshipApplication extends AbstractTwcApplication {
    static {
        // Runs once when the class loads, before onCreate, so AppCompat can use vector drawables
        // referenced from resources in every screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    
    /**
     * Set in onCreate only after the vulture checks pass, so it is null before onCreate and stays
     * null in the vulture process.
     */
    @SuppressLint("StaticFieldLeak") // FlagshipApplication is singleton
    static FlagshipApplication instance;

    private DaliteWrapper daliteWrapper;
    private WeatherDataManager weatherDataManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * True when the stored installed version code is lower than the current one; a fresh install
     * reads the stored value as 0, so it sets this too.
     */
    private boolean upgrade;
    /**
     * True whenever the WELCOME_SCREEN preference is not true; onCreate writes it as true on the
     * first launch, so later launches see false.
     */
    private boolean firstTimeLaunch;
    /**
     * Stays 0 if the package lookup in extractVersionCode fails.
     */
    private int versionCode;
    private FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * The version code stored before this launch; assigned only when an upgrade is detected, and 0
     * after a fresh install.
     */
    private long lastVersionCode;

    @Override
    public void onCreate() {
        LogUtils.dh("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, "onCreate: locale=%s", Locale.getDefault());

        super.onCreate();

        // The vulture process gets only the base setup; returning here keeps it from starting
        // analytics, jobs, receivers or data loading.
        if (ProcessVulture.isVultureProcess(this)) {
            return;
        }

        // Both checks may sleep and kill the process, so they run before any state is written or
        // any listener is registered.
        checkForVulture();
        checkAppReplacingState();

        // Assigned before warmUp starts its thread, which reads the static field.
        instance = this;
        final Context context = getAppContext();
        // The version code must be known before the comparison; if the lookup failed it stays 0,
        // and a stored value of 0 or more is never lower, so no upgrade is detected.
        extractVersionCode(context);
        determineIfUpgradeOrFirstTimeLaunch();
        // Installed before any Rx chains are built during startup, so errors with no subscriber
        // left to receive them are logged instead of reaching RxJava's default handling, which
        // passes them to the thread's uncaught exception handler.
        setupRxUndeliverableExceptionHandler();
        initFirebaseRemoteConfig();

        LocationManager locationManager = LocationManager.getInstance();

        ChannelCreator.installNotificationChannels(context);

        // Creates mFirebaseAnalytics, which setupFirebaseABTesting uses further down, so this call
        // must come first.
        initFirebase();

        // The job creator has to be registered before BackgroundRefreshJob.updateJob schedules
        // work later in onCreate.
        setupJobManager(context);

        warmUp();

        registerActivityLifecycleCallbacks(new AppActivityLifecycleCallbacks());
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(context));

        // Localytics logs only when the TWC_LOCALYTICS tag is loggable at level 3.
        Localytics.setLoggingEnabled(LogUtils.isLoggable(LoggingMetaTags.TWC_LOCALYTICS, 3));
        Localytics.setAnalyticsListener(new TwcLocalyticsListener());
        Localytics.setInAppMessageDismissButtonLocation(Localytics.InAppMessageDismissButtonLocation.RIGHT);

        // The v4 to v5 location migration reads through this wrapper, and updateConfigFiles later
        // hands it to DalConfigManager, so it must be built here.
        daliteWrapper = new DaliteWrapper(context, getString(2131755384));
        LocationMigrator.migrateFromV4ToV5(daliteWrapper);

        // The current location is set before the LocationManager is handed to the
        // WeatherDataManager.
        locationManager.setCurrentLocation();
        MapFetcher mapFetcher = initMapFetcher();

        weatherDataManager = new WeatherDataManager(context, locationManager, new WeatherDataStore(context), DataAccessLayer.BUS, WeatherRequestManager.getInstance(), mapFetcher);

        // Also true on a fresh install, because the stored version code defaults to 0.
        if (isUpgrade()) {
            // force a fresh config download after an upgrade
            ConfigManagerManager.getInstance().forceConfigUpdateOnNextAppStart();
        }

        // Must follow the DaliteWrapper creation, since it passes daliteWrapper to
        // DalConfigManager.
        updateConfigFiles();

        setupFirebaseABTesting();

        // Subscribers register on the bus before DataAccessLayer.init and the AppEvent post, so
        // they receive that event.
        DataAccessLayer.BUS.register(locationManager);
        weatherDataManager.register();
        DataAccessLayer.init();
        DataAccessLayer.BUS.post(new AppEvent(1));

        // A fresh install sets both flags, since a stored 0 is lower than any positive version
        // code; testing first launch first keeps migrations from running on a fresh install.
        if (isFirstTimeLaunch()) {
            LogUtils.i("FlagshipApplication", LoggingMetaTags.TWC_MIGRATION, "onCreate: first time launch. version=%s", getVersionCode());
            // Writing WELCOME_SCREEN as true makes isFirstTimeLaunch false on the next launch.
            TwcPrefs.getInstance().edit()
                    .putBoolean(TwcPrefs.Keys.WELCOME_SCREEN, true)
                    .putLong(TwcPrefs.Keys.FIRST_LAUNCH_TIME, System.currentTimeMillis())
                    .apply();

            TwcPrefs.enableAllSignificantWeatherForecastAlerts();
            new SimpleDoNotDisturbModel().setEnabled(true);
        } else if (isUpgrade()) {
            LogUtils.i("FlagshipApplication", LoggingMetaTags.TWC_MIGRATION, "onCreate: upgrade from %s to %s", getLastVersionCode(), getVersionCode());

            final MigrationManager migrationManager = new MigrationManager(new MigratorFactory());
            // Ints.checkedCast throws IllegalArgumentException for a stored value outside int
            // range; for example, stored 410 and current 420 migrate from 410 to 420.
            migrationManager.migrate(Ints.checkedCast(getLastVersionCode()), getVersionCode());
        }

        LocalyticsHandler.getInstance().tagScreen(LocalyticsTags.ScreenName.LAUNCHED);
        MeshControlJobIntentService.enqueueWork(context, MeshControlJobIntentService.getStartupIntent(context));

        // Depends on the JobManager set up in setupJobManager earlier in onCreate.
        BackgroundRefreshJob.updateJob(context);
        registerSystemReceivers();
        PrivacyKitManager.getInstance().buildPrivacyManagerSingle(getAppContext());

        // UPS: mark the profile dirty if no user id has been stored yet
        if (UpsAccountManager.getInstance().getUserId() == null) {
            LogUtils.i("FlagshipApplication", LoggingMetaTags.TWC_UPS, "onActivityStarted: profile's userId not yet stored, marking profile dirty.");
            UpsSyncState.profileDirty();
        }
    }

    /**
     * Applies the built-in defaults and activates values fetched in an earlier session, so reads
     * during this launch see the last fetched set. The fetch started at the end completes
     * asynchronously and its listener only logs without activating, so its values become active
     * only when activateFetched runs on a later launch.
     */
    private void initFirebaseRemoteConfig() {
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build();

        // The elapsed time covers getInstance, settings, defaults and activation together.
        long fetchStart = System.nanoTime();
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettings(settings);
        firebaseRemoteConfig.setDefaults(2131951620);
        firebaseRemoteConfig.activateFetched();
        long duration = System.nanoTime() - fetchStart;
        LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, "FirebaseRemoteConfig initialized defaults, activated fetched items, elapsed=%sms", TimeUnit.NANOSECONDS.toMillis(duration));

        String loadingPhrase = firebaseRemoteConfig.getString("loading_phrase");
        boolean caps = firebaseRemoteConfig.getBoolean("test_welcome_message_caps");
        String welcomeMessage = firebaseRemoteConfig.getString("test_welcome_message");
        LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, "\n%s=%s\n%s=%s\n%s=%s",
                   "loading_phrase", loadingPhrase,
                   "test_welcome_message_caps", caps,
                   "test_welcome_message", welcomeMessage
        );

        FirebaseRemoteConfigInfo configInfo = firebaseRemoteConfig.getInfo();
        boolean devMode = configInfo.getConfigSettings().isDeveloperModeEnabled();
        LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, "devMode=%s, fetchMillis=%sms, fetchStatus=%s",
                   devMode, configInfo.getFetchTimeMillis(), configInfo.getLastFetchStatus());

        Set<String> keys = firebaseRemoteConfig.getKeysByPrefix("test");
        LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, "keysByPrefix=%s", keys);

        // cache expiration in seconds; no throttling in developer mode
        long fetchThrottleTime = devMode ? 0L : TimeUnit.HOURS.toSeconds(12);
        // fetchStart is reused to time the fetch; the lambda needs an effectively final copy,
        // which fetchStartNanos supplies.
        fetchStart = System.nanoTime();

        final long fetchStartNanos = fetchStart;
        // With 12 hours as the cache expiration, a fetch within 12 hours of the last one is
        // answered from the cache; the listener runs on success and failure alike and only logs.
        firebaseRemoteConfig.fetch(fetchThrottleTime).addOnCompleteListener(task -> {
            long durationInner = System.nanoTime() - fetchStartNanos;
            if (task.isSuccessful()) {
                LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, "Fetch successful, elapsed=%sms", TimeUnit.NANOSECONDS.toMillis(durationInner));
            } else {
                LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, task.getException(), "Fetch failed, elapsed=%sms", TimeUnit.NANOSECONDS.toMillis(durationInner));
            }

            // No activateFetched runs in this listener, so these reads still return the values
            // active before the fetch.
            String loadingMessage = firebaseRemoteConfig.getString("loading_phrase");
            boolean useCaps = firebaseRemoteConfig.getBoolean("test_welcome_message_caps");
            String welcomeMsg = firebaseRemoteConfig.getString("test_welcome_message");
            LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, "after fetch: \n%s=%s\n%s=%s\n%s=%s",
                    "loading_phrase", loadingMessage,
                    "test_welcome_message_caps", useCaps,
                    "test_welcome_message", welcomeMsg);

            FirebaseRemoteConfigInfo configInfoInner = firebaseRemoteConfig.getInfo();
            LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_CONFIG, "devMode=%s, fetchMillis=%s, fetchStatus=%s",
                    configInfoInner.getConfigSettings().isDeveloperModeEnabled(),
                    configInfoInner.getFetchTimeMillis(),
                    configInfoInner.getLastFetchStatus());
        });
    }

    /**
     * A non-null vulture file makes the process sleep briefly and kill itself, so startup never
     * goes on while that file exists.
     */
    private void checkForVulture() {
        if (ProcessVulture.getVultureFile() != null) {
            LogUtils.w("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, "app is clearing data: kill");
            pauseThenKill();
        }
    }

    /**
     * Sleeps 500 ms, then kills the process; an interrupt only cuts the wait short and the kill
     * still happens.
     */
    private void pauseThenKill() {
        try {
            Thread.sleep(500);
        } catch (final InterruptedException e) {
            // ignore
        }

        ProcessVulture.killCurrentProcess();
    }

    private void registerSystemReceivers() {
        // Registers receivers at runtime only on Android 8.0 and later, where most implicit
        // broadcasts no longer reach receivers declared in the manifest; on older versions this
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemBroadcastReceiver systemBroadcastReceiver = new SystemBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            intentFilter.addAction(android.location.LocationManager.PROVIDERS_CHANGED_ACTION);
            intentFilter.addAction(android.location.LocationManager.MODE_CHANGED_ACTION);
            intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            registerReceiver(systemBroadcastReceiver, intentFilter);

            LbsJobIntentServiceController lbsControllerReceiver = new LbsJobIntentServiceController();
            IntentFilter intentFilter2 = new IntentFilter();
            // PROVIDERS_CHANGED_ACTION is delivered to both receivers.
            intentFilter2.addAction(android.location.LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(lbsControllerReceiver, intentFilter2);
        }
    }

    /**
     * Copies each user property from AppConfig into Firebase Analytics; mFirebaseAnalytics is null
     * until initFirebase has run, so this must come after it.
     */
    private void setupFirebaseABTesting() {
        final Map<String, String> factors = AppConfig.getFirebaseUserProperties();
        for (final Map.Entry<String, String> entry : factors.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            mFirebaseAnalytics.setUserProperty(key, value);
            LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_FIREBASE_ANALYTICS, "onCreate: set firebase user property=%s, value=%s", key, value);
        }
    }

    private MapFetcher initMapFetcher() {
        final MapFetcher mapFetcher = MapFetcher.getInstance();
        mapFetcher.init(getAppContext());

        return mapFetcher;
    }

    private void initFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setUserProperty("build_flavor", "google");
    }

    /**
     * The logger and the flags are set before JobManager.create so they apply from the start; jobs
     * can only be built once AlpsJobCreator is added.
     */
    private void setupJobManager(Context context) {
        JobConfig.addLogger(new AlpsJobLogger());
        JobConfig.setLogcatEnabled(false);
        JobConfig.setAllowSmallerIntervalsForMarshmallow(false);

        JobManager jobManager = JobManager.create(context);
        jobManager.addJobCreator(new AlpsJobCreator());
    }

    /**
     * Example: stored 400 and current 410 set upgrade and lastVersionCode to 400 and store 410, so
     * the next launch at 410 sees no upgrade. A missing stored value reads as 0 and counts as an
     * upgrade.
     */
    private void determineIfUpgradeOrFirstTimeLaunch() {
        final Prefs<TwcPrefs.Keys> prefs = TwcPrefs.getInstance();

        if (prefs.getLong(TwcPrefs.Keys.INSTALLED_VERSION_CODE, 0L) < getVersionCode()) {
            upgrade = true;
            lastVersionCode = prefs.getLong(TwcPrefs.Keys.INSTALLED_VERSION_CODE, 0L);
            prefs.edit().putLong(TwcPrefs.Keys.INSTALLED_VERSION_CODE, getVersionCode()).apply();
        }

        firstTimeLaunch = !TwcPrefs.getInstance().getBoolean(TwcPrefs.Keys.WELCOME_SCREEN, false);
    }

    private void setupRxUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler(e -> LogUtils.i("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, e, "Orphan RxJava Error"));
    }

    /**
     * On NameNotFoundException the error is logged and versionCode stays 0.
     */
    private void extractVersionCode(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            LogUtils.e("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, e, "onCreate: no versionCode");
        }
    }

    /**
     * Treats a null Resources object as the app being replaced by an update, and ends the process
     * after the pause.
     */
    private void checkAppReplacingState() {
        if (getResources() == null) {
            LogUtils.w("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, "app is updating: kill");
            pauseThenKill();
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isFirstTimeLaunch() {
        return firstTimeLaunch;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    /**
     * Returns 0 unless determineIfUpgradeOrFirstTimeLaunch detected an upgrade.
     */
    public long getLastVersionCode() {
        return lastVersionCode;
    }

    /*
     * grab the latest config files if needed
     */
    void updateConfigFiles() {
        // A single daemon thread runs the config update, so it never keeps the process alive on
        // its own.
        final ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger();

            @Override
            public Thread newThread(final Runnable runnable) {
                // Threads are named ConfigUpdate-1, ConfigUpdate-2 and so on, counting from 1.
                final Thread thread = new Thread(runnable, "ConfigUpdate-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });

        final ConfigManagerManager configManagerManager = ConfigManagerManager.getInstance();

        configManagerManager.updateConfig(executorService);
        // shutdown lets work already given to the executor finish and refuses new work, after
        // which the thread ends.
        executorService.shutdown();

        configManagerManager.scheduleUpdates();

        // The DAL reads its config through ConfigManagerManager and its local data through
        // daliteWrapper, which onCreate has built before calling this method.
        DalConfigManager.INSTANCE.setDalConfigProvider(configManagerManager);
        DalConfigManager.INSTANCE.setDaliteWrapper(daliteWrapper);
    }

    /**
     * @return the application instance
     */
    public static FlagshipApplication getInstance() {
        // Null before onCreate and in the vulture process.
        return instance;
    }

    /**
     * Examine a subset of prefs on a daemon thread so they are somewhat loaded when used in the main UI thread.
     */
    private void warmUp() {
        Thread thread = new Thread(() -> {
            // When resources are null the thread returns at once without loading any prefs.
            while (FlagshipApplication.instance.getResources() == null) {
                return;
            }

            final Prefs<ConfigPrefs.Keys> configPrefs = ConfigPrefs.getInstance();
            final Prefs<LocationPrefs.Keys> locationPrefs = LocationPrefs.getInstance();
            final Prefs<TwcPrefs.Keys> twcPrefs = TwcPrefs.getInstance();

            // Logging the prefs objects happens only when debug output for TWC_GENERAL is on.
            if (LogUtils.isLoggable(LoggingMetaTags.TWC_GENERAL, 3)) {
                LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, "warmup.run prefs: %s", configPrefs);
                LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, "warmup.run prefs: %s", locationPrefs);
                LogUtils.d("FlagshipApplication", LoggingMetaTags.TWC_GENERAL, "warmup.run prefs: %s", twcPrefs);
            }
        }, "warmup");
        // A daemon thread, so it never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Null before onCreate has built it, and always null in the vulture process.
     */
    public WeatherDataManager getWeatherDataManager() {
        return weatherDataManager;
    }

    public DaliteWrapper getDaliteWrapper() {
        return daliteWrapper;
    }
}
