package com.weather.alps.front.hourly;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.weather.alps.R;
import com.weather.alps.facade.HourlyWeather;
import com.weather.dal2.locations.SavedLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of the Hourly tab's list: one card per hour. The first row carries the column titles,
 * and the first row of each day its date.
 */
final class HourlyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Object> cards = Collections.emptyList();

    /**
     * @param location the place of the hours (each hour carries the place's time offset)
     */
    void setData(final List<HourlyWeather> hours, final SavedLocation location) {
        cards = new ArrayList<>(hours);
        notifyDataSetChanged();
    }

    /**
     * @return the hour of the first card at or after position; null when there is none
     */
    @Nullable
    HourlyWeather getNextHourlyWeather(final int position) {
        for (int i = Math.max(0, position); i < cards.size(); i++) {
            if (cards.get(i) instanceof HourlyWeather) {
                return (HourlyWeather) cards.get(i);
            }
        }
        return null;
    }

    List<Object> getCards() {
        return Collections.unmodifiableList(cards);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new HourlyForecastViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hourly_forecast_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final HourlyForecastViewHolder hourHolder = (HourlyForecastViewHolder) holder;
        final HourlyWeather hour = (HourlyWeather) cards.get(position);
        hourHolder.setShowColumns(position == 0);
        hourHolder.setShowDate(position == 0 || hour.isFirstHourOfDay());
        hourHolder.updateContents(hour, hour.isDaytime() ? R.color.hourly_row_day : R.color.hourly_row_night);
    }
}
