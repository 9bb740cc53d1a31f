package com.weather.alps.ads.config;

import android.text.TextUtils;

import com.google.android.gms.ads.AdSize;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.config.ConfigPrefs;
import com.weather.util.config.ConfigException;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;
import com.weather.util.time.SystemTimeProvider;

/**
 * Provides access to the json ad configs.
 */
public final class AdConfigManager {
    private final AdConfigProvider adConfigProvider;

    private AdConfigManager(final AdConfigProvider adConfigProvider) {
        this.adConfigProvider = adConfigProvider;
    }

    public static AdConfigManager create(){
        // Configs always come from the ConfigManagerManager singleton.
        return new AdConfigManager(ConfigManagerManager.getInstance());
    }

    /**
     * @param adCount appended to the section name to look up a dynamic ad slot
     */
    public String getAdUnitId(final String adSlotName, final String sectionName, final int adCount)
            throws AdSlotNotFoundException, ConfigException {
        final AdConfig adConfig = adConfigProvider.getAdConfig();
        // A set override replaces the configured prefix entirely, not just part of it. Test mode
        // stores an empty one when turned off.
        final String adUnitOverride = ConfigPrefs.getInstance().getString(ConfigPrefs.Keys.AD_UNIT_OVERRIDE, null);
        // Apply override for prefix
        final String prefix =
                !TextUtils.isEmpty(adUnitOverride) ? adUnitOverride : adConfig.getAdPrefix().getAdUnitPrefix();
        // Get the named ad from the configuration, use this to fetch the ad unit
        final String dynamicSlotName = formatDynamicSlotName(sectionName, adCount);
        // Looked up before the dynamic slot, so a missing named slot throws
        // AdSlotNotFoundException even when the dynamic slot exists.
        final AdConfig.AdSlot adSlot = adConfig.getAdSlot(adSlotName);
        // if there is a dynamic ad slot, use it.
        // otherwise use the one which is named, adSlotName.
        final AdConfig.AdSlot adSlotOrUseDefault = adConfig.getDynamicAdSlotOrUseDefault(dynamicSlotName, adSlot);
        final String adSuffix = adSlotOrUseDefault.getAdSuffix();
        final String adUnitId = prefix + adSuffix;
        LogUtils.d("AdConfigManager", LoggingMetaTags.TWC_AD,
                "getAdUnitId prefix=%s, suffix=%s, slotName=%s, sectionName=%s, adCount=%s, adUnitId=%s",
                prefix, adSuffix, adSlotName, sectionName, adCount, adUnitId);
        return adUnitId;
    }

    public AdSize[] getAdSizes(final String adSlotName, final String sectionName, final int adCount)
            throws AdSlotNotFoundException, ConfigException {
        // Uses the same lookup order as getAdUnitId, so the sizes and the ad unit come from the
        // same slot.
        final AdConfig adConfig = adConfigProvider.getAdConfig();
        final String dynamicSlotName = formatDynamicSlotName(sectionName, adCount);
        final AdConfig.AdSlot adSlot = adConfig.getAdSlot(adSlotName);
        final AdConfig.AdSlot dynamicAdSlotOrUseDefault = adConfig.getDynamicAdSlotOrUseDefault(dynamicSlotName, adSlot);
        return dynamicAdSlotOrUseDefault.getAdSizes(adConfigProvider.getDefaultAdSize());
    }

    private String formatDynamicSlotName(final String sectionName, final int adCount) {
        return sectionName + "_" + adCount;
    }

    AdConfig.AdPosition getAdPosition(final String sectionName) throws ConfigException {
        return adConfigProvider.getAdConfig().getAdPosition(sectionName, SystemTimeProvider.getInstance(),
                TwcPrefs.getInstance());
    }

    int getGraceDays() throws ConfigException {
        return adConfigProvider.getAdConfig().getGraceDays();
    }
}
