/*
 * Builds the app's configuration from a JSON document made of ordered groups, taken either from a
 * bundled raw resource or fetched over HTTP from a URL picked by a stored preference. The groups
 * are reversed into merge order, and the ones whose conditions fit this device, locale and stored
 * percents are merged into one object. That object is split into four named sections, and each
 * section is attached to its ConfigManager as a provider that returns fixed text. Only after all
 * four are attached is each manager told to refresh. Manager.updateConfig is the entry point, and
 * ManagerBuilder gathers the four managers a Manager needs.
 */
package com.weather.alps.config;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.weather.alps.R;
import com.weather.alps.ads.config.AdConfig;
import com.weather.dal2.config.DalConfig;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.config.ConfigManager;
import com.weather.util.device.LocaleUtils;
import com.weather.util.io.IOUtils;
import com.weather.util.json.JsonUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.net.HttpRequest;
import com.weather.util.prefs.TwcPrefs;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class AlpsConfigManager {

    /**
     * Owns the four config managers and runs the whole load, merge and attach cycle on them.
     */
    static final class Manager {
        private static final String LOG_NAME = "ACM.Manager";

        /**
         * Makes the fixed-content providers that attachSubConfigToManager hands to the managers.
         */
        private StringProviderFactory providerFactory = new StringProviderFactory();
        final ConfigManager<AppConfig,?> flagship;
        final ConfigManager<ModulesConfig,?> modules;
        final ConfigManager<AdConfig,?> ads;
        final ConfigManager<DalConfig,?> dal;
        /**
         * The same four managers, in the order flagship, modules, ads, dal; updateConfigs
         * refreshes them in exactly this order.
         */
        final ConfigManager<?,?>[] list;

        Manager(ConfigManager<AppConfig,?> flagship,
                ConfigManager<ModulesConfig,?> modules,
                ConfigManager<AdConfig,?> ads,
                ConfigManager<DalConfig,?> dal) {
            this.flagship = flagship;
            this.modules = modules;
            this.ads = ads;
            this.dal = dal;
            this.list = new ConfigManager[] {this.flagship, this.modules, this.ads, this.dal};
        }

        /**
         * Runs after attachSubConfigToManager has set the providers, so each manager reads the
         * section that was just attached.
         */
        private void updateConfigs() {
            for (ConfigManager<?, ?> configManager : list) {
                configManager.updateConfig();
            }
        }

        /**
         * A propName missing from jsonObject leaves the manager's provider as it was. With useFile
         * true, the bundled content is attached only to a manager that has no stored
         * configuration, so the file never overwrites stored config. With useFile false, the
         * content always replaces the provider.
         */
        void attachSubConfigToManager(JsonObject jsonObject, ConfigManager<?,?> manager, String propName, boolean useFile) {
            // Gson's JsonObject.get returns null for an absent key, which is how a missing section
            // is detected here.
            final JsonElement section = jsonObject.get(propName);
            if (section == null) {
                return;
            }
            if (useFile) {
                if (!manager.preferenceConfigurationExists()) {
                    String jsonString = section.toString();
                    manager.setStringProvider(providerFactory.createProvider(jsonString));
                }
            } else {
                String jsonString = section.toString();
                manager.setStringProvider(providerFactory.createProvider(jsonString));
            }
        }

        /**
         * @return null if there is no remote url or the remote config is unusable,
         * otherwise a ConfigLoadResult with the merged Json from the remote config
         */
        @Nullable
        ConfigLoadResult getRemoteConfig() {
            String configUrlString = getRemoteConfigUrlString();
            if (configUrlString == null) {
                LogUtils.w(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getRemoteConfig: null url, sticking with default config (test mode?)");
                return null;
            }
            // When the request fails, raw is null; getGroups then throws ConfigFileException and
            // mergeConfigGroups returns null, so a network failure ends in the same
            // unusable-config branch.
            String raw = getRemoteConfigString(configUrlString);
            JsonElement mergedGroups = mergeConfigGroups(raw);
            if (mergedGroups == null) {
                LogUtils.e(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getRemoteConfig: keeping local default config. Unusable remote config. url=%s", configUrlString);
                JsonUtils.logPretty(LOG_NAME, LoggingMetaTags.TWC_CONFIG, raw);
                return null;
            }

            //record that a usable remote config has been loaded
            TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.REMOTE_CONFIG_NEVER_LOADED, false).apply();

            // loadedFromFile is false here, so updateFromJson replaces every provider even for
            // managers that already have stored config.
            return new ConfigLoadResult(mergedGroups, false);
        }

        /**
         * Pairs the merged JSON with its source flag, and rejects a null JSON value when it is
         * built.
         */
        static final class ConfigLoadResult {
            final JsonElement json;
            final boolean loadedFromFile;
            ConfigLoadResult(@NonNull JsonElement json, boolean loadedFromFile) {
                this.json = Preconditions.checkNotNull(json);
                this.loadedFromFile = loadedFromFile;
            }
            JsonElement getJson() {
                return json;
            }
            boolean isLoadedFromFile() {
                return loadedFromFile;
            }
        }

        /**
         * parse and merge exceptions are caught and logged but not rethrown
         * @return null if no config could be read/parsed
         */
        @Nullable
        private JsonElement mergeConfigGroups(String raw) {
            try {
                // getGroups yields groups in display order; they are copied and reversed into
                // merge order, so for listed groups [A, B, C] the merge visits C, then B, then A.
                return mergeGroups(Lists.reverse(ImmutableList.copyOf(getGroups(raw))));
            } catch (JsonSyntaxException | ConfigFileException e) {
                LogUtils.e(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeConfigGroups: failed to parse or merge JSON. %s: %s", e.getClass().getSimpleName(), e.getMessage());
            } catch (RuntimeException e) {
                LogUtils.e(LOG_NAME, LoggingMetaTags.TWC_CONFIG, e, "mergeConfigGroups: failed to parse or merge JSON, unexpected exception. %s: %s", e.getClass().getSimpleName(), e.getMessage());
            }
            return null;
        }

        private Iterable<JsonElement> getGroups(String rawConfig) throws ConfigFileException {
            // A null body from a failed request and an empty body are both rejected here before
            // any parsing.
            if (rawConfig == null || rawConfig.isEmpty()) {
                throw new ConfigFileException("getGroups: no content. raw=" + rawConfig);
            }

            JsonElement rootElement = new JsonParser().parse(rawConfig);
            // Rejects a root that is an array, a primitive or JSON null; only an object can carry
            // "groups".
            if (!rootElement.isJsonObject() || rootElement.isJsonNull()) {
                throw new ConfigFileException("getGroups: can't find root JSON object - file not parsable?");
            }

            JsonObject rootObject = rootElement.getAsJsonObject();
            LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getGroups: found root JSON object. comment=%s, version=%s",
                rootObject.getAsJsonPrimitive("comment"),
                rootObject.getAsJsonPrimitive("version"));

            // Returns null when "groups" is absent; a non-array value throws ClassCastException,
            // which mergeConfigGroups catches.
            JsonArray groups = rootObject.getAsJsonArray("groups");
            if (groups == null || groups.size() == 0) {
                throw new ConfigFileException("getGroups: no groups found in config file");
            }
            LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getGroups: found groups. groups.size()=%s", groups.size());

            return groups;
        }

        /**
         * @param mergeOrderGroups list of groups in merge order (i.e. not display order, which is opposite)
         */
        @Nullable
        private JsonElement mergeGroups(Iterable<JsonElement> mergeOrderGroups) throws JsonSyntaxException {
            // Stays null if no group is merged; mergeConfigGroups passes that null on, and callers
            // treat it as unusable config.
            JsonElement mergedGroupJson = null;

            Locale locale = Locale.getDefault();
            int[] instancePercents = ConfigPrefs.getPercents();
            int countDefaults = 0;
            // countDefaults and countedConditioned only drive the layout warnings below; merging
            // goes on whatever the layout is.
            boolean countedConditioned = false;

            LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: locale=%s, instancePercents=%s", locale, Arrays.toString(instancePercents));

            for (JsonElement mergeOrderGroup : mergeOrderGroups) {
                JsonObject groupObject = mergeOrderGroup.getAsJsonObject();
                LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: processing group name=%s", groupObject.getAsJsonPrimitive("name"));

                // A missing or JSON-null "condition" makes Gson return null, which marks the group
                // as a default. Gson fills the condition's fields from the keys of the same names.
                ConfigCondition condition = new Gson().fromJson(groupObject.get("condition"), ConfigCondition.class);
                // A default group is merged no matter the locale, percents or device.
                if (condition == null) {// | no condition:  use whenever(asDefault), no matter what
                    ++countDefaults;

                    if (countedConditioned) {
                        LogUtils.w(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: File Error: default group after (merge order) conditioned group. name=%s", groupObject.getAsJsonPrimitive("name"));
                    }
                    if (countDefaults > 1) {
                        LogUtils.w(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: File Error: multiple default groups. name=%s", groupObject.getAsJsonPrimitive("name"));
                    }

                    mergedGroupJson = com.weather.alps.util.JsonUtils.mergeJson(mergedGroupJson, groupObject.getAsJsonObject("values"));
                    LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: merged default group: name=%s", groupObject.getAsJsonPrimitive("name"));
                    JsonUtils.logPretty(LOG_NAME, Log.VERBOSE, LoggingMetaTags.TWC_CONFIG, mergedGroupJson);

                } else {// | conditioned:  use only when match
                    // The expected layout in merge order is one default group first, then
                    // conditioned groups. In display order, that puts the default last.
                    if (countDefaults == 0) {
                        LogUtils.w(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: File Error: conditioned group before (merge order) defaults. name=%s", groupObject.getAsJsonPrimitive("name"));
                    }
                    countedConditioned = true;

                    // Every part of the condition must hold; see ConfigCondition.isMember.
                    boolean isMatch = condition.isMember(locale, instancePercents);
                    if (isMatch) {
                        mergedGroupJson = com.weather.alps.util.JsonUtils.mergeJson(mergedGroupJson, groupObject.getAsJsonObject("values"));
                        LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: merged matching group: name=%s, condition=%s", groupObject.getAsJsonPrimitive("name"), condition);
                        JsonUtils.logPretty(LOG_NAME, Log.VERBOSE, LoggingMetaTags.TWC_CONFIG, mergedGroupJson);

                    } else {
                        LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "mergeGroups: skipped non-matching group: name=%s, condition=%s", groupObject.getAsJsonPrimitive("name"), condition);
                    }
                }
            }

            return mergedGroupJson;
        }

        private static final class ConfigFileException extends Exception {
            ConfigFileException(String message) {
                super(message);
            }
        }

        /**
         * @return null if the request fails or is not successful, otherwise the response body
         */
        @Nullable
        @WorkerThread
        private String getRemoteConfigString(String configUrlString) {
            LogUtils.d(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: configUrlString=%s", configUrlString);

            // Uptime gives a monotonic start time for the elapsed figure logged below.
            long t0 = SystemClock.uptimeMillis();

            HttpRequest httpRequest = null;
            try {
                httpRequest = HttpRequest.get(configUrlString);
                // uncompress(true) makes body() return the decoded text when the server sends it
                // gzipped.
                httpRequest.acceptCharset("UTF-8").accept("text/json").acceptGzipEncoding().uncompress(true);

                // The body is read before the status is checked so that it can be logged; a
                // non-success status still yields null.
                String result = httpRequest.body();
                final int code = httpRequest.code();
                long elapsed = SystemClock.uptimeMillis() - t0;
                LogUtils.dh(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: elapsed=%sms, code=%s, result.length=%s", elapsed, code, result.length());
                LogUtils.v(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: result=%s", result);

                if (!httpRequest.success()) {
                    LogUtils.dh(LOG_NAME, LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: failed. falling back to default config. code=%s, result=%s", code, result);
                    return null;
                }

                return result;

            } catch (HttpRequest.HttpRequestException e) {
                LogUtils.e(LOG_NAME, LoggingMetaTags.TWC_CONFIG, e, "getRemoteConfigString: unexpected exception. configUrlString='%s', falling back to default config", configUrlString);
                return null;
            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // disconnected.
                closeSilently(httpRequest);
            }
        }

        private String getRemoteConfigUrlString() {
            TwcPrefs prefs = TwcPrefs.getInstance();
            // The stored source name defaults to PROD. If the stored name maps to no ConfigSource,
            // checkNotNull throws NullPointerException. A null URL from getUrlString is handled by
            // getRemoteConfig.
            String source = prefs.getString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.PROD.toPermanentString());
            return Preconditions.checkNotNull(ConfigSource.STATIC.fromPermanentString(source)).getUrlString(AbstractTwcApplication.getAppContext().getResources());
        }

        /**
         * Swallows disconnect failures, so a failure in the finally block cannot replace
         * getRemoteConfigString's return value or exception.
         */
        private void closeSilently(HttpRequest httpRequest) {
            try {
                if (httpRequest != null) {
                    httpRequest.disconnect();
                }
            } catch (HttpRequest.HttpRequestException e) {
                //noop
            }
        }

        /**
         * Update the config, from the local file when any stored config is missing, then from network, if so requested
         * @param attempRemoteUpdate true to attempt to get new config from network (may not be available), false not to
         */
        public void updateConfig(boolean attempRemoteUpdate) {
            // True when at least one of the four managers has no stored configuration, not only
            // when all four lack one.
            boolean noPrefFilesExist = !modules.preferenceConfigurationExists()
                || !flagship.preferenceConfigurationExists()
                || !ads.preferenceConfigurationExists()
                || !dal.preferenceConfigurationExists();

            if (noPrefFilesExist) {
                // Passes useFile true, so only managers without stored config get the bundled
                // sections. An unusable bundled file throws IllegalStateException here.
                updateConfigsFromFile();
            }
            // Runs after the file step, so a usable remote config replaces the file sections. Each
            // step calls updateConfigs on its own.
            if (attempRemoteUpdate) {
                updateConfigsFromNetwork();
            }
        }

        private void updateConfigsFromFile() {
            Context context = AbstractTwcApplication.getAppContext();
            // Reads the bundled default config packaged as a raw resource.
            String rawConfig = IOUtils.getStringFromRawFile(context, R.raw.alps_config);
            JsonElement localConfigAsJson = mergeConfigGroups(rawConfig);
            if (localConfigAsJson == null) {
                JsonUtils.logPretty(LOG_NAME, LoggingMetaTags.TWC_CONFIG, rawConfig);
                // Unlike the network path, which just keeps the current config, a bad bundled file
                // is fatal, because nothing else would supply a starting config.
                throw new IllegalStateException("no default config");
            }
            // getAsJsonObject throws if the merged result is not a JSON object.
            updateFromJson(localConfigAsJson.getAsJsonObject(), true);
        }

        void updateConfigsFromNetwork() {
            ConfigLoadResult configResult = getRemoteConfig();
            if (configResult == null) {
                //getRemoteConfig() handles logging
                return;
            }
            JsonObject remoteJson = configResult.getJson().getAsJsonObject();
            updateFromJson(remoteJson, configResult.isLoadedFromFile());
        }

        /**
         * All four providers are attached before any manager is refreshed.
         */
        void updateFromJson(JsonObject json, boolean useFile) {
            // Maps the JSON keys moduleConfig, appConfig, adsConfig and dalConfig to the modules,
            // flagship, ads and dal managers.
            attachSubConfigToManager(json, modules, "moduleConfig", useFile);
            attachSubConfigToManager(json, flagship, "appConfig", useFile);
            attachSubConfigToManager(json, ads, "adsConfig", useFile);
            attachSubConfigToManager(json, dal, "dalConfig", useFile);
            updateConfigs();
        }

        /** provider that always returns the given content, whatever the url */
        static final class SimpleStringProvider extends ConfigManager.ConfigStringProvider {
            /**
             * The content is fixed when the provider is built; invoke ignores the URL it is given
             * and returns this text.
             */
            final String content;

            SimpleStringProvider(String content) {
                super("content_type_does_not_matter");
                this.content = content;
            }

            @Override
            public String invoke(final URL aURL) {
                return content;
            }
        }

        static final class StringProviderFactory {
            SimpleStringProvider createProvider(String content) {
                return new SimpleStringProvider(content);
            }
        }

        /**
         * All fields are null in code and are filled by Gson from the group's "condition" object.
         * A field that is missing or holds an empty list puts no limit on matching.
         */
        public static class ConfigCondition {
            //format-off
            private final List<String> locales = null;//as e.g. en-US
            private final Integer cutoff1 = null;
            private final Integer cutoff2 = null;
            private final Integer cutoff3 = null;
            private final Integer cutoff4 = null;
            private final Integer cutoff5 = null;
            private final Integer cutoff6 = null;
            private final Integer cutoff7 = null;
            private final Integer cutoff8 = null;
            private final Integer cutoff9 = null;
            private final Integer cutoff10 = null;
            private final List<String> devices = null;
            private final List<String> products = null;
            private final List<String> models = null;
            private final List<String> manufacturers = null;
            private final List<String> brands = null;
            private final List<String> displays = null;
            //format-on

            boolean isMember(Locale locale, int[] instancePercents) {
                // The checks short-circuit left to right, so locale and percents are tested, and
                // logged, before the Build fields.
                return isLocaleMember(locale)
                    && isPercentsMember(instancePercents)
                    && isDevicesMember()
                    && isProductsMember()
                    && isModelsMember()
                    && isManufacturersMember()
                    && isBrandsMember()
                    && isDisplaysMember();
            }

            boolean isLocaleMember(Locale locale) {
                if (locales == null || locales.isEmpty()) {
                    LogUtils.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isLocaleMember: matched empty/missing condition. locale=%s, locales=%s", locale, locales);
                    return true;
                }
                // Any one permitted locale that LocaleUtils.isMatch accepts is enough for a match.
                for (String permittedLocale : locales) {
                    if (LocaleUtils.isMatch(permittedLocale, locale)) {
                        LogUtils.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isLocaleMember: matched condition. permittedLocale=%s, locale=%s", permittedLocale, locale);
                        return true;
                    }
                }
                LogUtils.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isLocaleMember: did not match condition. locale=%s, locales=%s", locale, locales);
                return false;
            }

            @Override
            public String toString() {
                return "ConfigCondition{" +
                    "locales=" + locales +
                    ", cutoffs=" + Arrays.toString(getConfigCutoffs()) +
                    ", devices=" + devices +
                    ", products=" + products +
                    ", models=" + models +
                    ", manufacturers=" + manufacturers +
                    ", brands=" + brands +
                    ", displays=" + displays +
                    '}';
            }

            /**
             * Each stored percent must be at most its cutoff, and null cutoffs are skipped. For
             * instancePercents [30, 80] with cutoff1=50 and cutoff2=70: index 0 passes because 30
             * <= 50, and index 1 fails because 80 > 70, so the result is false.
             */
            boolean isPercentsMember(int[] instancePercents) {
                Integer[] percents = getConfigCutoffs();
                // Compares at most 10 entries, one per cutoff field. With fewer stored percents,
                // the later cutoffs are ignored, and an empty array always matches.
                int percentsToCompare = Math.min(instancePercents.length, 10);
                for (int i = 0; i < percentsToCompare; ++i) {
                    if (percents[i] != null && instancePercents[i] > percents[i]) {
                        LogUtils.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isPercentsMember: did not match condition. percentsToCompare=%s, i=%s, instancePercents=%s, percents=%s", percentsToCompare, i, Arrays.toString(instancePercents), Arrays.toString(percents));
                        return false;
                    }
                }
                LogUtils.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isPercentsMember: matched condition. percentsToCompare=%s, instancePercents=%s, percents=%s", percentsToCompare, Arrays.toString(instancePercents), Arrays.toString(percents));
                return true;
            }

            /**
             * cutoff1 through cutoff10 map to indexes 0 through 9, lining up with the
             * instancePercents array.
             */
            private Integer[] getConfigCutoffs() {
                return new Integer[] {cutoff1, cutoff2, cutoff3, cutoff4, cutoff5, cutoff6, cutoff7, cutoff8, cutoff9, cutoff10};
            }

            /**
             * This and the checks below use List.contains, which is an exact, case-sensitive match
             * against the matching android.os.Build field.
             */
            private boolean isDevicesMember() {
                return devices == null || devices.isEmpty() || devices.contains(Build.DEVICE);
            }

            private boolean isProductsMember() {
                return products == null || products.isEmpty() || products.contains(Build.PRODUCT);
            }

            private boolean isModelsMember() {
                return models == null || models.isEmpty() || models.contains(Build.MODEL);
            }

            private boolean isManufacturersMember() {
                return manufacturers == null || manufacturers.isEmpty() || manufacturers.contains(Build.MANUFACTURER);
            }

            private boolean isBrandsMember() {
                return brands == null || brands.isEmpty() || brands.contains(Build.BRAND);
            }

            private boolean isDisplaysMember() {
                return displays == null || displays.isEmpty() || displays.contains(Build.DISPLAY);
            }
        }
    }

    /**
     * All four setters must be called before build(). Manager does not check for nulls, and
     * updateConfig would then throw NullPointerException.
     */
    static final class ManagerBuilder {
        ConfigManager<AppConfig,?> flagshipConfigManager;
        ConfigManager<ModulesConfig,?> modulesConfigManager;
        ConfigManager<AdConfig,?> adsConfigManager;
        ConfigManager<DalConfig,?> dalConfigManager;

        ManagerBuilder setFlagshipConfigManager(ConfigManager<AppConfig, ?> flagshipConfigManager) {
            this.flagshipConfigManager = flagshipConfigManager;
            return this;
        }

        ManagerBuilder setModulesConfigManager(ConfigManager<ModulesConfig, ?> modulesConfigManager) {
            this.modulesConfigManager = modulesConfigManager;
            return this;
        }

        ManagerBuilder setAdsConfigManager(ConfigManager<AdConfig, ?> adsConfigManager) {
            this.adsConfigManager = adsConfigManager;
            return this;
        }

        ManagerBuilder setDalConfigManager(ConfigManager<DalConfig, ?> dalConfigManager) {
            this.dalConfigManager = dalConfigManager;
            return this;
        }

        public Manager build() {
            return new Manager(
                flagshipConfigManager,
                modulesConfigManager,
                adsConfigManager,
                dalConfigManager
            );
        }
    }
}
