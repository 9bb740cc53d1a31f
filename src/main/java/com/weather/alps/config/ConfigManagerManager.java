package com.weather.alps.config;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.google.android.gms.ads.AdSize;
import com.weather.alps.ads.config.AdConfig;
import com.weather.alps.ads.config.AdConfigProvider;
import com.weather.alps.job.ConfigRefreshJob;
import com.weather.dal2.config.DalConfig;
import com.weather.dal2.config.DalConfigProvider;
import com.weather.util.config.ConfigException;
import com.weather.util.config.ConfigManager;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds the app's four configs (app, modules, ads, DAL), all read from one config file: the bundled
 * one until the server's has been read, the server's at start when an update is due, and then on
 * the schedule of {@link ConfigRefreshJob}.
 */
public final class ConfigManagerManager implements AdConfigProvider, DalConfigProvider {
    private static final String TAG = "ConfigManagerManager";
    private static final ConfigManagerManager INSTANCE = new ConfigManagerManager();
    /** How often the server's config is read. */
    private static final long CONFIG_INTERVAL_MS = TimeUnit.HOURS.toMillis(4);
    private static final long CONFIG_FLEX_MS = TimeUnit.HOURS.toMillis(1);
    /** The ad slot names, matched against the slot names of the ad config. */
    private static final String ALPS_AD_SLOT_NAME = "alps";
    private static final String ALPS_TEST_AD_SLOT_NAME = "alps_test";

    private final ConfigManager<AppConfig, AppConfigParser> flagship = new ConfigManager<>("flagship", new AppConfigParser());
    private final ConfigManager<ModulesConfig, ModulesConfig.Parser> modules = new ConfigManager<>("modules", new ModulesConfig.Parser());
    private final ConfigManager<AdConfig, AdConfig.Parser> ads = new ConfigManager<>("ads", new AdConfig.Parser());
    private final ConfigManager<DalConfig, DalConfig.Parser> dal = new ConfigManager<>("dal", new DalConfig.Parser());
    private final AlpsConfigManager.Manager manager = new AlpsConfigManager.ManagerBuilder()
            .setFlagshipConfigManager(flagship)
            .setModulesConfigManager(modules)
            .setAdsConfigManager(ads)
            .setDalConfigManager(dal)
            .build();

    private ConfigManagerManager() {
    }

    public static ConfigManagerManager getInstance() {
        return INSTANCE;
    }

    /**
     * @throws ConfigException when no app config has been read or it does not parse
     */
    @NonNull
    public AppConfig getAppConfig() throws ConfigException {
        return flagship.getConfig();
    }

    @Override
    public AdConfig getAdConfig() throws ConfigException {
        return ads.getConfig();
    }

    @Override
    public AdSize getDefaultAdSize() {
        return AdSize.BANNER;
    }

    @Override
    public DalConfig getDalConfig() throws ConfigException {
        return dal.getConfig();
    }

    /**
     * Gives the bundled config, at once, to each config not stored yet, so the first screens have
     * one; then, when an update is due, reads the server's on the executor.
     */
    public void updateConfig(final ExecutorService executorService) {
        manager.updateConfig(false);
        final long lastUpdated = TwcPrefs.getInstance().getLong(TwcPrefs.Keys.CONFIG_LAST_UPDATED, 0L);
        if (System.currentTimeMillis() - lastUpdated >= CONFIG_INTERVAL_MS) {
            executorService.execute(this::updateAlpsConfig);
        } else {
            LogUtils.d(TAG, LoggingMetaTags.TWC_CONFIG, "updateConfig: remote config not due. lastUpdated=%s", lastUpdated);
        }
    }

    /**
     * Reads the server's config on the calling thread. A config that is unusable, or a part that
     * does not parse, leaves the one before in place.
     */
    @WorkerThread
    public void updateAlpsConfig() {
        manager.updateConfig(true);
        TwcPrefs.getInstance().edit().putLong(TwcPrefs.Keys.CONFIG_LAST_UPDATED, System.currentTimeMillis()).apply();
    }

    /** Schedules the periodic config refresh. */
    public void scheduleUpdates() {
        ConfigRefreshJob.updateJob();
    }

    public long getConfigIntervalMs() {
        return CONFIG_INTERVAL_MS;
    }

    public long getConfigFlexMs() {
        return CONFIG_FLEX_MS;
    }

    /** Makes the next start read the server's config, however recent the last update. */
    public void forceConfigUpdateOnNextAppStart() {
        TwcPrefs.getInstance().edit().remove(TwcPrefs.Keys.CONFIG_LAST_UPDATED).apply();
    }

    /**
     * @return the mesh mode forced in test mode, else the config's; UNDEFINED without a config
     */
    @NonNull
    public MeshMode getMeshMode() {
        final MeshMode forced = MeshMode.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_MODE, -1));
        if (forced != MeshMode.UNDEFINED) {
            return forced;
        }
        try {
            return getAppConfig().getMeshMode();
        } catch (final ConfigException e) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_CONFIG, e, "getMeshMode: no config");
            return MeshMode.UNDEFINED;
        }
    }

    /**
     * @return the mesh power forced in test mode, else the config's; UNDEFINED without a config
     */
    @NonNull
    public MeshPower getMeshPower() {
        final MeshPower forced = MeshPower.fromValue(ConfigPrefs.getInstance().getInt(ConfigPrefs.Keys.MESH_FORCE_POWER, -1));
        if (forced != MeshPower.UNDEFINED) {
            return forced;
        }
        try {
            return getAppConfig().getMeshPower();
        } catch (final ConfigException e) {
            LogUtils.w(TAG, LoggingMetaTags.TWC_CONFIG, e, "getMeshPower: no config");
            return MeshPower.UNDEFINED;
        }
    }

    /** Test mode: ads come from the test ad slot. */
    public void setAdTestModeEnabled(final boolean enabled) {
        ConfigPrefs.getInstance().edit().putBoolean(ConfigPrefs.Keys.AD_TEST_MODE, enabled).apply();
    }

    @NonNull
    public String getAlpsAdSlotName() {
        return ConfigPrefs.getInstance().getBoolean(ConfigPrefs.Keys.AD_TEST_MODE, false) ? ALPS_TEST_AD_SLOT_NAME : ALPS_AD_SLOT_NAME;
    }
}
