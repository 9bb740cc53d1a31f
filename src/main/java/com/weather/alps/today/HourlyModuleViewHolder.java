/*
 * Binds an hourly forecast list to a reusable row adapter inside one RecyclerView item and
 * switches between the list container and a "no data" view. A null facade sends updateContents to
 * setNoHourlyWeather, which hides the list, disables the item and empties the adapter. Non-null
 * data shows the list again, re-enables the item, trims the filtered hours to the requested count
 * and redraws the rows.
 */
package com.weather.alps.today;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.hourly.HourlyRowAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Show the weather for the current location for the next few hours.
 */
final class HourlyModuleViewHolder extends RecyclerView.ViewHolder {

    /**
     * Created once per holder; each update replaces its list instead of building a new adapter.
     */
    private final HourlyRowAdapter hourlyRowAdapter;
    private final LinearLayout contentView;
    private final View invalidDataView;
    private final ListView hourlyRowList;

    HourlyModuleViewHolder(View hourlyModuleView) {
        super(hourlyModuleView);
        // checkNotNull makes construction fail at once with NullPointerException if the inflated
        // layout lacks this id.
        contentView = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_row_list_container));
        hourlyRowList = Preconditions.checkNotNull(itemView.findViewById(R.id.hourly_row_list));
        hourlyRowAdapter = new HourlyRowAdapter(itemView.getContext(), R.layout.hourly_row_today_screen, false);
        hourlyRowList.setAdapter(hourlyRowAdapter);
        // The message text is set once here because this view only ever shows the no-forecast
        // message.
        invalidDataView = itemView.findViewById(R.id.todayScreenInvalidData);
        ((TextView) itemView.findViewById(R.id.invalidDataText)).setText(R.string.no_hourly_forecast);
    }

    /**
     * Set the hourly weather data.
     * @param currentData hourly data for the current location
     * @param hoursToShow how many hourly forecasts to display
     */
    public void updateContents(HourlyWeatherFacade currentData, int hoursToShow) {
        if (currentData == null) {
            setNoHourlyWeather();
        } else {
            contentView.setVisibility(View.VISIBLE);
            invalidDataView.setVisibility(View.GONE);
            // Undoes the disabling done by setNoHourlyWeather.
            itemView.setEnabled(true);
            List<HourlyWeather> listToAdd = currentData.getFilteredHourlyList();
            // Keeps the first hoursToShow entries: 24 filtered hours with hoursToShow 6 gives
            // entries 0 to 5, while a list of 4 stays at 4.
            if (listToAdd.size() > hoursToShow) {
                listToAdd = listToAdd.subList(0, hoursToShow);
            }
            hourlyRowAdapter.setHourlyWeatherList(listToAdd);
            // Forces the visible rows to redraw from the new list.
            hourlyRowList.invalidateViews();
        }
    }

    /**
     * Indicate that no hourly data is available.
     */
    public void setNoHourlyWeather() {
        contentView.setVisibility(View.GONE);
        invalidDataView.setVisibility(View.VISIBLE);
        itemView.setEnabled(false);
        // Emptying the adapter keeps rows from an earlier location from lingering behind the
        // hidden container.
        hourlyRowAdapter.setHourlyWeatherList(new ArrayList<>());
    }

    @Override
    public String toString() {
        return super.toString() + " : HourlyModuleViewHolder{" +
                "hourlyRowAdapter=" + hourlyRowAdapter +
                ", contentView=" + contentView +
                ", invalidDataView=" + invalidDataView +
                ", hourlyRowList=" + hourlyRowList +
                '}';
    }

}
