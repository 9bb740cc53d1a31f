/*
 * Builds the broadcasts and pending intents that drive the widget providers, and renders a
 * widget's weather gradient background. A UI refresh goes out as one broadcast per provider class
 * with the full id list, and each provider keeps only its own ids. A refresh tap becomes a
 * one-shot broadcast to a single provider carrying a fallback location. A launch tap opens the
 * front page through the splash screen.
 */
package com.weather.alps.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.common.primitives.Ints;
import com.weather.Weather.widgets.WeatherWidgetProvider4x1;
import com.weather.alps.app.SplashScreenActivity;
import com.weather.alps.front.FrontPageActivity;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.gradient.WeatherGradient;
import com.weather.alps.util.ColorUtils;
import com.weather.alps.widget.clock.ClockWidgetProvider;
import com.weather.alps.widget.currentconditions.CurrentConditionsWidgetProvider;
import com.weather.alps.widget.forecastgraph.WeatherForecastGraphWidgetProvider;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.ui.UIUtils;

import java.util.Collection;
import java.util.HashSet;

public final class WeatherWidgetUtils {
    /**
     * Every provider class that refreshWidgets broadcasts to; a provider left out of this array
     * never receives UPDATE_UI from here.
     */
    private static final Class<?>[] WIDGET_CLASSES = {
            WeatherWidgetProvider4x1.class,
            ClockWidgetProvider.class,
            CurrentConditionsWidgetProvider.class,
            WeatherForecastGraphWidgetProvider.class
    };

    public static void refreshWidgets(@NonNull Context context, int... appWidgetIds) {
        for (Class widgetClass : WIDGET_CLASSES) {
            Intent updateIntent = new Intent(context, widgetClass);
            updateIntent.setAction("com.weather.alps.widgets.action.UPDATE_UI");
            // The same id list goes to every class; each provider's onReceive discards ids it does
            // not own.
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(updateIntent);
        }
    }

    public static PendingIntent getWeatherRefreshIntent(@NonNull Context context, @NonNull SavedLocation fallbackSavedLocation, @NonNull Class<?> widgetProviderClass, int appWidgetId) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // This key matches the one WeatherWidgetProvider.onWeatherDataRefresh reads to restore a
        // lost location mapping.
        bundle.putSerializable("locationFallback", fallbackSavedLocation);

        Intent intent = new Intent(context, widgetProviderClass);
        intent.setAction("com.weather.alps.widgets.action.REFRESH_WEATHER");
        intent.putExtras(bundle);

        // Using the widget id as the request code keeps a separate PendingIntent per widget, since
        // intents that differ only in extras would otherwise match; FLAG_ONE_SHOT lets each one be
        // sent only once.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    public static void refreshWidgetsForLocations(Context context, SavedLocation... locations) {
        // A set, so a widget id shared by several locations is refreshed once.
        Collection<Integer> widgetIdsToRefresh = new HashSet<>();

        for (SavedLocation location : locations) {
            widgetIdsToRefresh.addAll(location.getWidgetIds()); // this may be empty for non-widget locations
        }

        // No broadcast is sent when none of the locations has widgets.
        if (!widgetIdsToRefresh.isEmpty()) {
            refreshWidgets(context, Ints.toArray(widgetIdsToRefresh));
        }
    }

    public static Bitmap getWidgetGradientBackground(Context context, Bundle options, int conditionsCode, boolean isDay) {
        int cornerRadiusPx = 20;

        float colorStep = 0.15f;
        int WIDTH = 288;
        int HEIGHT = 72;
        // defaults in px, used when the widget options carry no size
        int width = UIUtils.convertDpToIntPixel(context, WIDTH);
        int height = UIUtils.convertDpToIntPixel(context, HEIGHT);

        // Width comes from the minimum-width option and height from the maximum-height option,
        // both requested with useMinValue true. An absent option reads as 0 from the Bundle, and a
        // non-positive result keeps the default.
        int maxWidth = WidgetUtils.getWidthInPx(context, options, true);
        if (maxWidth > 0) {
            width = maxWidth;
        }
        int maxHeight = WidgetUtils.getHeightInPx(context, options, true);
        if (maxHeight > 0) {
            height = maxHeight;
        }

        WeatherGradient weatherGradient = GradientUtils.getWeatherGradient(context.getResources(), conditionsCode, isDay);
        // Colors are sampled at bands 0, 0.5 and 0.95, each lightened by colorStep, and laid top
        // to bottom in that order.
        int color2start = weatherGradient.sampleColorAtBand(0.00f);
        int color2end = weatherGradient.sampleColorAtBand(0.50f);
        int color2center = weatherGradient.sampleColorAtBand(0.95f);
        color2start = ColorUtils.lightenColor(color2start, colorStep);
        color2center = ColorUtils.lightenColor(color2center, colorStep);
        color2end = ColorUtils.lightenColor(color2end, colorStep);

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2start, color2end, color2center});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // The corner radius is in px, unlike the dp defaults above.
        gradient.setCornerRadius(cornerRadiusPx);

        Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);
        gradient.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        gradient.draw(canvas);

        return backgroundBitmap;
    }

    public static PendingIntent getLaunchIntent(Context context, @NonNull SavedLocation savedLocation, int requestCode, WidgetType widgetType) {
        Intent baseIntent = new Intent(context, FrontPageActivity.class);
        baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The location is stored as its lat/long in the base intent, which is passed to the splash
        // intent builder.
        baseIntent.putExtra("com.weather.alps.ui.LOCATION_KEY", savedLocation.getLatLong());
        Intent splashIntent = SplashScreenActivity.getSplashIntent(context, baseIntent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        splashIntent.putExtra("LAUNCHED_FROM_WIDGET", widgetType.getValue());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the location and widget type stay current.
        return PendingIntent.getActivity(context, requestCode, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
