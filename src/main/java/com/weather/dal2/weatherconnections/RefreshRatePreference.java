/*
 * Enumerates the selectable refresh intervals, pairing each stored preference string with a repeat
 * interval and a flex window, both in seconds. A flag, read through isFastModeOnly, is set only
 * for the one-minute and five-minute rates. For example, FIVE_MINUTES gives an interval of 300
 * seconds and a flex of 120 seconds.
 */
package com.weather.dal2.weatherconnections;

import com.weather.util.enums.EnumConverter;
import com.weather.util.enums.ReverseEnumMap;

import java.util.concurrent.TimeUnit;

public enum RefreshRatePreference implements EnumConverter<RefreshRatePreference> {
    /**
     * ONE_MINUTE's flex of 30 is given directly in seconds, while the other values are converted;
     * THREE_HOURS, for instance, becomes 10800 seconds of interval and 5400 of flex.
     */
    ONE_MINUTE("Every 1 Minute", TimeUnit.MINUTES.toSeconds(1), 30, true),
    FIVE_MINUTES("Every 5 Minutes", TimeUnit.MINUTES.toSeconds(5), TimeUnit.MINUTES.toSeconds(2), true),
    FIFTEEN_MINUTES("Every Fifteen Minutes", TimeUnit.MINUTES.toSeconds(15), TimeUnit.MINUTES.toSeconds(10), false),
    ONE_HOUR("Every Hour", TimeUnit.HOURS.toSeconds(1), TimeUnit.MINUTES.toSeconds(30), false),
    THREE_HOURS("Every 3 Hours", TimeUnit.HOURS.toSeconds(3), TimeUnit.MINUTES.toSeconds(90), false),
    SIX_HOURS("Every 6 Hours", TimeUnit.HOURS.toSeconds(6), TimeUnit.MINUTES.toSeconds(90), false),
    TWELVE_HOURS("Every 12 Hours", TimeUnit.HOURS.toSeconds(12), TimeUnit.HOURS.toSeconds(3), false),
    DAILY("Daily", TimeUnit.DAYS.toSeconds(1), TimeUnit.HOURS.toSeconds(6), false);

    private final int intervalSeconds;
    private final int flexSeconds;
    private final String sharedPrefValue;
    private final boolean fastModeOnly;
    private static final ReverseEnumMap<RefreshRatePreference> MAP = new ReverseEnumMap<RefreshRatePreference>(RefreshRatePreference.class);

    RefreshRatePreference(final String sharedPrefValue, final long intervalSeconds, final long flexSeconds, final boolean fastModeOnly) {
        this.sharedPrefValue = sharedPrefValue;
        // The narrowing casts lose nothing here, since the largest value, DAILY's 86400 seconds,
        // fits easily in an int.
        this.intervalSeconds = (int) intervalSeconds;
        this.flexSeconds = (int) flexSeconds;
        this.fastModeOnly = fastModeOnly;
    }

    @Override
    public String toPermanentString() {
        return sharedPrefValue;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public int getFlexSeconds(){
        return flexSeconds;
    }

    public boolean isFastModeOnly() {
        return fastModeOnly;
    }

    /**
     * Unlike NetworkModePreference.from, the fallback for an unmapped string comes from the caller
     * and is returned as given, even if it is null.
     */
    public static RefreshRatePreference from(final String sharedPrefValue, final RefreshRatePreference defaultRefreshRatePreference) {
        final RefreshRatePreference result = MAP.get(sharedPrefValue);
        return result == null ? defaultRefreshRatePreference : result;
    }

}
