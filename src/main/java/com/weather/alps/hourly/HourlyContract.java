/*
 * Defines the MVP pair for the hourly tab, and both sides extend Selectable. The presenter
 * receives lifecycle, scroll, graph and intent events. The view exposes the header, tooltip,
 * disable and data-update calls that the presenter drives.
 */
package com.weather.alps.hourly;

import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.tooltip.TooltipTracker;
import com.weather.alps.ui.Selectable;
import com.weather.util.android.IntentProvider;
import com.weather.util.android.bundle.ReadonlyBundle;

/**
 * Hourly tab MVP contract
 */
final class HourlyContract {
    /**
     * View interface for hourly tab
     */
    interface View extends Selectable {
        void changeHeader(int index);
        void setHeaderVisible(boolean visible);
        void showHourlyTabGraphTooltip();
        void hideHourlyTabGraphTooltip();
        void disableHourlyView();
        /**
         * Receives the full hourly data set to display.
         */
        void updateHourlyWeather(HourlyWeatherFacade hourlyWeatherEtc);
    }

    /**
     * Presenter interface for hourly tab
     */
    interface Presenter extends Selectable {
        void onResume();
        void onPause();
        void onGraphScrolled();
        TooltipTracker getTooltipTracker(HourlyTooltip hourlyTooltip);
        boolean handleNewIntent(ReadonlyBundle act, IntentProvider intentProvider);
        /**
         * Receives the first visible item, the top padding and whether the horizontal scroll
         * changed.
         */
        void onScrolled(int firstVisibleItem, int topPadding, boolean hScrollChanged);
    }
}
