package com.weather.alps.front.daily;

import com.weather.alps.analytics.LocalyticsTags;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.tooltip.TooltipTracker;
import com.weather.alps.ui.Selectable;
import com.weather.util.android.IntentProvider;
import com.weather.util.android.bundle.ReadonlyBundle;

/**
 * Daily tab MVP contract.
 */
public final class DailyContract {

    private DailyContract() {
    }

    /**
     * The Daily tab: its list of days and the graph of their highs and lows. Every method is called
     * on the main thread.
     */
    public interface View extends Selectable {
        void updateDailyWeather(DailyWeatherFacade dailyWeatherFacade);

        /**
         * There is nothing to show.
         */
        void disableDailyView();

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

        TooltipTracker getTooltipTracker(DailyTooltip dailyTooltip);

        /**
         * @return whether the intent that opened the front page leads to this tab
         */
        boolean handleNewIntent(ReadonlyBundle extras, IntentProvider intentProvider);
    }
}
