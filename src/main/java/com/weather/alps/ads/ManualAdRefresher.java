package com.weather.alps.ads;

/**
 * One hook that reloads every ad at once.
 */
public interface ManualAdRefresher {
    /**
     * Hard refreshes the ads.
     */
    void refreshAds();
}
