/*
 * Binds one HourlyWeather to a summary layout: the constructor looks up the four child views once,
 * and updateHourlyWeather either hides the whole module or fills the time, temperature, icon and
 * precipitation from the hour's own formatters.
 */
package com.weather.alps.front;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.WxIcons;

/**
 * The summary of one hour's conditions above a tab's graph: time, temperature, icon and
 * precipitation.
 */
public final class ConditionsSummaryModuleViewHolder {
    private final View view;
    private final TextView time;
    private final TextView temperature;
    private final ImageView icon;
    private final TextView precipitation;

    ConditionsSummaryModuleViewHolder(final View view) {
        this.view = view;
        // Each lookup throws a NullPointerException right away when the layout lacks that id,
        // rather than failing later during an update.
        time = Preconditions.checkNotNull(view.findViewById(R.id.conditions_summary_time));
        temperature = Preconditions.checkNotNull(view.findViewById(R.id.conditions_summary_temperature));
        icon = Preconditions.checkNotNull(view.findViewById(R.id.conditions_summary_icon));
        precipitation = Preconditions.checkNotNull(view.findViewById(R.id.conditions_summary_precipitation));
    }

    /**
     * Shows that hour, or hides the module when there is none.
     */
    public void updateHourlyWeather(@Nullable final HourlyWeather hourlyWeather) {
        if (hourlyWeather == null) {
            // INVISIBLE rather than GONE keeps the module's space, so the surrounding layout does
            // not shift when there is no hour.
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        time.setText(hourlyWeather.getFormattedHour());
        temperature.setText(hourlyWeather.getTemperature().formatShort());
        // A missing sky code falls back to 44, which WxIcons maps to its "not available" icon.
        icon.setImageResource(WxIcons.getDrawableId(hourlyWeather.getSky() != null ? hourlyWeather.getSky() : 44));
        precipitation.setText(hourlyWeather.getPrecipitation().format());
    }
}
