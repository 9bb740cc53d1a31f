package com.weather.alps.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import com.weather.util.ui.UIUtils;

public final class WidgetUtils {

    /**
     * Bundle.getInt returns 0 for a missing key, so options without a size give 0 px, which
     * callers treat as absent.
     */
    public static int getWidthInPx(Context context, Bundle options, boolean useMinValue) {
        return UIUtils.convertDpToIntPixel(context, getWidthInDp(options, useMinValue));
    }

    public static int getHeightInPx(Context context, Bundle options, boolean useMinValue) {
        return UIUtils.convertDpToIntPixel(context, getHeightInDp(options, useMinValue));
    }

    /**
     * Widget x (width) value in dp, read from the widget options.
     * Picks the min width when useMinValue is set, otherwise the max width.
     */
    private static int getWidthInDp(Bundle options, boolean useMinValue) {
        return options.getInt(useMinValue ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
    }

    /**
     * Widget y (height) value in dp, read from the widget options.
     * Pairs with the width lookup: picks the max height when useMinValue is set, otherwise the min height.
     */
    private static int getHeightInDp(Bundle options, boolean useMinValue) {
        return options.getInt(useMinValue ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }
}
