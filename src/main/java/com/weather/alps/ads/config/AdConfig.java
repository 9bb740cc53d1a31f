/*
 * Holds the ad configuration that Parser builds from JSON with Gson, and answers the lookups the
 * ad config manager makes against it. Named slots match by substring and dynamic slots by exact
 * name, and the ad unit prefix is always the first one configured. A section's placement rule is
 * returned as NO_ADS during a grace period counted from first launch. AdSlot turns "WxH" size
 * strings into AdSize values, with a default when none parse. AdPosition is an immutable placement
 * rule, and its NO_ADS instance marks a section without ads.
 */
package com.weather.alps.ads.config;

import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.gson.Gson;
import com.weather.util.config.ConfigParser;
import com.weather.util.json.JsonUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.Prefs;
import com.weather.util.prefs.TwcPrefs;
import com.weather.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Represents the contents of the ad configuration json.
 */
public class AdConfig {
    /**
     * Gson fills these from the JSON keys of the same names; a key left out of the JSON leaves its
     * field null.
     */
    private AdSlot[] adSlots;
    private AdUnitPrefix[] adUnitPrefixes;
    private AdPosition[] adPositions;
    /**
     * Days after first launch during which enabled sections get no ads; zero or less turns the
     * grace period off.
     */
    int graceDays;

    public static final class Parser implements ConfigParser<AdConfig> {
        @Override
        public AdConfig parse(final String json) {
            // Pretty-printing runs only at verbose level, so the formatting cost is skipped
            // otherwise.
            if(LogUtils.isLoggable(LoggingMetaTags.TWC_AD, Log.VERBOSE)){
                JsonUtils.logPretty("AdConfig", LoggingMetaTags.TWC_AD, json);
            }
            return new Gson().fromJson(json, AdConfig.class);
        }
    }

    AdSlot getAdSlot(final CharSequence adSlotName) throws AdSlotNotFoundException{
        for (AdSlot adSlot : adSlots) {
            // Substring match: a request for "banner" returns the first slot, in array order,
            // whose name contains it, such as "banner_top".
            if (adSlot.slotName.contains(adSlotName)) {
                return adSlot;
            }
        }
        throw new AdSlotNotFoundException("Ad Slot \"" + adSlotName + "\" not found");
    }

    AdSlot getDynamicAdSlotOrUseDefault(final CharSequence dynamicAdName, final AdSlot defaultAdSlot) {
        for (final AdSlot adSlot : adSlots) {
            // Exact match only, so "today_2" does not pick up "today_21"; with no match the
            // caller's slot is returned unchanged, even if it is null.
            if(adSlot.slotName.contentEquals(dynamicAdName)) {
                return adSlot;
            }
        }
        return defaultAdSlot;
    }

    /**
     * @return the prefix for any ad we want to fetch
     */
    public AdUnitPrefix getAdPrefix() {
        // Only the first prefix is ever used; a missing or empty array makes the configuration
        // unusable here.
        if(adUnitPrefixes == null || adUnitPrefixes.length <= 0) {
            throw new IllegalStateException("Invalid configuration: unable to find ad prefix");
        }
        return adUnitPrefixes[0];
    }

    /**
     * Returns the first rule whose section equals sectionName, or NO_ADS. For an enabled rule with
     * graceDays above zero, NO_ADS is returned while fewer than graceDays have passed since first
     * launch.
     */
    AdPosition getAdPosition(final String sectionName, final TimeProvider timeProvider, final Prefs<TwcPrefs.Keys> prefs) {
        AdPosition result = AdPosition.NO_ADS;
        if(adPositions != null) {
            for(final AdPosition adPosition : adPositions){
                if (sectionName.equals(adPosition.getSection())){
                    if ((adPosition.isEnabled() && graceDays > 0)) {
                        // A missing launch time defaults to Long.MAX_VALUE, which makes the
                        // elapsed time hugely negative, so ads stay off until a launch time is
                        // stored.
                        final long firstLaunchTime = prefs.getLong(TwcPrefs.Keys.FIRST_LAUNCH_TIME, Long.MAX_VALUE);
                        // With graceDays 3 the window is 259,200,000 ms; a first launch 2 days
                        // (172,800,000 ms) ago falls inside it, so NO_ADS is returned.
                        if (timeProvider.currentTimeMillis() - firstLaunchTime < TimeUnit.DAYS.toMillis(graceDays)) {
                            LogUtils.d("AdConfig", LoggingMetaTags.TWC_AD,
                                    "getAdPosition grace period. section=%s", sectionName);
                            return AdPosition.NO_ADS;
                        }
                    }
                    result = adPosition;
                    break;
                }
            }
        }
        // NO_ADS is compared by identity, and the grace-period path returns early, so this warning
        // is logged only when no rule matched or no rules exist.
        if (result == AdPosition.NO_ADS) {
            LogUtils.w("AdConfig", LoggingMetaTags.TWC_AD, "getAdPosition unknown. section=%s", sectionName);
        }
        return result;
    }

    int getGraceDays() {
        return graceDays;
    }


    public static final class AdUnitPrefix {
        String adUnitPrefix;

        public String getAdUnitPrefix() {
            return adUnitPrefix;
        }
    }

    public static final class AdSlot {
        private static final AdSize[] EMPTY_ADSIZES = new AdSize[0];

        String slotName;
        private String adUnitSuffix;
        private String[] sizes;

        String getAdSuffix() {
            return adUnitSuffix;
        }

        /**
         * Unparsable sizes are dropped and the default is used only when none survive, so
         * ["320x50", "big"] gives just the banner size.
         */
        AdSize[] getAdSizes(final AdSize defaultAdSize) {
            final List<AdSize> adSizeList = new ArrayList<>();
            for(final String size : sizes) {
                final AdSize parsedAdSize = parseAdSize(size);
                if(parsedAdSize != null) {
                    adSizeList.add(parsedAdSize);
                }
            }
            if (adSizeList.isEmpty()) {
                adSizeList.add(defaultAdSize);
            }
            return adSizeList.toArray(EMPTY_ADSIZES);
        }

        /**
         * @param adSizeString a string representation of the adSize (e.g. "320x50")
         * @return the {@link com.google.android.gms.ads.AdSize} object which the adSizeString represents
         */
        static AdSize parseAdSize(final String adSizeString) {
            // Splits on lowercase x only: "320x50" gives two parts, while "320X50" or "320x" give
            // one part and yield null.
            final String[] splitStr = adSizeString.split("x");
            if (splitStr.length == 2) {
                try {
                    final int width = Integer.parseInt(splitStr[0]);
                    final int height = Integer.parseInt(splitStr[1]);
                    // The standard banner dimensions map to the shared BANNER constant rather than
                    // a new custom size.
                    if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
                        return AdSize.BANNER;
                    } else {
                        return new AdSize(width, height);
                    }
                } catch (NumberFormatException nfe) {
                    // The bad size is logged and falls through to null so getAdSizes skips it.
                    LogUtils.w("AdConfig", LoggingMetaTags.TWC_AD, nfe, "Invalid size: %s", adSizeString);
                }
            }
            return null;
        }
    }

    /**
     * A section's placement rule, held immutable: the insert list is copied both when built and
     * when read, so no caller can change it.
     */
    public static final class AdPosition {
        /**
         * an empty array of ints
         */
        static final int[] EMPTY = new int[0];

        /**
         * instance to represent a position with no ads.
         */
        static final AdPosition NO_ADS = new AdPosition("*", false, false, EMPTY);

        private final String section;
        private final boolean enabled;
        private final boolean insertAfterLast;
        /**
         * Item numbers before which ads go; the recycler view placer treats them as 1-based,
         * putting an ad at index item minus one, shifted by the ads already placed.
         */
        private final int[] insertBefore;

        AdPosition(final String section, final boolean enabled, final boolean insertAfterLast, final int[] insertBefore) {
            this.section = section;
            this.enabled = enabled;
            this.insertAfterLast = insertAfterLast;
            this.insertBefore = Arrays.copyOf(insertBefore, insertBefore.length);
        }

        public String getSection() {
            return section;
        }

        boolean isEnabled() {
            return enabled;
        }

        /**
         * @return a copy of the array of positions which represent where ads should be inserted into the section.
         */
        int[] getInsertBefore() {
            return Arrays.copyOf(insertBefore, insertBefore.length);
        }

        boolean isInsertAfterLast() {
            return insertAfterLast;
        }

        /**
         * Used for logging; prints the array contents rather than the array's identity.
         */
        @Override
        public String toString() {
            return "AdPosition{" +
                    "section='" + section + '\'' +
                    ", enabled=" + enabled +
                    ", insertAfterLast=" + insertAfterLast +
                    ", insertBefore=" + Arrays.toString(insertBefore) +
                    '}';
        }

    }
}
