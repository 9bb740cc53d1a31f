package com.weather.alps.front;

import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.gradient.BackgroundInfo;
import com.weather.alps.smartratings.SmartRatingsStatus;
import com.weather.alps.tooltip.TooltipTracker;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.weatherconnections.NetworkStatus;

/**
 * Front page MVP contract.
 */
public final class FrontPageContract {

    private FrontPageContract() {
    }

    /**
     * The front page screen. Every method is called on the main thread.
     */
    public interface View {
        void showOldDataSnackbar();

        void hideOldDataSnackbar();

        void showRefresh();

        /**
         * Stops the refresh spinner after delayMs.
         */
        void hideRefresh(int delayMs);

        void navigateToNoLocationView();

        void showStaleDataMessage();

        void showLastUpdatedTime(long lastUpdatedMs, long nowMs);

        void setLocationName(String locationName);

        void toggleFollowMeIndicator(boolean followMe);

        void showSmartRatingsDialog(SmartRatingsStatus smartRatingsStatus, String appVersion);

        void showHourlyTabTooltip();

        void hideHourlyTabTooltip();

        void showDailyTabTooltip();

        void hideDailyTabTooltip();

        /**
         * Paints the page's background: the gradient of the weather a tab shows.
         */
        void setBackground(BackgroundInfo backgroundInfo);
    }

    /**
     * The front page's logic: weather refreshes, the current location, the tab tips and the ratings
     * prompt.
     */
    public interface Presenter {
        TooltipTracker getTooltipTracker(FrontPageTooltip tooltip);

        /**
         * Refreshes even if the data is fresh, showing the spinner.
         */
        void forceRefreshWeatherData(NetworkStatus networkStatus);

        /**
         * Refreshes only data that is due.
         */
        void refreshWeatherData(NetworkStatus networkStatus);

        void viewIsStarting();

        void viewIsStopping();

        /**
         * Sends the view to the no-location screen when there is no current location.
         */
        void checkLocationStatus();

        void onTabSelected(FrontPageTab tab, TabNavMethod tabNavMethod);

        void showSmartRatingsDialog();

        void setCurrentLocation(SavedLocation location, boolean isFollowMe, NetworkStatus networkStatus, boolean isNewRegion);
    }
}
