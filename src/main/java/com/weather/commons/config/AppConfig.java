/*
 * Parses the app's remote configuration JSON into one immutable object and exposes parts of it to
 * the rest of the app. The constructor reads its required keys eagerly, so a missing key fails the
 * whole parse with JSONException. The mesh section, Firebase user properties and Localytics
 * dimensions are handled by helper methods. Mesh mode is fixed once from the device's default
 * locale at construction, and power comes from an optional string. Static getters fetch the
 * current instance through ConfigManagerManager on every call and, when that lookup throws
 * ConfigException, log the error and return a fixed default.
 */
package com.weather.commons.config;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.weather.alps.push.ProductType;
import com.weather.commons.analytics.TwcLocalyticsListener.LocalyticsCustomDimension;
import com.weather.dal2.weatherconnections.RefreshRatePreference;
import com.weather.util.config.ConfigException;
import com.weather.util.config.ServerUrlProvider;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and assigned in the constructor, and the two maps are Guava immutable maps,
 * so an instance does not change after parsing.
 */
public final class AppConfig {
	private static final String TAG = "AppConfig";
	
	public final String upsDsxServer;
	private final String heavyRainAlertShareUrl;
	private final String thunderstormAlertShareUrl;
	private final String extremeHeatAlertShareUrl;
	private final String highWindAlertShareUrl;
	private final String denseFogAlertShareUrl;
	private final String extremeColdAlertShareUrl;
	private final String heavySnowfallAlertShareUrl;
	private final String iceAlertShareUrl;
	public final String upsChannelSuffix;
	private final String iosInstallUrl;
	private final String androidInstallUrl;
	
	private final MeshMode meshMode;
	private final MeshPower meshPower;
	public final String configSource;
	/**
	 * Built from a comma-separated string, so repeated codes collapse into a single set entry.
	 */
	public final Set<String> alertsIsoCountryBlacklist;
	
	public final String privacyUrl;
	public final String termsUrl;
	
	public final String meshInfoUrl;
	public final String feedbackEmail;
	public final String faqUrl;
	
	private final SmartRatingsConfig smartRatingsConfig;
	public final String gafilmVisibleText;
	public final String gafilmUrl;
	
	private final boolean mapCtaEnabled;
	private final boolean todayCtaEnabled;
	private final boolean hourlyCtaEnabled;
	private final boolean fifteenDayCtaEnabled;
	public final boolean tooltipsEnabled;
	
	private final RefreshRatePreference defaultRefreshRate;
	private final boolean defaultOngoingTemp;
	
	private final boolean otnTodayCtaEnabled;
	private final boolean otnHourlyCtaEnabled;
	private final boolean otnDailyCtaEnabled;
	
	private final Map<String, String> firebaseUserProperties;
    private final Map<LocalyticsCustomDimension, String> localyticsCustomDimensions;
	
	/**
	 * Precondition: the JSON must hold each key read below, including the mesh, smartRatings,
	 * firebaseUserProperties and localyticsCustomDimensions objects; any absent one makes org.json
	 * throw JSONException and no instance is built.
	 */
	public AppConfig(final JSONObject json) throws JSONException {
		LogUtil.d(TAG, LoggingMetaTags.TWC_CONFIG, "init");
		// The verbose dump of the whole JSON is only issued when that level is enabled for the
		// config tag.
		if (LogUtil.isLoggable(LoggingMetaTags.TWC_CONFIG, Log.VERBOSE)) {
			LogUtil.v(TAG, LoggingMetaTags.TWC_CONFIG, "init: json=%s", json);
		}
		
		// The raw value is passed through ServerUrlProvider first; if that yields null,
		// checkNotNull throws NullPointerException and construction stops.
		this.upsDsxServer = Preconditions.checkNotNull(ServerUrlProvider.getServerUrl(json.getString("upsDsxServer")));
		this.heavyRainAlertShareUrl = json.getString("heavyRainShareUrl");
		this.thunderstormAlertShareUrl = json.getString("thunderStormShareUrl");
		this.extremeHeatAlertShareUrl = json.getString("extremeHeatAlertShareUrl");
		this.highWindAlertShareUrl = json.getString("highWindAlertShareUrl");
		this.denseFogAlertShareUrl = json.getString("denseFogAlertShareUrl");
		this.extremeColdAlertShareUrl = json.getString("extremeColdAlertShareUrl");
		this.heavySnowfallAlertShareUrl = json.getString("heavySnowfallAlertShareUrl");
		this.iceAlertShareUrl = json.getString("iceAlertShareUrl");
		this.upsChannelSuffix = json.getString("upsChannelSuffix");
		this.iosInstallUrl = json.getString("iosInstallUrl");
		this.androidInstallUrl = json.getString("androidInstallUrl");
		
		// A missing mesh object throws here, but errors inside it are absorbed by parseMesh, which
		// falls back to DEFAULT mode and HIGH_POWER.
		final JSONObject meshJsonObject = json.getJSONObject("mesh");
		final MeshResult meshResult = parseMesh(meshJsonObject);
		LogUtil.d(TAG, LoggingMetaTags.TWC_CONFIG, "init: meshJsonObject=%s, meshResult=%s, locale=%s",
				meshJsonObject, meshResult, Locale.getDefault());
		// Mode and power are copied out of the temporary MeshResult, so they reflect the locale at
		// construction and are not recomputed if the locale later changes.
		this.meshMode = meshResult.mode;
		this.meshPower = meshResult.power;
		this.configSource = json.getString("configSource");
		LogUtil.d(TAG, LoggingMetaTags.TWC_CONFIG, "init: configSource=%s", this.configSource);
		// For example "US,CA,US" becomes the set {US, CA}; entries are not trimmed, so " CA" stays
		// distinct from "CA".
		this.alertsIsoCountryBlacklist = ImmutableSet.copyOf(json.getString("alertsIsoCountryBlacklist").split(","));
	
		this.privacyUrl = json.getString("privacyUrl");
		this.termsUrl = json.getString("termsUrl");
		this.meshInfoUrl = json.getString("meshInfoUrl");
		this.feedbackEmail = json.getString("feedbackEmail");
		this.faqUrl = json.getString("faqUrl");
		
		final JSONObject smartRatingsJson = json.getJSONObject("smartRatings");
		this.smartRatingsConfig = new SmartRatingsConfig(smartRatingsJson);
		LogUtil.d(TAG, LoggingMetaTags.TWC_CONFIG, "init: smartRatingsJson=%s, smartRatingsConfig=%s",
				smartRatingsJson, smartRatingsConfig);
		
		this.gafilmVisibleText = json.getString("gafilmVisibleText");
		this.gafilmUrl = json.getString("gafilmUrl");

        this.mapCtaEnabled = json.getBoolean("mapCtaEnabled");
        this.todayCtaEnabled = json.getBoolean("todayCtaEnabled");
        this.hourlyCtaEnabled = json.getBoolean("hourlyCtaEnabled");
        this.fifteenDayCtaEnabled = json.getBoolean("fifteenDayCtaEnabled");

        this.tooltipsEnabled = json.getBoolean("tooltipsEnabled");

        // HOUR_1 is passed to from() alongside the configured string, and HOUR_1 is also what
        // getDefaultRefreshRate returns when no config is available.
        this.defaultRefreshRate = RefreshRatePreference.from(json.getString("defaultRefreshRate"), RefreshRatePreference.HOUR_1);
        this.defaultOngoingTemp = json.getBoolean("defaultOngoingTemp");

        this.otnTodayCtaEnabled = json.getBoolean("otnTodayCtaEnabled");
        this.otnHourlyCtaEnabled = json.getBoolean("otnHourlyCtaEnabled");
        this.otnDailyCtaEnabled = json.getBoolean("otnDailyCtaEnabled");

        // These two helpers run last, so their JSONException surfaces only after every plain field
        // above has parsed.
        this.firebaseUserProperties = buildFirebaseUserProperties(json);
        this.localyticsCustomDimensions = buildLocalyticsCustomDimensions(json);
	}

    /**
     * Keeps only the keys that map to a known dimension; each value is read as a string.
     */
    private Map<LocalyticsCustomDimension, String> buildLocalyticsCustomDimensions(final JSONObject json) throws JSONException {
        final ImmutableMap.Builder<LocalyticsCustomDimension, String> localyticsCustomDimensionsBuilder = ImmutableMap.builder();
        final JSONObject customDimensionsJson = json.getJSONObject("localyticsCustomDimensions");
        final Iterator<String> customDimensionsJsonIterator = customDimensionsJson.keys();
        while (customDimensionsJsonIterator.hasNext()) {
            final String name = customDimensionsJsonIterator.next();
            // A null result marks an unrecognised name, which is skipped rather than failing the
            // parse.
            final LocalyticsCustomDimension localyticsCustomDimension = LocalyticsCustomDimension.STATIC.fromPermanentString(name);
            if (localyticsCustomDimension != null) {
                localyticsCustomDimensionsBuilder.put(localyticsCustomDimension, customDimensionsJson.getString(name));
            }
        }
        // If two JSON keys resolve to the same dimension, build() throws IllegalArgumentException
        // for the duplicate key.
        final Map<LocalyticsCustomDimension, String> theDimensions = localyticsCustomDimensionsBuilder.build();
        LogUtil.d(TAG, LoggingMetaTags.TWC_CONFIG, "init: localyticsCustomDimensions=%s", theDimensions);
        return theDimensions;
    }

    /**
     * Copies every key of the firebaseUserProperties object as-is, with no filtering, into an
     * immutable map.
     */
    private Map<String, String> buildFirebaseUserProperties(final JSONObject json) throws JSONException {
        final ImmutableMap.Builder<String, String> firebaseUserPropertiesBuilder = ImmutableMap.builder();
        final JSONObject firebaseUserPropertiesJson = json.getJSONObject("firebaseUserProperties");
        final Iterator<String> firebaseUserPropertiesJsonIterator = firebaseUserPropertiesJson.keys();
        while (firebaseUserPropertiesJsonIterator.hasNext()) {
            final String name = firebaseUserPropertiesJsonIterator.next();
            // getString throws JSONException if a value is JSON null, which aborts the whole
            // constructor.
            firebaseUserPropertiesBuilder.put(name, firebaseUserPropertiesJson.getString(name));
        }
        final Map<String, String> properties = firebaseUserPropertiesBuilder.build();
        LogUtil.d(TAG, LoggingMetaTags.TWC_CONFIG, "init: firebaseUserProperties=%s", properties);
        return properties;
    }

    /**
     * Looked up on each call instead of cached, so the static getters below always read the config
     * currently held by ConfigManagerManager.
     */
    private static AppConfig getInstance() throws ConfigException {
        return ConfigManagerManager.getInstance().getAppConfig();
    }

    /**
     * Returns an immutable copy of the parsed dimensions, or an empty map when the config cannot
     * be obtained.
     */
    public static Map<LocalyticsCustomDimension, String> getLocalyticsCustomDimensions() {
        ImmutableMap<LocalyticsCustomDimension, String> result;
        try {
            result = ImmutableMap.copyOf(getInstance().localyticsCustomDimensions);
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get localyticsCustomDimensions, using empty");
            result = ImmutableMap.of();
        }
        return result;
    }

    public static Map<String, String> getFirebaseUserProperties() {
        ImmutableMap<String, String> result;
        try {
            result = ImmutableMap.copyOf(getInstance().firebaseUserProperties);
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get firebaseUserProperties, using empty");
            result = ImmutableMap.of();
        }
        return result;
    }

    /**
     * Defaults to true when the config cannot be obtained; the same pattern of preset default,
     * try, log on failure is used by each static getter below.
     */
    public static boolean isOngoingTempDefault ( ) {
        boolean result = true;
        try {
            result = getInstance().defaultOngoingTemp;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get defaultOngoingTemp, using true");
        }

        return result;
    }

    /**
     * Starts at HOUR_1 so a ConfigException leaves the one-hour rate in place.
     */
    public static RefreshRatePreference getDefaultRefreshRate() {
        RefreshRatePreference result = RefreshRatePreference.HOUR_1;
        try {
            result = getInstance().defaultRefreshRate;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get defaultRefreshRate, using 1 hour");
        }
        return result;
    }

    /**
     * Map, today, hourly and fifteen-day CTA getters all default to false on failure, unlike the
     * OTN getters, which default to true.
     */
    public static boolean isMapCtaEnabled () {
        boolean result = false;
        try {
            result = getInstance().mapCtaEnabled;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get mapCtaEnabled, using false");
        }

        return result;
    }

    public static boolean isTodayCtaEnabled () {
        boolean result = false;
        try {
            result = getInstance().todayCtaEnabled;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get todayCtaEnabled, using false");
        }

        return result;
    }

    public static boolean isHourlyCtaEnabled () {
        boolean result = false;
        try {
            result = getInstance().hourlyCtaEnabled;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get hourlyCtaEnabled, using false");
        }

        return result;
    }

    public static boolean isFifteenDayCtaEnabled () {
        boolean result = false;
        try {
            result = getInstance().fifteenDayCtaEnabled;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get fifteenDayCtaEnabled, using false");
        }

        return result;
    }

    /**
     * OTN CTA getters fall back to true when the config is unavailable.
     */
    public static boolean isOtnTodayCtaEnabled () {
        boolean result = true;
        try {
            result = getInstance().otnTodayCtaEnabled;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get otnTodayCtaEnabled, using true");
        }

        return result;
    }

    public static boolean isOtnHourlyCtaEnabled () {
        boolean result = true;
        try {
            result = getInstance().otnHourlyCtaEnabled;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get otnHourlyCtaEnabled, using true");
        }

        return result;
    }

    public static boolean isOtnDailyCtaEnabled () {
        boolean result = true;
        try {
            result = getInstance().otnDailyCtaEnabled;
        } catch (final ConfigException e) {
            LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "could not get otnDailyCtaEnabled, using true");
        }

        return result;
    }

	/**
	 * Derives both mesh settings: mode from whether the default locale appears in the wifi and
	 * bluetooth lists, power from the optional power string. A null object or a missing wifi or
	 * bluetooth key yields DEFAULT mode with HIGH_POWER.
	 */
	private MeshResult parseMesh(final JSONObject meshJsonObject) {
		final MeshResult meshResult;
		if (meshJsonObject == null) {
			meshResult = new MeshResult(MeshMode.DEFAULT, MeshPower.HIGH_POWER);
		} else {
			final List<String> wifiLocales = new ArrayList<>();
			final List<String> bluetoothLocales = new ArrayList<>();
			final String powerValue;
			// wifi and bluetooth are required strings, so a missing one throws here and the early
			// return below supplies the fallback pair.
			try {
				parseLocales("wifi", wifiLocales, meshJsonObject);
				parseLocales("bluetooth", bluetoothLocales, meshJsonObject);
				// optString returns an empty string when power is absent, which
				// powerValueValidation maps to HIGH_POWER.
				powerValue = meshJsonObject.optString("power");
			} catch (final JSONException e) {
				LogUtil.e(TAG, LoggingMetaTags.TWC_CONFIG, e, "Error parsing Mesh configuration");
                meshResult = new MeshResult(MeshMode.DEFAULT, MeshPower.HIGH_POWER);
                return meshResult;
			}

            final MeshMode theMode;
            // Both calls pass false for debugBuild, so an entry of "debug" never matches and is
            // skipped as an entry without an underscore.
            final Locale locale = Locale.getDefault();
            boolean isWifiEnabled = modeEnabled(locale, false, wifiLocales);
            boolean isBluetoothEnabled = modeEnabled(locale, false, bluetoothLocales);
            // Example: with locale en_US, wifi "en_US,de_DE" and bluetooth "fr_FR", only wifi
            // matches, giving WIFI_ONLY.
            if(isWifiEnabled && isBluetoothEnabled) {
                theMode = MeshMode.BOTH;
            } else if (isWifiEnabled) {
                theMode = MeshMode.WIFI_ONLY;
            } else if (isBluetoothEnabled) {
                theMode = MeshMode.BLUETOOTH_ONLY;
            } else {
                theMode = MeshMode.OFF;
            }

			//Set Power level variable here
			final MeshPower thePower = powerValueValidation(powerValue);

			meshResult = new MeshResult(theMode, thePower);
		}
		return meshResult;
	}

	/**
	 * Matching is exact and case-sensitive: "low" gives LOW_POWER, "medium" gives MEDIUM_POWER,
	 * and anything else, including "Low", "high" or an empty string, gives HIGH_POWER.
	 */
	private MeshPower powerValueValidation (String value){
		MeshPower power;

		if ("low".equals(value)){
			power = MeshPower.LOW_POWER;
		} else if ("medium".equals(value)){
			power = MeshPower.MEDIUM_POWER;
		} else {
			power = MeshPower.HIGH_POWER;
		}

		return power;
	}

	/**
	 * Returns true as soon as one entry matches, false when the list is exhausted without a match.
	 */
	private boolean modeEnabled (final Locale locale, final boolean debugBuild, final Iterable<String> localeIds) {
		boolean result = true;
		for (final String localeId : localeIds) {
			// "all" enables the mode for every locale regardless of position in the list.
			if ((localeId.equals("debug") && debugBuild) || localeId.equals("all")) {
				return result;
			}
			// Language-only entries such as "en" are ignored; only language_country pairs can
			// match a locale.
			if (!localeId.contains("_")) {
				continue;
			}
			final String[] params = localeId.split("_");
			// Example: "en_US" splits into en and US, and new Locale("en", "US") equals a default
			// locale of en_US; "en_US_POSIX" splits into three parts and never matches.
			if (params.length == 2 && new Locale(params[0], params[1]).equals(locale)) {
				return result;
			}
		}
		result = false;
		return result;
	}

	/**
	 * Appends to the caller's list and also returns it; a missing key throws JSONException to
	 * parseMesh.
	 */
	private List<String> parseLocales(final String objName, final List<String> locales, final JSONObject meshJsonObject) throws JSONException {
		Collections.addAll(locales, meshJsonObject.getString(objName).split(","));
		return locales;
	}

    /**
     * Reflects the locale at the moment this config was parsed.
     */
    public MeshMode getMeshMode() {
        return meshMode;
    }

    public MeshPower getMeshPower() { return meshPower;
    }

	public SmartRatingsConfig getSmartRatingsConfig() {
		return smartRatingsConfig;
	}

	/**
	 * Maps each of the eight alert product types to its share URL read in the constructor; a null
	 * type throws NullPointerException.
	 */
	public String getAlertShareUrl(final ProductType productType) {
		final String shareUrl;
		switch (Preconditions.checkNotNull(productType)) {
		case HEAVY_RAIN:
			shareUrl = this.heavyRainAlertShareUrl;
			break;
		case THUNDERSTORM:
			shareUrl = this.thunderstormAlertShareUrl;
			break;
		case EXTREME_HEAT:
			shareUrl = this.extremeHeatAlertShareUrl;
			break;
		case HIGH_WIND:
			shareUrl = this.highWindAlertShareUrl;
			break;
		case DENSE_FOG:
			shareUrl = this.denseFogAlertShareUrl;
			break;
		case EXTREME_COLD:
			shareUrl = this.extremeColdAlertShareUrl;
			break;
		case HEAVY_SNOWFALL:
			shareUrl = this.heavySnowfallAlertShareUrl;
			break;
		case ICE:
			shareUrl = this.iceAlertShareUrl;
			break;
		// Any product type not listed above throws IllegalArgumentException instead of returning
		// null.
		default:
			throw new IllegalArgumentException("Should not be possible. productType=" + productType);
		}
		return shareUrl;
	}

	/**
	 * Holds the mode and power pair that parseMesh returns so the constructor can log both and
	 * then copy them into its own fields.
	 */
	private static final class MeshResult {
        final MeshMode mode;
        final MeshPower power;

        MeshResult(final MeshMode mode, final MeshPower power) {
            this.mode = mode;
            this.power = power;
        }
        
        /**
         * Used by the constructor's debug log line to show the derived mode and power.
         */
        @Override
        public String toString() {
        	return "MeshResult{" +
				"mode=" + mode +
				", power=" + power +
				'}';
        }
    }
}
