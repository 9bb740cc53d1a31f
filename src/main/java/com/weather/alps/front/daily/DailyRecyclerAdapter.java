/*
 * Turns a list of DailyWeather into list rows, one row per day in list order. setData copies the
 * given days and redraws every row; until the first call the list is empty and shows nothing. Each
 * row's holder looks up its six views once when it is created, and onBindViewHolder fills them
 * from the day at that position.
 */
package com.weather.alps.front.daily;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.WxIcons;
import com.weather.dal2.turbo.sun.ObservationSunRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of the Daily tab's list: one per day, with its title, day and night icons, high and
 * low, and chance of precipitation.
 */
final class DailyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so getItemCount is 0 before the first setData.
     */
    private List<DailyWeather> days = Collections.emptyList();

    void setData(final List<DailyWeather> days) {
        // Copied, so a later change to the caller's list, such as the sublist view DailyFragment
        // passes, does not change the rows.
        this.days = new ArrayList<>(days);
        // Redraws all rows, since the whole list is replaced at once.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new DailyForecastViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_forecast_item, parent, false));
    }

    /**
     * The cast holds because onCreateViewHolder makes a DailyForecastViewHolder whatever the view
     * type.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((DailyForecastViewHolder) holder).updateContents(days.get(position));
    }

    static final class DailyForecastViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView dayIcon;
        private final ImageView nightIcon;
        private final TextView high;
        private final TextView low;
        private final TextView precipitation;

        DailyForecastViewHolder(final View itemView) {
            super(itemView);
            // checkNotNull fails as soon as the row layout lacks one of these ids, rather than at
            // the first bind.
            title = Preconditions.checkNotNull(itemView.findViewById(R.id.daily_title));
            dayIcon = Preconditions.checkNotNull(itemView.findViewById(R.id.daily_day_icon));
            nightIcon = Preconditions.checkNotNull(itemView.findViewById(R.id.daily_night_icon));
            high = Preconditions.checkNotNull(itemView.findViewById(R.id.daily_high));
            low = Preconditions.checkNotNull(itemView.findViewById(R.id.daily_low));
            precipitation = Preconditions.checkNotNull(itemView.findViewById(R.id.daily_precipitation));
        }

        /**
         * Once the data has dropped the day part (late in the day), the day is titled by its night.
         */
        void updateContents(final DailyWeather day) {
            title.setText(day.isValidMorning() ? day.getDayTitle() : day.getNightTitle());
            setIcon(dayIcon, day.getDayIcon());
            setIcon(nightIcon, day.getNightIcon());
            high.setText(day.getHiTemp().formatShort());
            low.setText(day.getLoTemp().formatShort());
            precipitation.setText(day.getPrecipitation().format());
        }

        private static void setIcon(final ImageView view, @Nullable final Integer sky) {
            // A missing sky code falls back to the unknown-weather code, so WxIcons always gets a
            // code to map to a drawable.
            view.setImageResource(WxIcons.getDrawableId(sky == null ? ObservationSunRecord.UNKNOWN_WEATHER_ICON_CODE : sky));
        }
    }
}
