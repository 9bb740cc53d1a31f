/*
 * Renders the 4x1 current-conditions home-screen widget from current weather data for the location
 * assigned to each widget id. The public update tries once with a gradient background bitmap. If
 * that attempt throws IllegalArgumentException, it repeats with a plain resource background.
 * notifyRefreshStarted and notifyRefreshTimedOut send partial updates that only swap the refresh
 * button and its in-progress indicator. toggleRefreshButton is shared by all three paths.
 */
package com.weather.alps.widget.currentconditions;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.weather.alps.R;
import com.weather.alps.app.FlagshipApplication;
import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WxIcons;
import com.weather.alps.util.BitmapUtils;
import com.weather.alps.widget.WeatherWidgetProvider;
import com.weather.alps.widget.WeatherWidgetUtils;
import com.weather.alps.widget.WidgetType;
import com.weather.alps.widget.config.WidgetSettings;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.locations.WidgetLocations;
import com.weather.util.date.DateUtils;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.Date;

public class CurrentConditionsWidgetProvider extends WeatherWidgetProvider {
    private static final String TAG = "CCWidgetProvider";


    /**
     * An IllegalArgumentException from anywhere in the first pass leads to the second pass, for
     * example updateAppWidget rejecting RemoteViews whose bitmaps are too large. The second call
     * is outside the try, so a failure there reaches the caller.
     */
    @Override
    public void updateWidget(Context context,
                             AppWidgetManager appWidgetManager,
                             WidgetSettings widgetSettings,
                             int appWidgetId) {
        try {
            updateWidget(context, appWidgetManager, widgetSettings, appWidgetId, true);
        } catch (IllegalArgumentException ex) {
            // try again with no bitmap
            LogUtils.dh(TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: failed, trying again with no gradient background.  Exception:%s, %s",
                        ex.getClass().getSimpleName(), ex.getMessage());
            LogUtils.dh(TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: computed max allowed memory usage=%s", BitmapUtils.maxWidgetBitmapMemory(context));

            updateWidget(context, appWidgetManager, widgetSettings, appWidgetId, false);
        }
    }

    /**
     * Uses the empty layout when there is no location or no current data. Otherwise it fills the
     * full layout with name, phrase, temperature, icon, timestamp and click intents. Both cases
     * end with the refresh button shown and a full updateAppWidget.
     */
    private void updateWidget(Context context,
                              AppWidgetManager appWidgetManager,
                              WidgetSettings widgetSettings,
                              int appWidgetId,
                              boolean showBackground) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_WIDGET, "updateWidget: appWidgetId=%s", appWidgetId);

        WeatherDataManager weatherDataManager =
                FlagshipApplication.getInstance().getWeatherDataManager();
        SavedLocation location = WidgetLocations.getInstance().getLocation(appWidgetId);
        CurrentWeatherFacade currentWeatherFacade =
                weatherDataManager.getCurrentWeatherFacade(location);
        boolean isFollowMeWidget = WidgetLocations.getInstance().isFollowMeWidget(appWidgetId);

        RemoteViews widgetViews;
        Bitmap widgetBackground = null;

        if (location == null || currentWeatherFacade.isEmpty()) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_WIDGET,
                    "updateWidget: no data: location=%s, currentWeatherFacade%s=",
                    location, currentWeatherFacade);
            widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_empty);
        } else {
            LogUtils.d(TAG, LoggingMetaTags.TWC_WIDGET,
                    "updateWidget: location=%s, currentWeatherFacade%s=",
                    location, currentWeatherFacade);
            // getLayoutId is public and not final, so a subclass can supply another layout; that
            // layout must keep every view id set below.
            widgetViews = new RemoteViews(context.getPackageName(), getLayoutId());
            String timeStamp = DateUtils.getUserFormattedTime(context, new Date());
            String weatherPhrase = currentWeatherFacade.getPhrase();

            int drawableResourceId = WxIcons.getDrawableId(currentWeatherFacade.getSkyCode());

            widgetViews.setViewVisibility(R.id.widget_progress_text, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_currentconditions_layout, View.VISIBLE);
            widgetViews.setTextViewText(R.id.widget_location, location.getWidgetName());
            widgetViews.setTextViewText(R.id.widget_condition_text, weatherPhrase);
            widgetViews.setTextViewText(R.id.widget_temperature_text,
                                        currentWeatherFacade.getCurrentTemp().formatShort());
            // Resource id 0 means no drawable, so only follow-me widgets show the GPS marker to
            // the left of the location name.
            widgetViews.setTextViewCompoundDrawables(R.id.widget_location,
                                                     isFollowMeWidget ? R.drawable.hl_gps_location : 0,
                                                     0, 0, 0);
            // From Lollipop the icon goes by resource id. On older versions it is decoded here and
            // carried as a bitmap inside the RemoteViews.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                widgetViews.setImageViewResource(R.id.weather_icon, drawableResourceId);
            } else {
                Bitmap iconBitmap = BitmapUtils.getBitmap(context, drawableResourceId);
                widgetViews.setImageViewBitmap(R.id.weather_icon, iconBitmap);
            }
            widgetViews.setTextViewText(R.id.widget_timestamp_text,
                                        context.getString(R.string.widget_updatedtime_text, timeStamp));

            // smaller text for lengthy weather descriptions
            boolean longPhrase = !TextUtils.isEmpty(weatherPhrase) && weatherPhrase.length() >= 8;
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning pixels. A
            // phrase of 8 or more characters, such as "Partly Cloudy" (13), takes the long
            // dimension; "Sunny" (5) keeps the regular one.
            widgetViews.setTextViewTextSize(R.id.widget_condition_text, 0,
                    context.getResources().getDimension(
                            longPhrase ? R.dimen.widget_condition_text_long
                                    : R.dimen.widget_condition_text));

            // The gradient is sized from this widget's options bundle and chosen by sky code and
            // by day or night.
            if (showBackground) {
                widgetBackground = WeatherWidgetUtils.getWidgetGradientBackground(context,
                                                                                  appWidgetManager.getAppWidgetOptions(appWidgetId),
                                                                                  currentWeatherFacade.getSkyCode(),
                                                                                  currentWeatherFacade.isDay());
                LogUtils.d(TAG, LoggingMetaTags.TWC_WIDGET,
                           "updateWidget: background=%s, byte count=%s",
                           widgetBackground, widgetBackground.getByteCount());
                widgetViews.setImageViewBitmap(R.id.widget_background, widgetBackground);
            } else {
                // no gradient, plain resource background
                widgetViews.setImageViewBitmap(R.id.widget_background, null);
                widgetViews.setImageViewResource(R.id.widget_background,
                                                 2131099829);
            }
            // Applies to either background. Stored transparency is subtracted from 255:
            // transparency(1.0f) stores 0 and gives alpha 255, fully opaque, while
            // transparency(0.0f) stores 255 and gives alpha 0.
            widgetViews.setInt(R.id.widget_background, "setImageAlpha", widgetSettings.getBackgroundAlpha());

            // Tapping the timestamp sends the same refresh intent as the refresh button. A tap
            // anywhere else on the root opens the app for this location and widget type.
            widgetViews.setOnClickPendingIntent(R.id.widget_timestamp_text,
                    WeatherWidgetUtils.getWeatherRefreshIntent(context, location, this.getClass(), appWidgetId));
            widgetViews.setOnClickPendingIntent(R.id.weather_widget_root,
                    WeatherWidgetUtils.getLaunchIntent(context, location, appWidgetId, getWidgetType()));
        }

        // Runs for both layouts, so even an empty widget gets a working refresh button.
        toggleRefreshButton(context, widgetViews, location, appWidgetId, true);

        // The finally releases the gradient bitmap whether or not the update succeeds, so a failed
        // first pass frees it before the outer method retries. When no gradient was made, cleanup
        // receives null.
        try {
            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        } finally {
            BitmapUtils.cleanup(widgetBackground);
        }
    }

    /**
     * Switches the widget to its refreshing state with a partial update, which changes only the
     * refresh views and leaves text and background as they are. The layout id depends only on
     * whether current data is empty.
     */
    @Override public void notifyRefreshStarted(Context context,
                                                  AppWidgetManager appWidgetManager,
                                                  int appWidgetId) {
        RemoteViews widgetViews;
        WeatherDataManager weatherDataManager =
                FlagshipApplication.getInstance().getWeatherDataManager();
        SavedLocation location = WidgetLocations.getInstance().getLocation(appWidgetId);
        CurrentWeatherFacade currentWeatherFacade =
                weatherDataManager.getCurrentWeatherFacade(location);
        int layoutId = currentWeatherFacade.isEmpty() ? R.layout.widget_layout_empty : getLayoutId();
        widgetViews = new RemoteViews(context.getPackageName(), layoutId);
        toggleRefreshButton(context, widgetViews, location, appWidgetId, false);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widgetViews);
    }

    /**
     * Mirror of notifyRefreshStarted that puts the refresh button back when a refresh times out,
     * again as a partial update.
     */
    @Override public void notifyRefreshTimedOut(Context context,
                                                   AppWidgetManager appWidgetManager,
                                                   int appWidgetId) {
        RemoteViews widgetViews;
        WeatherDataManager weatherDataManager =
                FlagshipApplication.getInstance().getWeatherDataManager();
        SavedLocation location = WidgetLocations.getInstance().getLocation(appWidgetId);
        CurrentWeatherFacade currentWeatherFacade =
                weatherDataManager.getCurrentWeatherFacade(location);
        int layoutId = currentWeatherFacade.isEmpty() ? R.layout.widget_layout_empty : getLayoutId();
        widgetViews = new RemoteViews(context.getPackageName(), layoutId);
        toggleRefreshButton(context, widgetViews, location, appWidgetId, true);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widgetViews);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.FOUR_BY_ONE;
    }

    /**
     * True shows the button and hides the spinner; false does the reverse. The refresh intent is
     * set on the button in both states. The in-progress view's click handler is set to null, so
     * tapping it during a refresh does nothing.
     */
    private void toggleRefreshButton(Context context, RemoteViews widgetViews,
                                     SavedLocation location, int appWidgetId,
                                     boolean showRefreshButton) {
        if (showRefreshButton) {
            widgetViews.setViewVisibility(R.id.widget_refresh_button, View.VISIBLE);
            widgetViews.setViewVisibility(R.id.widget_refresh_in_progress, View.GONE);
        } else {
            widgetViews.setViewVisibility(R.id.widget_refresh_button, View.GONE);
            widgetViews.setViewVisibility(R.id.widget_refresh_in_progress, View.VISIBLE);
        }
        widgetViews.setOnClickPendingIntent(R.id.widget_refresh_button,
                                            WeatherWidgetUtils.getWeatherRefreshIntent(context,
                                                                                       location,
                                                                                       this.getClass(),
                                                                                       appWidgetId));
        widgetViews.setOnClickPendingIntent(R.id.widget_refresh_in_progress, null);
    }

    public int getLayoutId() {
        return R.layout.widget_layout;
    }
}
