/*
 * Builds and pushes the home-screen widget view that graphs several days of forecast for the
 * location tied to each widget id. A full update turns the daily forecast into series data, picks
 * one icon per plotted point, renders the graph bitmap with GraphGenerator, adds per-day labels
 * with precipitation, and sets either a gradient background from current conditions or a plain
 * color. Without a location or daily data it shows a no-data layout instead. Refresh start and
 * timeout only partially update the refresh controls, and the bitmaps made for an update are
 * released after the manager call, even if that call throws.
 */
package com.weather.alps.widget.forecastgraph;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.androidplot.xy.SimpleXYSeries;
import com.weather.alps.R;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WxIcons;
import com.weather.alps.plot.DomainLabelUtils;
import com.weather.alps.plot.SeriesData;
import com.weather.alps.util.BitmapUtils;
import com.weather.alps.widget.WeatherWidgetProvider;
import com.weather.alps.widget.WeatherWidgetUtils;
import com.weather.alps.widget.WidgetType;
import com.weather.alps.widget.config.WidgetSettings;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.locations.WidgetLocations;
import com.weather.util.date.DateUtils;
import com.weather.util.device.LocaleUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherForecastGraphWidgetProvider extends WeatherWidgetProvider {

    private static final String LOG_TAG = "WFGraphWidgetProvider";

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, WidgetSettings widgetSettings, int appWidgetId) {
        // The first attempt includes the gradient background. Any IllegalArgumentException from
        // it, not only one raised by the background, triggers one full retry without the gradient;
        // an exception from the retry is not caught here.
        try {
            updateWidget(context, appWidgetManager, widgetSettings, appWidgetId, true);
        } catch (IllegalArgumentException ex) {
            LogUtils.dh(LOG_TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: failed, trying again with no gradient background.  Exception:%s, %s", ex.getClass().getSimpleName(), ex.getMessage());
            LogUtils.dh(LOG_TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: computed max allowed memory usage=%s", BitmapUtils.maxWidgetBitmapMemory(context));
            updateWidget(context, appWidgetManager, widgetSettings, appWidgetId, false);
        }
    }

    /**
     * includeGradientBackground chooses between a bitmap built from current weather and a plain
     * color resource for the background view; the rest of the view is the same in both cases.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, WidgetSettings widgetSettings, int appWidgetId, boolean includeGradientBackground) {
        LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: appWidgetId=%s", appWidgetId);
        WeatherDataManager weatherDataManager = FlagshipApplication.getInstance().getWeatherDataManager();

        SavedLocation location = WidgetLocations.getInstance().getLocation(appWidgetId);
        DailyWeatherFacade dailyWeatherFacade = weatherDataManager.getDailyWeatherFacade(location);
        boolean isUserFollow = WidgetLocations.getInstance().isFollowMeWidget(appWidgetId);
        RemoteViews widgetView;
        Bitmap graph = null;
        Bitmap background = null;
        // The graph layout needs both a location and daily data. The daily facade is requested
        // even when location is null, so getDailyWeatherFacade can receive null.
        if (location != null && dailyWeatherFacade != null) {
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: location=%s, dailyWeatherFacade%s=", location, dailyWeatherFacade);
            widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_forecast_graph_widget);
            String lastUpdate = DateUtils.getUserFormattedTime(context, new Date());

            SeriesData seriesData = getSeriesData(dailyWeatherFacade);
            // isDayFirst tells getWeatherIcons whether the plot starts on a day point; if it does
            // not, the icon list starts with the first day's night icon so icons line up with
            // points.
            List<Integer> weatherIcons = getWeatherIcons(dailyWeatherFacade.dailyWeatherList, isDayFirst(seriesData.getActualDates()));
            graph = new GraphGenerator(context, seriesData, weatherIcons).createGraph(context);

            widgetView.setViewVisibility(R.id.graph_view, View.VISIBLE);

            widgetView.setTextViewText(R.id.graph_location_name, location.getWidgetName());
            // A drawable id of 0 leaves that side empty, so only follow-me widgets show the
            // location icon before the name.
            widgetView.setTextViewCompoundDrawables(R.id.graph_location_name, isUserFollow ? R.drawable.fused_loc_logo : 0, 0, 0, 0);
            widgetView.setTextViewText(R.id.graph_last_update, context.getString(R.string.widget_graph_last_update, lastUpdate));
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: graph=%s, byte count=%s", graph, graph.getByteCount());
            widgetView.setImageViewBitmap(R.id.graph_image_view, graph);

            setupGraphLabels(context, widgetView, dailyWeatherFacade.dailyWeatherList, seriesData);

            if (includeGradientBackground) {
                CurrentWeatherFacade currentWeatherFacade = weatherDataManager.getCurrentWeatherFacade(location);
                // The gradient is chosen from the widget's options bundle and from the sky code
                // and day flag of current conditions.
                background = WeatherWidgetUtils.getWidgetGradientBackground(context, appWidgetManager.getAppWidgetOptions(appWidgetId), currentWeatherFacade.getSkyCode(), currentWeatherFacade.isDay());
                LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: background=%s, byte count=%s", background, background.getByteCount());
                widgetView.setImageViewBitmap(R.id.graph_view_background, background);
            } else {
                // In the fallback path the background view shows a color resource instead of a
                // generated bitmap, so background stays null.
                widgetView.setImageViewBitmap(R.id.graph_view_background, null);
                widgetView.setImageViewResource(R.id.graph_view_background, R.color.map_wxicon_color_2);
            }
            // The alpha from widget settings is applied in both branches, to either the bitmap or
            // the color.
            widgetView.setInt(R.id.graph_view_background, "setImageAlpha", widgetSettings.getBackgroundAlpha());
            widgetView.setOnClickPendingIntent(R.id.graph_last_update, WeatherWidgetUtils.getWeatherRefreshIntent(context, location, getClass(), appWidgetId));
            widgetView.setOnClickPendingIntent(2131296770, WeatherWidgetUtils.getLaunchIntent(context, location, appWidgetId, getWidgetType()));
        } else {
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: no data: location=%s, dailyWeatherFacade%s=", location, dailyWeatherFacade);
            widgetView = new RemoteViews(context.getPackageName(), R.layout.weather_forecast_graph_no_data_widget);
        }
        // Every full update, with or without data, shows the refresh button and spinner again,
        // undoing the hidden state set by notifyRefreshStarted.
        toggleRefreshButton(context, widgetView, location, appWidgetId, true);
        try {
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
        finally {
            // Either bitmap may still be null here, in the no-data path or when the gradient is
            // skipped.
            BitmapUtils.cleanup(graph);
            BitmapUtils.cleanup(background);
        }
    }

    /**
     * The layout is chosen by the same rule as in updateWidget, so the partial update only changes
     * refresh-control visibility and click targets on the layout already shown.
     */
    @Override
    public void notifyRefreshStarted(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        WeatherDataManager weatherDataManager = FlagshipApplication.getInstance().getWeatherDataManager();

        SavedLocation location = WidgetLocations.getInstance().getLocation(appWidgetId);
        DailyWeatherFacade dailyWeatherFacade = weatherDataManager.getDailyWeatherFacade(location);

        boolean hasData = location != null && dailyWeatherFacade != null;
        int layoutId = hasData ? R.layout.weather_forecast_graph_widget : R.layout.weather_forecast_graph_no_data_widget;
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), layoutId);
        toggleRefreshButton(context, widgetView, location, appWidgetId, false);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widgetView);
    }

    /**
     * On timeout the refresh button comes back, the same state a full update leaves.
     */
    @Override
    public void notifyRefreshTimedOut(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        WeatherDataManager weatherDataManager = FlagshipApplication.getInstance().getWeatherDataManager();

        SavedLocation location = WidgetLocations.getInstance().getLocation(appWidgetId);
        DailyWeatherFacade dailyWeatherFacade = weatherDataManager.getDailyWeatherFacade(location);

        boolean hasData = location != null && dailyWeatherFacade != null;
        int layoutId = hasData ? R.layout.weather_forecast_graph_widget : R.layout.weather_forecast_graph_no_data_widget;
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), layoutId);
        toggleRefreshButton(context, widgetView, location, appWidgetId, true);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widgetView);
    }

    @Override
    public WidgetType getWidgetType() {
        // Passed into the launch intent built in updateWidget.
        return WidgetType.GRAPH;
    }

    /**
     * Domain labels alternate day and night: an even index i is a day label, and i / 2 is its
     * entry in dailyForecast. Only day labels get a column, and at most 5 days are shown. Example
     * with 10 labels: when includesNow is true, i = 0, 2, 4, 6, 8 give 5 columns for days 0 to 4,
     * all using the default labels layout. When it is false, the loop starts at 1, so the first
     * column is i = 2, which is day 1. Days 1 to 4 give 4 columns: the first uses the stretch
     * layout and the others labels_2.
     */
    private void setupGraphLabels(Context context, RemoteViews widgetView, List<DailyWeather> dailyForecast, SeriesData seriesData) {
        List<String> domainLabels = DomainLabelUtils.getDailyDomainLabels(seriesData);
        boolean includesNow = isDayFirst(seriesData.getActualDates());

        // Existing columns are removed first; without this, repeated updates would keep adding
        // label columns.
        widgetView.removeAllViews(R.id.graph_labels);
        int layoutId = R.layout.weather_forecast_graph_labels;
        boolean first = true;
        for (int i = includesNow ? 0 : 1; i < domainLabels.size(); i++) {
            int forecastPos = i / 2;
            if (forecastPos >= 5) {
                break;
            }

            boolean isDay = i % 2 == 0;
            if (isDay) {
                String dayLabel = domainLabels.get(i);
                String dayPrecipLabel = dailyForecast.get(forecastPos).getDayPrecipitation().format();
                if (!includesNow) {
                    // The layout only changes when the plot starts on a night point. Otherwise the
                    // default labels layout is used for every column.
                    layoutId = first ? R.layout.weather_forecast_graph_labels_stretch : R.layout.weather_forecast_graph_labels_2;
                }
                RemoteViews graphLabels = new RemoteViews(context.getPackageName(), layoutId);
                graphLabels.setTextViewText(R.id.column_precip_day, dayLabel);
                graphLabels.setTextViewText(R.id.column_daily_precip, dayPrecipLabel);
                widgetView.addView(R.id.graph_labels, graphLabels);
                first = false;
            }
        }
    }

    /**
     * Builds one drawable id per plotted point, day then night for each entry. When the plot does
     * not start on a day, the first entry gives only its night icon. When it does, the last entry
     * gives only its day icon. Pairs stop being added once 8 icons exist. Example with 5 entries
     * and includesNow true: entries 0 to 3 give 8 icons, and the last entry adds its day icon, for
     * 9. With includesNow false: 1 night icon, then entries 1 to 4 add pairs while the size is
     * below 8, giving 9.
     */
    private List<Integer> getWeatherIcons(List<DailyWeather> dailyWeatherList, boolean includesNow) {
        List<Integer> weatherIcons = new ArrayList<>();
        for (int i = 0; i < dailyWeatherList.size(); i++) {
            DailyWeather dailyWeather = dailyWeatherList.get(i);
            if (i == 0 && !includesNow) {
                weatherIcons.add(WxIcons.getDrawableId(dailyWeather.getNightIcon()));
            }
            else if (i == dailyWeatherList.size() - 1 && includesNow) {
                weatherIcons.add(WxIcons.getDrawableId(dailyWeather.getDayIcon()));
            }
            else if (weatherIcons.size() < 8) {
                weatherIcons.add(WxIcons.getDrawableId(dailyWeather.getDayIcon()));
                weatherIcons.add(WxIcons.getDrawableId(dailyWeather.getNightIcon()));
            }
        }
        return weatherIcons;
    }

    private SeriesData getSeriesData(DailyWeatherFacade dailyWeatherFacade) {
        // Drop the last "below" point and keep at most 10 actual points for the widget graph.
        SeriesData seriesData = SeriesData.createSeriesDataFromDaily(LocaleUtils.isRtl(), dailyWeatherFacade.dailyWeatherList);
        ((SimpleXYSeries) seriesData.getBelowSeries()).removeLast();
        // Points are trimmed from the end, so the earliest periods are kept.
        while (seriesData.getActualSeries().size() > 10) {
            ((SimpleXYSeries) seriesData.getActualSeries()).removeLast();
        }
        return seriesData;
    }

    /**
     * Returns true when the first two dates fall on the same calendar day, which this class treats
     * as the series starting with a day point. Fewer than two dates gives false.
     */
    private boolean isDayFirst(List<Date> domainValues) {
        return domainValues.size() >= 2 && DateUtils.isSameDay(domainValues.get(0), domainValues.get(1));
    }

    /**
     * showButton true shows the spinner and refresh button and hides the blue indicator; false
     * does the reverse. Both refresh views always get the refresh intent, and the blue indicator
     * gets no click action.
     */
    private void toggleRefreshButton(Context context, RemoteViews widgetView, SavedLocation location, int appWidgetId, boolean showButton) {
        if (showButton) {
            widgetView.setViewVisibility(R.id.graph_last_update_spinner, View.VISIBLE);
            widgetView.setViewVisibility(R.id.graph_widget_refresh_button, View.VISIBLE);
            widgetView.setViewVisibility(R.id.graph_widget_refresh_blue, View.GONE);
        } else {
            widgetView.setViewVisibility(R.id.graph_last_update_spinner, View.GONE);
            widgetView.setViewVisibility(R.id.graph_widget_refresh_button, View.GONE);
            widgetView.setViewVisibility(R.id.graph_widget_refresh_blue, View.VISIBLE);
        }
        widgetView.setOnClickPendingIntent(R.id.graph_last_update_spinner, WeatherWidgetUtils.getWeatherRefreshIntent(context, location, getClass(), appWidgetId));
        widgetView.setOnClickPendingIntent(R.id.graph_widget_refresh_button, WeatherWidgetUtils.getWeatherRefreshIntent(context, location, getClass(), appWidgetId));
        widgetView.setOnClickPendingIntent(R.id.graph_widget_refresh_blue, null);
    }
}
