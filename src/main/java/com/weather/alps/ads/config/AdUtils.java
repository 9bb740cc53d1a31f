/*
 * Gives static access to the ad configuration through one shared AdConfigManager. Each accessor
 * asks the manager for the section's rule on every call. On any Exception it logs the failure and
 * returns what the NO_ADS rule or a zero grace period gives, so ads are left out rather than the
 * error reaching the caller.
 */
package com.weather.alps.ads.config;

import com.google.common.collect.Sets;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.SortedSet;

/**
 * A static access point for the ad configuration.
 */
public final class AdUtils {
    /**
     * Created once when the class loads and shared by every accessor.
     */
    private static final AdConfigManager AD_CONFIG_MANAGER = AdConfigManager.create();

    public static AdConfig.AdPosition getAdPosition(final String section) {
        AdConfig.AdPosition adPosition;
        try {
            adPosition = AD_CONFIG_MANAGER.getAdPosition(section);
        } catch (final Exception e) {
            LogUtils.e("AdUtils", LoggingMetaTags.TWC_AD, e, "getAdPosition: section=%s", section);
            adPosition = AdConfig.AdPosition.NO_ADS;
        }
        return adPosition;
    }

    public static int getGraceDays() {
        // Zero is returned on failure, which AdConfig treats as no grace period.
        int graceDays = 0;
        try {
            graceDays = AD_CONFIG_MANAGER.getGraceDays();
        } catch (final Exception e) {
            LogUtils.e("AdUtils", LoggingMetaTags.TWC_AD, e, "getGraceDays: defaulting to 0");
        }
        return graceDays;
    }
    
    public static boolean getAdEnabled(final String section) {
        boolean isAdPositionEnabled;
        try {
            isAdPositionEnabled = AD_CONFIG_MANAGER.getAdPosition(section).isEnabled();
        } catch (final Exception e) {
            LogUtils.e("AdUtils", LoggingMetaTags.TWC_AD, e, "getAdEnabled: section=%s", section);
            // NO_ADS is disabled, so a failed lookup turns ads off for the section.
            isAdPositionEnabled = AdConfig.AdPosition.NO_ADS.isEnabled();
        }
        return isAdPositionEnabled;
    }
    
    public static int[] getInsertAdBeforeItems(final String section) {
        int[] positions;
        try {
            // sorted and without duplicates
            final SortedSet<Integer> set = Sets.newTreeSet();
            final int[] insertBefore = AD_CONFIG_MANAGER.getAdPosition(section).getInsertBefore();
            for (final int ai : insertBefore) {
                set.add(ai);
            }
            // The tree set sorts and removes duplicates, so [5, 2, 5] becomes [2, 5]; the recycler
            // view placer needs ascending order because it stops at the first item past the list
            // and shifts each ad by the count already placed.
            positions = new int[set.size()];
            int i = 0;
            for (final int j : set) {
                positions[i] = j;
                i++;
            }
        } catch (final Exception e) {
            LogUtils.e("AdUtils", LoggingMetaTags.TWC_AD, e, "getInsertAdBeforeItems: section=%s", section);
            // An empty array from NO_ADS, so no ads are inserted before items.
            positions = AdConfig.AdPosition.NO_ADS.getInsertBefore();
        }
        return positions;
    }

    public static boolean getInsertAdAfterLastItem(final String section) {
        boolean isInsertAfterLast;
        try {
            isInsertAfterLast = AD_CONFIG_MANAGER.getAdPosition(section).isInsertAfterLast();
        } catch (final Exception e) {
            LogUtils.e("AdUtils", LoggingMetaTags.TWC_AD, e, "getInsertAdBeforeItems: section=%s", section);
            // False from NO_ADS, so no trailing ad is added.
            isInsertAfterLast = AdConfig.AdPosition.NO_ADS.isInsertAfterLast();
        }
        return isInsertAfterLast;
    }
}
