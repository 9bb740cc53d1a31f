package com.weather.alps.widget.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * WidgetSettings is used to store and retrieve a user's widget settings.
 */
public class WidgetSettings {
    /**
     * Gson stores and reads these fields by name, so renaming them stops stored settings from
     * loading.
     */
    private final int appWidgetId;
    /**
     * Range 0 (opaque) to 255 (fully transparent), the inverse of alpha.
     */
    private final int transparency;

    /**
     * Instances must be obtained using {@link WidgetSettings.Builder} class.
     * @param transparency transparency of the widget background, from 0 to 255.
     */
    WidgetSettings(int appWidgetId, int transparency) {
        this.appWidgetId = appWidgetId;
        this.transparency = transparency;
    }

    public int getBackgroundAlpha() {
        // For example, transparency 0 gives alpha 255 (opaque), and 255 gives alpha 0.
        return 255 - transparency;
    }

    /** Store settings persistently */
    void save(Context context) {
        String jsonWidgetSettings = new Gson().toJson(this);
        SharedPreferences preferences = context.getSharedPreferences("widget_settings",
                                                                     Context.MODE_PRIVATE);
        // Stored under the widget ID as a string, e.g. "42". apply() writes asynchronously, so a
        // load right after may still see the old value.
        preferences.edit().putString(Integer.toString(appWidgetId), jsonWidgetSettings).apply();
    }

    /** Load settings persistently */
    public static WidgetSettings load(Context context, int appWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE);
        // A missing key yields "", which falls through to the defaults.
        String jsonWidgetSettings = preferences.getString(Integer.toString(appWidgetId), "");
        WidgetSettings widgetSettings;
        if (jsonWidgetSettings.isEmpty()) {
            LogUtils.w("WidgetSettings", LoggingMetaTags.TWC_WIDGET,
                    "load: no settings, use default. appWidgetId=%s", appWidgetId);
            widgetSettings = generateDefaultSettings(appWidgetId);
        } else {
            try {
                // A parse failure also falls back to defaults, so a bad entry never stops the
                // widget from drawing.
                widgetSettings = new Gson().fromJson(jsonWidgetSettings, WidgetSettings.class);
            } catch (Exception e) {
                LogUtils.w("WidgetSettings", LoggingMetaTags.TWC_WIDGET,
                        "load: error parsing settings, use default. appWidgetId=%s, " +
                                "exception=%s",
                        appWidgetId,
                        e.getClass().getSimpleName() + ": \"" + e.getMessage() + "\"");
                widgetSettings = generateDefaultSettings(appWidgetId);
            }
        }
        return widgetSettings;
    }

    /**
     * @return default settings if there is no persistently stored setting.
     */
    private static WidgetSettings generateDefaultSettings(int appWidgetId) {
        return new Builder(appWidgetId).build();
    }

    static final class Builder {
        private final int appWidgetId;
        /**
         * Left at 0 unless transparency(float) is called, so the default build is fully opaque.
         */
        private int transparency;

        Builder(int appWidgetId) {
            this.appWidgetId = appWidgetId;
        }

        /**
         * @param transparency background percent transparency of the widget, use 1.0f for opaque
         * and 0.0f for fully transparent.
         */
        Builder transparency(float transparency) {
            // The float is inverted and scaled, e.g. 1.0f → 0, 0.0f → 255, 0.5f → (int) 127.5 =
            // 127, which is alpha 128.
            this.transparency = (int) ((1.0f - transparency) * 255);
            return this;
        }

        /** Build default {@link WidgetSettings} if any setting was left to default. */
        public WidgetSettings build() {
            return new WidgetSettings(appWidgetId, transparency);
        }
    }
}
