/*
 * Turns the server's app-config JSON into one immutable object and exposes its values both as
 * instance getters and as static lookups on the shared instance. The constructor reads every key
 * eagerly with getString, getBoolean and getJSONObject, so one missing or mistyped required key
 * aborts construction with a JSONException; nested objects go to parseMesh, parsePrivacy,
 * SmartRatingsConfig and the two map builders. The static is/get methods fetch the current
 * instance through ConfigManagerManager and, after logging, return a fixed fallback when that
 * lookup throws ConfigException. getAppPrivacyConfig combines the stored privacy settings with
 * purpose IDs from string resources, rebuilding the kit config in test mode.
 */
package com.weather.alps.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.weather.alps.R;
import com.weather.alps.analytics.TwcLocalyticsListener;
import com.weather.alps.analytics.TwcLocalyticsListener.LocalyticsCustomDimension;
import com.weather.alps.push.ProductType;
import com.weather.alps.testmode.TestModeUtils;
import com.weather.dal2.weatherconnections.RefreshRatePreference;
import com.weather.privacy.PrivacyKitConfig;
import com.weather.privacy.PrivacyPolicy;
import com.weather.util.config.ConfigException;
import com.weather.util.config.ServerUrlProvider;
import com.weather.util.log.LogUtils;
import com.weather.util.prefs.TwcPrefs;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.weather.dal2.weatherconnections.RefreshRatePreference.ONE_HOUR;
import static com.weather.util.log.LoggingMetaTags.TWC_CONFIG;
import static com.weather.util.log.LoggingMetaTags.TWC_PRIVACY;

/**
 * Holds the config values needed by this app.
 */
public final class AppConfig {
    private static final String TAG = "AppConfig";

    /**
     * Resolved through ServerUrlProvider from the configured value rather than taken verbatim from
     * the JSON.
     */
    public final String upsDsxServer;
    public final Set<String> alertsIsoCountryBlacklist;
    public final String privacyUrl, termsUrl;
    public final String faqUrl, meshInfoUrl;
    public final String feedbackEmail;
    public final String configSource;
    public final String upsChannelSuffix;
    public final String gafilmVisibleText, gafilmUrl;

    /**
     * Both mesh fields come from a single parseMesh call on the "mesh" object.
     */
    private final MeshMode meshMode;
    private final MeshPower meshPower;
    private final String iosInstallUrl;
    private final String androidInstallUrl;
    private final String heavyRainAlertShareUrl;
    private final String thunderstormAlertShareUrl;
    private final String extremeHeatAlertShareUrl;
    private final String extremeColdAlertShareUrl;
    private final String heavySnowfallAlertShareUrl;
    private final String iceAlertShareUrl;
    private final String denseFogAlertShareUrl;
    private final String highWindAlertShareUrl;
    private final SmartRatingsConfig smartRatingsConfig;
    /**
     * Read from the nested "privacy" object, the same object parsePrivacy turns into
     * privacyKitConfig.
     */
    private final boolean privacyEnabled;
    /**
     * Holds cache ages in days; getAppPrivacyConfig may derive a seconds-based copy from it in
     * test mode.
     */
    private final PrivacyKitConfig privacyKitConfig;
    private final boolean mapCtaEnabled;
    private final boolean todayCtaEnabled;
    private final boolean hourlyCtaEnabled;
    private final boolean fifteenDayCtaEnabled;
    public final boolean tooltipsEnabled;
    private final RefreshRatePreference defaultRefreshRate;
    private final boolean defaultOngoingTemp;
    private final boolean defaultMeshSetting;
    private final boolean otnTodayCtaEnabled;
    private final boolean otnHourlyCtaEnabled;
    private final boolean otnDailyCtaEnabled;
    /**
     * Both maps are immutable; the static getters return them, or an empty map when the config
     * can't be loaded.
     */
    private final Map<String, String> firebaseUserProperties;
    private final Map<TwcLocalyticsListener.LocalyticsCustomDimension, String> localyticsCustomDimensions;

    public AppConfig(JSONObject root) throws JSONException {

        LogUtils.d(TAG, TWC_CONFIG, "init");

        // The full JSON is logged only when verbose logging is enabled for the config tag.
        if (LogUtils.isLoggable(TWC_CONFIG, Log.VERBOSE)) {
            LogUtils.v(TAG, TWC_CONFIG, "init: json=%s", root);
        }

        // checkNotNull throws NullPointerException if the provider yields null; that is not a
        // JSONException, so AppConfigParser does not wrap it in a ConfigException.
        upsDsxServer = checkNotNull(ServerUrlProvider.getServerUrl(root.getString("upsDsxServer")));

        // Each getString below throws JSONException when its key is absent, so every alert share
        // URL is required.
        heavyRainAlertShareUrl = root.getString("heavyRainShareUrl");
        thunderstormAlertShareUrl = root.getString("thunderStormShareUrl");
        extremeHeatAlertShareUrl = root.getString("extremeHeatAlertShareUrl");
        highWindAlertShareUrl = root.getString("highWindAlertShareUrl");
        denseFogAlertShareUrl = root.getString("denseFogAlertShareUrl");
        extremeColdAlertShareUrl = root.getString("extremeColdAlertShareUrl");
        heavySnowfallAlertShareUrl = root.getString("heavySnowfallAlertShareUrl");
        iceAlertShareUrl = root.getString("iceAlertShareUrl");

        upsChannelSuffix = root.getString("upsChannelSuffix");

        iosInstallUrl = root.getString("iosInstallUrl");
        androidInstallUrl = root.getString("androidInstallUrl");

        // getJSONObject throws when "mesh" is missing or not an object, so from here parseMesh
        // always receives a non-null object.
        JSONObject jsonMesh = root.getJSONObject("mesh");
        MeshResult meshResult = parseMesh(jsonMesh);
        meshMode = meshResult.mode;
        meshPower = meshResult.power;
        LogUtils.d(TAG, TWC_CONFIG, "init: meshJsonObject=%s, meshResult=%s, locale=%s", jsonMesh,
                meshResult, Locale.getDefault());

        configSource = root.getString("configSource");
        LogUtils.d(TAG, TWC_CONFIG, "init: configSource=%s", configSource);

        // Entries are not trimmed: "US,CA" gives {"US","CA"}, while "US, CA" gives {"US"," CA"}.
        alertsIsoCountryBlacklist = ImmutableSet.copyOf(root.getString("alertsIsoCountryBlacklist").split(","));

        privacyUrl = root.getString("privacyUrl");
        termsUrl = root.getString("termsUrl");
        meshInfoUrl = root.getString("meshInfoUrl");
        feedbackEmail = root.getString("feedbackEmail");
        faqUrl = root.getString("faqUrl");

        final JSONObject smartRatingsJson = root.getJSONObject("smartRatings");
        smartRatingsConfig = new SmartRatingsConfig(smartRatingsJson);
        LogUtils.d(TAG, TWC_CONFIG, "init: smartRatingsJson=%s, smartRatingsConfig=%s",
                smartRatingsJson, smartRatingsConfig);

        gafilmVisibleText = root.getString("gafilmVisibleText");
        gafilmUrl = root.getString("gafilmUrl");

        // The same privacy object supplies both the feature flag and the kit settings.
        JSONObject privacyJson = root.getJSONObject("privacy");
        privacyEnabled = privacyJson.getBoolean("privacyEnabled");
        privacyKitConfig = parsePrivacy(privacyJson);

        mapCtaEnabled = root.getBoolean("mapCtaEnabled");
        todayCtaEnabled = root.getBoolean("todayCtaEnabled");
        hourlyCtaEnabled = root.getBoolean("hourlyCtaEnabled");
        fifteenDayCtaEnabled = root.getBoolean("fifteenDayCtaEnabled");
        tooltipsEnabled = root.getBoolean("tooltipsEnabled");
        defaultRefreshRate = RefreshRatePreference.from(root.getString("defaultRefreshRate"), ONE_HOUR);
        defaultOngoingTemp = root.getBoolean("defaultOngoingTemp");
        defaultMeshSetting = root.getBoolean("defaultMeshSetting");

        otnTodayCtaEnabled = root.getBoolean("otnTodayCtaEnabled");
        otnHourlyCtaEnabled = root.getBoolean("otnHourlyCtaEnabled");
        otnDailyCtaEnabled = root.getBoolean("otnDailyCtaEnabled");

        // Both builders require their nested objects, so a missing one throws JSONException like
        // any other required key.
        firebaseUserProperties = buildFirebaseUserProperties(root);
        localyticsCustomDimensions = buildLocalyticsCustomDimensions(root);
    }

    /**
     * The three integers and cmsUrl are required and are interpreted as days; only the policy
     * override is optional.
     */
    private PrivacyKitConfig parsePrivacy(final JSONObject privacyJson) throws JSONException {

        final int minCacheAge = privacyJson.getInt("minCacheAgeDays");
        final int maxCacheAge = privacyJson.getInt("maxCacheAgeDays");
        final int repromptDays = privacyJson.getInt("repromptDays");
        final String dsxCmsApiUrl = checkNotNull(ServerUrlProvider.getServerUrl(privacyJson.getString("cmsUrl")));
        // optString with a null fallback lets a missing key reach lookupPolicy as null, which then
        // means no override.
        final PrivacyPolicy overridePrivacyPolicy = lookupPolicy(privacyJson.optString("overridePrivacyPolicy", null));

        LogUtils.d(TAG, TWC_PRIVACY, "parsePrivacy: maxCacheAgeDays=%s, minCacheAgeDays=%s, timeUnit=%s," +
                " repromptDays=%s, dsxCmsApiUrl=%s, overridePolicy=%s", maxCacheAge,
                minCacheAge, TimeUnit.DAYS, repromptDays, dsxCmsApiUrl, overridePrivacyPolicy);

        return new PrivacyKitConfig(maxCacheAge, minCacheAge, TimeUnit.DAYS,
                repromptDays, dsxCmsApiUrl, overridePrivacyPolicy);
    }

    /**
     * Exact, case-sensitive match: "gdpr" gives GDPR, "exempt" gives EXEMPT, and anything else,
     * including "GDPR" or null, gives no override.
     */
    @Nullable
    private PrivacyPolicy lookupPolicy(final String policy) {
        if (policy == null) {
            return null;
        }

        switch (policy) {
            case "gdpr":
                return PrivacyPolicy.GDPR;
            case "exempt":
                return PrivacyPolicy.EXEMPT;
            default:
                return null;
        }
    }

    /**
     * Purpose IDs come from string resources, not the JSON, so this needs a Context and builds a
     * new object on each call instead of storing one.
     */
    public AppPrivacyConfig getAppPrivacyConfig(final Context context) {
        final String locationPurposeId = context.getString(R.string.privacy_purposeid_location_permission);
        final String advertisingPurposeId = context.getString(R.string.privacy_purposeid_advertising);

        // Outside test mode the stored days-based config is used unchanged with the standard
        // validator.
        if (!TestModeUtils.isTestMode()) {
            return new AppPrivacyConfig(privacyEnabled, locationPurposeId, advertisingPurposeId, privacyKitConfig,
                    new StandardPrivacyKitConfigValidator());
        }

        // In test mode a preference can zero both cache ages; reprompt days are never zeroed.
        final boolean disableCache = TwcPrefs.getInstance().getBoolean(TwcPrefs.Keys.TEST_DISABLE_PRIVACYKIT_CACHE, false);

        final int maxCacheAge = disableCache ? 0 : privacyKitConfig.getMaxCacheAge();
        final int minCacheAge = disableCache ? 0 : privacyKitConfig.getMinCacheAge();
        final int repromptDays = privacyKitConfig.getRepromptDays();
        final String dsxCmsApiUrl = privacyKitConfig.getDsxCmsApiUrl();
        final PrivacyPolicy overridePrivacyPolicy = privacyKitConfig.getOverridePrivacyPolicy();

        // This local shadows the field, so from here privacyKitConfig is the new copy. The numbers
        // are kept but the unit becomes SECONDS, so a configured max cache age of 30 now counts as
        // 30 seconds instead of 30 days; reprompt days, URL and override carry over.
        final PrivacyKitConfig privacyKitConfig = new PrivacyKitConfig(maxCacheAge, minCacheAge, TimeUnit.SECONDS,
                repromptDays, dsxCmsApiUrl, overridePrivacyPolicy);

        LogUtils.d(TAG, TWC_PRIVACY, "getAppPrivacyConfig: test mode. maxCacheAge=%s, minCacheAgeDays=%s, timeUnit=%s," +
                " repromptDays=%s, dsxCmsApiUrl=%s, overridePrivacyPolicy=%s", maxCacheAge,
                minCacheAge, TimeUnit.DAYS, repromptDays, dsxCmsApiUrl, overridePrivacyPolicy);

        // Test mode pairs the rebuilt config with its own validator class.
        return new AppPrivacyConfig(privacyEnabled, locationPurposeId, advertisingPurposeId, privacyKitConfig,
                new TestModePrivacyKitConfigValidator());
    }

    /**
     * Keys that fromPermanentString does not recognise (it returns null) are dropped without
     * error. If two JSON keys resolve to the same dimension, ImmutableMap.Builder.build throws
     * IllegalArgumentException, which nothing here catches.
     */
    @SuppressWarnings("SameParameterValue")
    private Map<TwcLocalyticsListener.LocalyticsCustomDimension, String> buildLocalyticsCustomDimensions(@NonNull final JSONObject root)
            throws JSONException {

        final ImmutableMap.Builder<TwcLocalyticsListener.LocalyticsCustomDimension, String> builder = ImmutableMap.builder();
        final JSONObject object = root.getJSONObject("localyticsCustomDimensions");

        for (final Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            final LocalyticsCustomDimension dimension = LocalyticsCustomDimension.STATIC.fromPermanentString(key);

            if (dimension != null) {
                builder.put(dimension, object.getString(key));
            }
        }

        final Map<LocalyticsCustomDimension, String> dimensionMap = builder.build();
        LogUtils.d(TAG, TWC_CONFIG, "init: localyticsCustomDimensions=%s", dimensionMap);
        return dimensionMap;
    }

    @SuppressWarnings("SameParameterValue")
    private Map<String, String> buildFirebaseUserProperties(@NonNull final JSONObject root) throws JSONException {

        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        final JSONObject userProperties = root.getJSONObject("firebaseUserProperties");

        for (final Iterator<String> keys = userProperties.keys(); keys.hasNext(); ) {
            String key = keys.next();

            builder.put(key, userProperties.getString(key));
        }

        final Map<String, String> properties = builder.build();
        LogUtils.d(TAG, TWC_CONFIG, "init: firebaseUserProperties=%s", properties);
        return properties;
    }

    /**
     * Current config from ConfigManagerManager; it throws ConfigException when no config can be
     * supplied, which every static getter below catches.
     */
    @NonNull
    private static AppConfig getInstance() throws ConfigException {
        return ConfigManagerManager.getInstance().getAppConfig();
    }

    /**
     * Returns an empty map instead of throwing when no config is available, so callers need not
     * handle a missing config.
     */
    @NonNull
    public static Map<LocalyticsCustomDimension, String> getLocalyticsCustomDimensions() {

        try {
            return ImmutableMap.copyOf(getInstance().localyticsCustomDimensions);
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get localyticsCustomDimensions, using empty");
        }

        return ImmutableMap.of();
    }

    @NonNull
    public static Map<String, String> getFirebaseUserProperties() {

        try {
            return ImmutableMap.copyOf(getInstance().firebaseUserProperties);
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get firebaseUserProperties, using empty");
        }

        return ImmutableMap.of();
    }

    /**
     * Falls back to true, unlike the mesh setting and the four main CTA flags, which fall back to
     * false.
     */
    public static boolean isOngoingTempDefault() {

        try {
            return getInstance().defaultOngoingTemp;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get defaultOngoingTemp, using true");
        }

        return true;
    }

    public static boolean isDefaultMeshSetting() {

        try {
            return getInstance().defaultMeshSetting;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get getDefaultMeshSetting, using false");
        }

        return false;
    }

    /**
     * Falls back to ONE_HOUR, the same constant handed to RefreshRatePreference.from in the
     * constructor.
     */
    @NonNull
    public static RefreshRatePreference getDefaultRefreshRate() {

        try {
            return getInstance().defaultRefreshRate;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get defaultRefreshRate, using 1 hour");
        }

        return ONE_HOUR;
    }

    public static boolean isMapCtaEnabled() {

        try {
            return getInstance().mapCtaEnabled;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get mapCtaEnabled, using false");
        }

        return false;
    }

    public static boolean isTodayCtaEnabled() {

        try {
            return getInstance().todayCtaEnabled;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get todayCtaEnabled, using false");
        }

        return false;
    }

    public static boolean isHourlyCtaEnabled() {

        try {
            return getInstance().hourlyCtaEnabled;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get hourlyCtaEnabled, using false");
        }

        return false;
    }

    public static boolean isFifteenDayCtaEnabled() {

        try {
            return getInstance().fifteenDayCtaEnabled;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get fifteenDayCtaEnabled, using false");
        }

        return false;
    }

    /**
     * The three OTN CTA flags fall back to true, the opposite of the main CTA flags.
     */
    public static boolean isOtnTodayCtaEnabled() {

        try {
            return getInstance().otnTodayCtaEnabled;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get otnTodayCtaEnabled, using true");
        }

        return true;
    }

    public static boolean isOtnHourlyCtaEnabled() {

        try {
            return getInstance().otnHourlyCtaEnabled;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get otnHourlyCtaEnabled, using true");
        }

        return true;
    }

    public static boolean isOtnDailyCtaEnabled() {

        try {
            return getInstance().otnDailyCtaEnabled;
        } catch (final ConfigException ce) {
            LogUtils.e(TAG, TWC_CONFIG, ce, "could not get otnDailyCtaEnabled, using true");
        }

        return true;
    }

    /**
     * Wifi and bluetooth each count as on only when their value is exactly "all"; any other value
     * or a missing key is off. Example: wifi "all" with bluetooth "none" gives WIFI_ONLY, both
     * "all" gives BOTH, and neither gives OFF. A null object yields DEFAULT mode with high power.
     */
    @NonNull
    private MeshResult parseMesh(@Nullable final JSONObject mesh) {
        if(mesh == null){
            return new MeshResult(MeshMode.DEFAULT, MeshPower.HIGH_POWER);
        }
        // A missing power key becomes "", which powerValueValidation maps to HIGH_POWER.
        final String power =mesh.optString("power", "");
        final boolean wifi = mesh.optString("wifi", "").equals("all");
        final boolean bluetooth = mesh.optString("bluetooth", "").equals("all");
        final MeshMode mode;
        if (wifi && bluetooth) {
            mode = MeshMode.BOTH;
        } else if (wifi) {
            mode = MeshMode.WIFI_ONLY;
        } else if (bluetooth) {
            mode = MeshMode.BLUETOOTH_ONLY;
        } else {
            mode = MeshMode.OFF;
        }

        MeshPower meshPower = powerValueValidation(power);
        return new MeshResult(mode, meshPower);
    }

    /**
     * Case-sensitive: only "low" and "medium" lower the power; "Low", null or unknown values all
     * give HIGH_POWER.
     */
    @NonNull
    private MeshPower powerValueValidation(@Nullable final String powerValue) {
        if("low".equals(powerValue)){
            return MeshPower.LOW_POWER;
        }else if("medium".equals(powerValue)){
            return MeshPower.MEDIUM_POWER;
        }
        return MeshPower.HIGH_POWER;
    }

    @NonNull
    public MeshMode getMeshMode() {
        return meshMode;
    }

    @NonNull
    public MeshPower getMeshPower() {
        return meshPower;
    }

    @NonNull
    public SmartRatingsConfig getSmartRatingsConfig() {
        return smartRatingsConfig;
    }

    /**
     * Maps each of the eight alert product types to its share URL. A null type throws
     * NullPointerException from checkNotNull; any other type throws IllegalArgumentException.
     */
    @NonNull
    public String getAlertShareUrl(@NonNull final ProductType productType) {
        switch (checkNotNull(productType)) {
            case HEAVY_RAIN:
                return heavyRainAlertShareUrl;
            case THUNDERSTORM:
                return thunderstormAlertShareUrl;
            case EXTREME_HEAT:
                return extremeHeatAlertShareUrl;
            case EXTREME_COLD:
                return extremeColdAlertShareUrl;
            case HEAVY_SNOWFALL:
                return heavySnowfallAlertShareUrl;
            case ICE:
                return iceAlertShareUrl;
            case DENSE_FOG:
                return denseFogAlertShareUrl;
            case HIGH_WIND:
                return highWindAlertShareUrl;
            default:
                throw new IllegalArgumentException("Should not be possible. productType=" + productType);
        }
    }

    /**
     * Pairs the two values parseMesh derives, so the constructor can assign both final fields from
     * one parse; toString feeds the init log line.
     */
    private static final class MeshResult {
        final MeshMode mode;
        final MeshPower power;

        MeshResult(@NonNull final MeshMode mode, @NonNull final MeshPower power) {
            this.mode = mode;
            this.power = power;
        }

        @Override
        public String toString() {
            return "MeshResult{" +
                    "mode=" + mode +
                    ", power=" + power +
                    '}';
        }
    }

}
