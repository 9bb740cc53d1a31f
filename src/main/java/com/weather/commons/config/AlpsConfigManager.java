/*
 * Builds one merged configuration JSON and hands its named sections to four ConfigManager
 * instances (app, modules, ads, data). The JSON comes either from the bundled default_config
 * resource or from a URL picked by a test-mode preference, and in both cases it goes through the
 * same path: getGroups splits it into groups, mergeConfigGroups reverses them, and mergeGroups
 * merges the default group and the groups whose condition matches the device locale and stored
 * percents. updateFromJson then wraps each section in a fixed-string provider and asks every
 * manager to refresh. updateConfig is the entry point: it loads the bundled file whenever any
 * manager lacks stored preferences, and only then, if asked, loads from the network.
 */
package com.weather.commons.config;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.weather.alps.ads.config.AdConfig;
import com.weather.alps.util.JsonUtils;
import com.weather.dal2.config.DalConfig;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.config.ConfigManager;
import com.weather.util.device.LocaleUtil;
import com.weather.util.io.IOUtil;
import com.weather.util.json.JsonUtil;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.net.HttpRequest;
import com.weather.util.prefs.TwcPrefs;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Only a namespace for Manager and ManagerBuilder; it holds no state of its own.
 */
final class AlpsConfigManager {
    /**
     * Owns the four managers and the whole load, merge and apply pipeline; every method runs on
     * the calling thread, including the network request.
     */
    static final class Manager {
        ConfigManager<ModulesConfig, ?> modules;
        ConfigManager<AppConfig, ?> flagship;
        ConfigManager<AdConfig, ?> ads;
        ConfigManager<DalConfig, ?> dal;

        /**
         * The same four managers as an array in the order app, modules, ads, data, so
         * updateConfigs can refresh them in one loop.
         */
        ConfigManager<?, ?>[] list;

        private StringProviderFactory providerFactory = new StringProviderFactory();

        Manager(final ConfigManager<AppConfig, ?> flagship, final ConfigManager<ModulesConfig, ?> modules, final ConfigManager<AdConfig, ?> ads, final ConfigManager<DalConfig, ?> dal) {
            this.flagship = flagship;
            this.modules = modules;
            this.ads = ads;
            this.dal = dal;

            this.list = new ConfigManager<?, ?>[] {
                    this.flagship,
                    this.modules,
                    this.ads,
                    this.dal
            };
        }

        /**
         * Refreshes all four managers, including any whose provider was not replaced in this
         * round.
         */
        private void updateConfigs() {
            for (final ConfigManager<?, ?> configManager : list) {
                configManager.updateConfig();
            }
        }

        /**
         * Gives one manager the section named configName as its new source; a section missing from
         * je leaves that manager's current provider as it was.
         */
        void attachConfigToObject(final JsonElement je, final ConfigManager<?, ?> config, final String configName, final boolean fromFile) {
            // For bundled-file data, only managers with no stored preference configuration are
            // filled, so the bundled defaults never overwrite a stored config; network data
            // replaces every section it contains.
            if (!fromFile || !config.preferenceConfigurationExists()) { //if it was loaded from the file it will always exist AND we shouldn't update it with the same
                // The section is passed on as its serialized JSON text, which the provider then
                // returns unchanged.
                final JsonElement section = je.getAsJsonObject().get(configName);
                if (section != null) {
                    config.setStringProvider(providerFactory.createProvider(section.toString()));
                }
            }
        }

        /**
         * Pairs merged JSON with its source so updateFromJson can choose between file and network
         * behaviour.
         */
        static final class ConfigLoadResult {
            final JsonElement json;
            final boolean loadedFromFile;

            ConfigLoadResult(final JsonElement json, boolean loadedFromFile) {
                // A null json fails here with NullPointerException, so holders can call getJson
                // without a null check.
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
         * Provider that returns the fixed string given at construction, so a manager reads an
         * already-merged section and not a remote resource.
         */
        static final class SimpleStringProvider extends ConfigManager.ConfigStringProvider {
            final String content;

            SimpleStringProvider(final String content) {
                super("content_type_does_not_matter");
                this.content = content;
            }

            /**
             * Ignores the location argument, so every call returns the same content, including
             * when the location is null.
             */
            @Override
            public String invoke(final URL remoteResourceLocation) {
                return content;
            }
        }

        /**
         * Instance field in Manager, so attachConfigToObject creates providers through this one
         * factory object.
         */
        static final class StringProviderFactory {
            SimpleStringProvider createProvider(final String s) {
                return new SimpleStringProvider(s);
            }
        }

        /**
         * Checked error for content that cannot yield groups; mergeConfigGroups catches it and
         * turns it into a null result.
         */
        private static final class ConfigFileException extends Exception {
            ConfigFileException(final String message) {
                super(message);
            }
        }

        /**
         * Returns null when the URL is null, the request fails or no group merges, and the caller
         * then keeps the managers' current configs.
         */
        ConfigLoadResult getRemoteConfig() {
            final String remoteConfigUrlString = getRemoteConfigUrlString();
            final String remoteConfigString = getRemoteConfigString(remoteConfigUrlString);
            final JsonElement finalJson = mergeConfigGroups(remoteConfigString);
            final ConfigLoadResult result;
            if (finalJson == null) {
                LogUtil.e("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getRemoteConfig: keeping local default config. Unusable remote config. url=%s", remoteConfigUrlString);
                JsonUtil.logPretty("ACM.Manager", LoggingMetaTags.TWC_CONFIG, remoteConfigString);
                result = null;
            } else {
                // a usable remote config was loaded; record that in the preferences
                TwcPrefs.getInstance().edit().putBoolean(TwcPrefs.Keys.REMOTE_CONFIG_NEVER_LOADED, false).apply();

                // Network data is flagged as not from the file, so attachConfigToObject replaces
                // sections even for managers that already have stored preferences.
                result = new ConfigLoadResult(finalJson, false);
            }
            return result;
        }

        /**
         * Gets a merged JSON object containing all local-use portions of (merge order) all the applicable config groups.
         * The groups are merged in reverse of their order in the file. Returns null when parsing or merging fails.
         */
        private JsonElement mergeConfigGroups(final String rawJsonString) {
            JsonElement mergedJson = null;
            // JsonSyntaxException is itself a RuntimeException, so it must be caught before the
            // general RuntimeException clause; that clause catches other runtime failures, such as
            // a group that is not a JSON object, and logs them with the stack trace.
            try {
                final List<JsonElement> groups = ImmutableList.copyOf(getGroups(rawJsonString));
                // Reversal makes the last group in the file the first to merge. For file groups
                // [french, default], the default merges first and the french group after it.
                mergedJson = mergeGroups(Lists.reverse(groups));
            } catch (JsonSyntaxException | ConfigFileException e) {
                LogUtil.e("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeConfigGroups: failed to parse or merge JSON. %s: %s", e.getClass().getSimpleName(), e.getMessage());
            } catch (RuntimeException e) {
                LogUtil.e("ACM.Manager", LoggingMetaTags.TWC_CONFIG, e, "mergeConfigGroups: failed to parse or merge JSON, unexpected exception. %s: %s", e.getClass().getSimpleName(), e.getMessage());
            }
            return mergedJson;
        }

        /**
         * Gets a list of merge groups defined by the given config.
         *
         * @param rawJsonString
         *            JSON string to parse for config groups.
         *
         * @return list of merge groups, from top-level "groups[]" element in <code>rawJsonString</code>.
         *
         * @throws ConfigFileException
         *             if <code>rawJsonString</code> lacks "groups[]" or it's empty, and when root object not found.
         */
        private Iterable<JsonElement> getGroups(final String rawJsonString) throws ConfigFileException {
            // Null and empty input are rejected before parsing, since both mean no usable content.
            if (rawJsonString == null || rawJsonString.isEmpty()) {
                throw new ConfigFileException("getGroups: no content");
            }
            // check for root JSON object;
            // throw ConfigFileException if not found
            final JsonParser parser = new JsonParser();
            // Malformed text makes the parser throw JsonSyntaxException, which mergeConfigGroups
            // catches.
            final JsonElement baseJson = parser.parse(rawJsonString);
            // A root that is an array or a primitive is rejected, because groups must be a member
            // of an object.
            if (!baseJson.isJsonObject() || baseJson.isJsonNull()) {
                throw new ConfigFileException("getGroups: can't find root JSON object - file not parsable?");
            }

            final JsonObject jsonConfig = baseJson.getAsJsonObject();
            LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getGroups: found root JSON object. comment=%s, version=%s", jsonConfig.getAsJsonPrimitive("comment"),
                    jsonConfig.getAsJsonPrimitive("version"));
            // get groups from from root JSON object;
            // throw ConfigFileException if none found
            final JsonArray groups = jsonConfig.getAsJsonArray("groups");
            // A missing or empty "groups" array is an error, so a root object with no groups never
            // yields an empty merged config.
            if (groups == null || groups.size() == 0) {
                throw new ConfigFileException("getGroups: no groups found in config file");
            }

            LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getGroups: found groups. groups.size()=%s", groups.size());
            return groups;
        }

        /**
         * Merge values from applicable groups into one JSON element.
         */
        private JsonElement mergeGroups(final Iterable<JsonElement> groups) throws JsonSyntaxException {
            // locale to compare with group conditions
            final Locale locale = LocaleUtil.getLocale();
            // Stays null if no group is merged at all, and mergeConfigGroups passes that null on
            // as an unusable config.
            JsonElement mergedJson = null;
            // The device's stored percent values; each condition compares them position by
            // position with its cutoffs.
            final int[] instancePercents = ConfigPrefs.getPercents();

            boolean foundCondition = false;
            int defaultsCount = 0;
            LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: locale=%s, instancePercents=%s", locale, Arrays.toString(instancePercents));
            // loop over groups with merge on evaluated-true conditions, and on default
            for (final JsonElement group : groups) {
                // Each group must be a JSON object; any other element throws here and the whole
                // merge fails.
                final JsonObject asJsonObject = group.getAsJsonObject();
                LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: processing group name=%s", asJsonObject.getAsJsonPrimitive("name"));
                // Gson returns null for a missing "condition" member, so a group without one
                // counts as a default group.
                final ConfigCondition condition = new Gson().fromJson(asJsonObject.get("condition"), ConfigCondition.class);
                if (condition == null) {
                    // In merge order the expected layout is one default group first, followed by
                    // conditioned groups. The warnings below only log breaks in that layout and
                    // never stop the merge.
                    defaultsCount++;
                    if (foundCondition) {
                        LogUtil.w("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: File Error: default group after (merge order) conditioned group. name=%s", asJsonObject.getAsJsonPrimitive("name"));
                    }
                    if (defaultsCount > 1) {
                        LogUtil.w("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: File Error: multiple default groups. name=%s", asJsonObject.getAsJsonPrimitive("name"));
                    }
                    // default group; merge values and log.
                    mergedJson = JsonUtils.mergeJson(mergedJson, asJsonObject.getAsJsonObject("values"));
                    LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: merged default group: name=%s", asJsonObject.getAsJsonPrimitive("name"));
                    JsonUtil.logPretty("ACM.Manager", 2, LoggingMetaTags.TWC_CONFIG, mergedJson);
                } else {
                    // Set so that a later default group can be reported as out of order.
                    foundCondition = true;
                    // group with (at least partial) condition; check locale and merge if found & log
                    if (defaultsCount == 0) {
                        LogUtil.w("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: File Error: conditioned group before (merge order) defaults. name=%s", asJsonObject.getAsJsonPrimitive("name"));
                    }

                    // A condition matches only when both its locale test and its percent test
                    // pass.
                    if (condition.isMember(locale, instancePercents)) {
                        mergedJson = JsonUtils.mergeJson(mergedJson, asJsonObject.getAsJsonObject("values"));
                        LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: merged matching group: name=%s, condition=%s", asJsonObject.getAsJsonPrimitive("name"),
                                condition);
                        JsonUtil.logPretty("ACM.Manager", 2, LoggingMetaTags.TWC_CONFIG, mergedJson);
                    } else {
                        LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "mergeGroups: skipped non-matching group: name=%s, condition=%s", asJsonObject.getAsJsonPrimitive("name"),
                                condition);
                    }
                }
            }

            // Holds the accumulated merge of the default and matching groups, in merge order.
            return mergedJson;
        }

        /**
         * A config condition class. Absence of condition arguments is matched against everything.
         */
        public static class ConfigCondition {
            /**
             * Gson fills these fields by name from the group's "condition" object. Any key left
             * out stays null and places no limit.
             */
            private final List<String> locales = null;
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

            /**
             * True when the specified locale matches and all constraints are met.
             */
            boolean isMember(final Locale locale, final int[] instancePercents) {
                // Locale is tested first, so the percent test runs only for groups whose locale
                // matches.
                return isLocaleMember(locale) && isPercentsMember(instancePercents);
            }

            /**
             * True when the specified locale matches an entry in <code>locales</code>, or when <code>locales</code> is empty or null
             */
            boolean isLocaleMember(final Locale locale) {
                // No locale list, or an empty one, places no locale limit, so every locale
                // matches.
                if (this.locales == null || this.locales.isEmpty()) {
                    LogUtil.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isLocaleMember: matched empty/missing condition. locale=%s, locales=%s", locale, locales);
                    return true;
                }

                for (final String permittedLocale : this.locales) {
                    if (LocaleUtil.isMatch(permittedLocale, locale)) {
                        LogUtil.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isLocaleMember: matched condition. permittedLocale=%s, locale=%s", permittedLocale, locale);
                        return true;
                    }
                }

                LogUtil.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isLocaleMember: did not match condition. locale=%s, locales=%s", locale, locales);
                return false;
            }

            /**
             * True when instancePercents have a lesser range or are at or below the specified cutoffs.
             */
            boolean isPercentsMember(final int[] instancePercents) {
                final Integer[] configCutoffs = getConfigCutoffs();
                // Compares at most ten positions, the number of cutoff fields. Positions past the
                // end of instancePercents are not checked, so those cutoffs are never applied.
                final int percentsToCompare = Math.min(instancePercents.length, 10);

                for (int i = 0; i < percentsToCompare; i++) {
                    final Integer configCutoff = configCutoffs[i];
                    // Null cutoffs are skipped, and a value equal to its cutoff still passes. With
                    // instancePercents [30, 80], cutoff1=50 and cutoff2 absent, 30 ≤ 50 passes and
                    // the group matches; with cutoff1=20, 30 > 20 fails at i=0.
                    if ((configCutoff != null) && (instancePercents[i] > configCutoff)) {
                        LogUtil.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isPercentsMember: did not match condition. percentsToCompare=%s, i=%s, instancePercents=%s, percents=%s", percentsToCompare, i, Arrays.toString(instancePercents), Arrays.toString(configCutoffs));
                        return false;
                    }
                }

                LogUtil.d("ConfigCondition", LoggingMetaTags.TWC_CONFIG, "isPercentsMember: matched condition. percentsToCompare=%s, instancePercents=%s, percents=%s", percentsToCompare, Arrays.toString(instancePercents), Arrays.toString(configCutoffs));
                return true;
            }

            /**
             * Array index i holds cutoff(i+1), so position 0 of instancePercents is compared with
             * cutoff1.
             */
            private Integer[] getConfigCutoffs() {
                return new Integer[] {cutoff1, cutoff2, cutoff3, cutoff4, cutoff5, cutoff6, cutoff7, cutoff8, cutoff9, cutoff10};
            }

            @Override
            public String toString() {
                return "ConfigCondition{"
                        + "locales=" + locales
                        + ", cutoffs=" + Arrays.toString(getConfigCutoffs())
                        + "}";
            }
        }


        /**
         * GETs the body of the specified <code>configUrlString</code>. Returns null when the url is null or the request fails.
         *
         * @param configUrlString
         *            config file URL in String form.
         */
        private String getRemoteConfigString(final String configUrlString) {
            String result;

            // A null URL is treated like a failed request: no network call is made and the caller
            // keeps the default config.
            if (configUrlString == null) {
                LogUtil.dh("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: null url, sticking with default config");
                result = null;
            } else {
                LogUtil.d("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: configUrlString=%s", configUrlString);
                HttpRequest baseRequest = null;

                int code;
                // Uptime in milliseconds, used only for the elapsed time that is logged.
                final long start = SystemClock.uptimeMillis();

                try {
                    baseRequest = HttpRequest.get(configUrlString);
                    // Sends UTF-8, JSON and gzip headers and turns on uncompress, so body()
                    // returns decompressed text.
                    baseRequest.acceptCharset("UTF-8").accept("text/json").acceptGzipEncoding().uncompress(true);
                    // The body is read before the status check, so the error text from a failed
                    // response can still be logged below.
                    result = baseRequest.body();
                    code = baseRequest.code();
                    LogUtil.dh("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: elapsed=%sms, code=%s, result.length=%s", SystemClock.uptimeMillis() - start, code,
                            result.length());
                    LogUtil.v("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: result=%s", result);
                    // Any non-success status throws away the body, so an error page is never
                    // parsed as config.
                    if (!baseRequest.success()) {
                        LogUtil.dh("ACM.Manager", LoggingMetaTags.TWC_CONFIG, "getRemoteConfigString: failed. falling back to default config. code=%s, result=%s", code, result);
                        result = null;
                    }
                } catch (final HttpRequest.HttpRequestException e) {
                    LogUtil.e("ACM.Manager", LoggingMetaTags.TWC_CONFIG, e, "getRemoteConfigString: unexpected exception. configUrlString='%s', falling back to default config", configUrlString);
                    result = null;
                } finally {
                    // Runs on success and on failure; closeSilently swallows disconnect errors, so
                    // cleanup cannot replace the result.
                    closeSilently(baseRequest);
                    // Clears the thread's traffic tag that updateConfigsFromNetwork set just
                    // before this request.
                    TrafficStats.clearThreadStatsTag();
                }
            }

            return result;

        }



        /**
         * Gets the config URL for the config source selected in the test-mode preferences.
         */
        private String getRemoteConfigUrlString() {
            // With no stored choice, the PROD source is used.
            final String configSourcePref = TwcPrefs.getInstance().getString(TwcPrefs.Keys.TEST_MODE_CONFIG_SOURCE, ConfigSource.PROD.toPermanentString());

            // An unrecognised stored value ends in NullPointerException here if the lookup returns
            // null. The chosen source then supplies its URL from the app resources.
            return Preconditions.checkNotNull(ConfigSource.STATIC.fromPermanentString(configSourcePref))
                    .getUrlString(AbstractTwcApplication.getRootContext().getResources());
        }

        /**
         * Accepts null, since the request may have failed before it was created.
         */
        private void closeSilently(final HttpRequest request) {
            if (request != null) {
                try {
                    request.disconnect();
                } catch (final HttpRequest.HttpRequestException ignored) {
                }
            }
        }

        /**
         * Four managers each need stored preferences. If any lacks them, the bundled file is
         * merged first and fills in only those managers; the network load that follows can then
         * replace every section.
         */
        public void updateConfig(final boolean makeNetworkCall) {
            if(!modules.preferenceConfigurationExists() || !flagship.preferenceConfigurationExists() || !ads.preferenceConfigurationExists() || !dal.preferenceConfigurationExists() ) {
                updateConfigsFromFile();
            }
            if(makeNetworkCall) {
                updateConfigsFromNetwork();
            }
        }

        /**
         * Loads the default config bundled in the raw resources.
         */
        private void updateConfigsFromFile() {
            // The bundled default is read on every call to this method; it has no cache.
            final String fallbackJsonString = IOUtil.getStringFromFile(AbstractTwcApplication.getRootContext(), R.raw.default_config);

            final JsonElement fallbackJson = mergeConfigGroups(fallbackJsonString);
            // Unlike the network path, a bundled default that cannot be merged is fatal, because
            // no config would be left to fall back to.
            if (fallbackJson == null) {
                JsonUtil.logPretty("ACM.Manager", LoggingMetaTags.TWC_CONFIG, fallbackJsonString);
                throw new IllegalStateException("no default config");
            }
            updateFromJson(fallbackJson, true);
        }

        /**
         * Loads the remote config and applies it when it is usable.
         */
        void updateConfigsFromNetwork() {
            // Tags this thread's network traffic for the request; getRemoteConfigString clears the
            // tag in its finally block.
            TrafficStats.setThreadStatsTag(0xE001);//57345
            final ConfigLoadResult result = getRemoteConfig();
            if (result != null) {
                updateFromJson(result.getJson(), result.isLoadedFromFile());
            }
        }

        /**
         * Section names in the merged JSON must be exactly these four keys. Each manager's
         * provider is replaced first, then all managers refresh together in updateConfigs.
         */
        void updateFromJson(final JsonElement je, final boolean fromFile) {
            attachConfigToObject(je, modules, "moduleConfig", fromFile);
            attachConfigToObject(je, flagship, "appConfig", fromFile);
            attachConfigToObject(je, ads, "adsConfig", fromFile);
            attachConfigToObject(je, dal, "dalConfig", fromFile);
            updateConfigs();
        }


    }

    /**
     * Collects the four managers for Manager. All four setters should be called before build,
     * since Manager calls each manager without a null check.
     */
    static final class ManagerBuilder {
        ConfigManager<AppConfig, ?> flagshipConfigManager;
        ConfigManager<ModulesConfig, ?> modulesConfigManager;
        ConfigManager<AdConfig, ?> adsConfigManager;
        ConfigManager<DalConfig, ?> dalConfigManager;


        ManagerBuilder setFlagshipConfigManager(final ConfigManager<AppConfig, ?> flagshipConfigManager) {
            this.flagshipConfigManager = flagshipConfigManager;
            return this;
        }

        ManagerBuilder setModulesConfigManager(final ConfigManager<ModulesConfig, ?> modulesConfigManager) {
            this.modulesConfigManager = modulesConfigManager;
            return this;
        }

        ManagerBuilder setAdsConfigManager(final ConfigManager<AdConfig, ?> adsConfigManager) {
            this.adsConfigManager = adsConfigManager;
            return this;
        }

        ManagerBuilder setDalConfigManager(final ConfigManager<DalConfig, ?> dalConfigManager) {
            this.dalConfigManager = dalConfigManager;
            return this;
        }

        /**
         * Passes the fields as they are, so any manager never set arrives as null.
         */
        public Manager build() {
            return new Manager(this.flagshipConfigManager, this.modulesConfigManager, this.adsConfigManager, this.dalConfigManager);
        }
    }
}
