package com.weather.alps.front.hourly;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weather.alps.R;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.WxIcons;
import com.weather.dal2.turbo.sun.ObservationSunRecord;

import java.util.List;

/**
 * The rows of a short list of hours (the Today tab's hourly module): the time, icon, temperature
 * and chance of precipitation of each hour.
 */
public final class HourlyRowAdapter extends ArrayAdapter<HourlyWeather> {
    @LayoutRes
    private final int rowLayout;
    private final boolean rowsEnabled;

    /**
     * @param rowLayout   the row, holding hourly_time, hourly_icon, text_temp_long and
     *                    hourly_precipitation
     * @param rowsEnabled whether the rows can be selected; false for a list that is only read
     */
    public HourlyRowAdapter(final Context context, @LayoutRes final int rowLayout, final boolean rowsEnabled) {
        super(context, rowLayout);
        this.rowLayout = rowLayout;
        this.rowsEnabled = rowsEnabled;
    }

    /**
     * Replaces the rows with these hours.
     */
    public void setHourlyWeatherList(final List<HourlyWeather> hours) {
        setNotifyOnChange(false);
        clear();
        addAll(hours);
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return rowsEnabled;
    }

    @Override
    public boolean isEnabled(final int position) {
        return rowsEnabled;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        final View row = convertView == null ? LayoutInflater.from(getContext()).inflate(rowLayout, parent, false) : convertView;
        final HourlyWeather hour = getItem(position);
        final Integer sky = hour.getSky();
        ((TextView) row.findViewById(R.id.hourly_time)).setText(hour.getFormattedHour());
        ((ImageView) row.findViewById(R.id.hourly_icon)).setImageResource(WxIcons.getDrawableId(sky == null ? ObservationSunRecord.UNKNOWN_WEATHER_ICON_CODE : sky));
        ((TextView) row.findViewById(R.id.text_temp_long)).setText(hour.getTemperature().formatShort());
        ((TextView) row.findViewById(R.id.hourly_precipitation)).setText(hour.getPrecipitation().format());
        return row;
    }
}
