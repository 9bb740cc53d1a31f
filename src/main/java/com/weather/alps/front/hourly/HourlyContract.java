package com.weather.alps.front.hourly;

import com.weather.alps.analytics.LocalyticsTags;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.tooltip.TooltipTracker;
import com.weather.alps.ui.Selectable;
import com.weather.util.android.IntentProvider;
import com.weather.util.android.bundle.ReadonlyBundle;

/**
 * Hourly tab MVP contract.
 */
public final class HourlyContract {

    private HourlyContract() {
    }

    /**
     * The Hourly tab: its list of hours, the sticky date header over the list and the graph. Every
     * method is called on the main thread.
     */
    public interface View extends Selectable {
        /**
         * Shows, in the sticky header, the date of the hour at this list position.
         */
        void changeHeader(int visibleItemPosition);

        void setHeaderVisible(boolean visible);

        /**
         * The facade is the single payload the view renders per update: its coming hours.
         */
        void updateHourlyWeather(HourlyWeatherFacade hourlyWeatherFacade);

        /**
         * There is nothing to show.
         */
        void disableHourlyView();

        void showGraphTooltip();

        void hideGraphTooltip();

        LocalyticsTags.ScreenName getLocalyticsScreen();
    }

    public interface Presenter extends Selectable {
        void onResume();

        void onPause();

        /**
         * The user moved the graph.
         */
        void onGraphScrolled();

        /**
         * The list moved: itemCount hours, the first visible row at firstVisiblePosition, and
         * showHeader when the list's own first row has left its place at the top.
         */
        void onScrolled(int itemCount, int firstVisiblePosition, boolean showHeader);

        TooltipTracker getTooltipTracker(HourlyTooltip hourlyTooltip);

        /**
         * @return whether the intent that opened the front page leads to this tab
         */
        boolean handleNewIntent(ReadonlyBundle extras, IntentProvider intentProvider);
    }
}
