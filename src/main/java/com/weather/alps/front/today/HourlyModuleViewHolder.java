/*
 * Shows up to a given number of hourly forecast rows in a ListView inside a RecyclerView item, or
 * a "no data" panel when there is no facade. updateContents and setNoHourlyWeather switch the two
 * panels in opposite directions and both replace the adapter's list. That lets the one adapter
 * created in the constructor serve every rebind.
 */
package com.weather.alps.front.today;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.front.hourly.HourlyRowAdapter;

import java.util.ArrayList;
import java.util.List;

final class HourlyModuleViewHolder extends RecyclerView.ViewHolder {
    private final HourlyRowAdapter hourlyRowAdapter;
    private final LinearLayout contentView;
    private final View invalidDataView;
    private final ListView hourlyRowList;

    HourlyModuleViewHolder(final View itemView) {
        super(itemView);

        // The content canvas and the list must exist in the layout and fail fast otherwise. The
        // no-data views are looked up without that check.
        this.contentView = Preconditions.checkNotNull((LinearLayout) itemView.findViewById(R.id.hourly_weather_canvas));
        this.hourlyRowList = Preconditions.checkNotNull((ListView)itemView.findViewById(R.id.hourly_conditions_list));
        this.hourlyRowAdapter = new HourlyRowAdapter(itemView.getContext(), R.layout.hourly_row, false);
        hourlyRowList.setAdapter(hourlyRowAdapter);
        invalidDataView = itemView.findViewById(R.id.no_user_location_canvas);
        // The no-data text is set once here; neither update path changes it afterwards.
        TextView noDataText = (TextView) itemView.findViewById(R.id.no_user_location_text);
        noDataText.setText(R.string.hourly_no_data);
    }

    public void updateContents(final HourlyWeatherFacade hourlyWeatherFacade, int maxHoursToShow) {
        if(null == hourlyWeatherFacade) {
            setNoHourlyWeather();
            return;
        }

        contentView.setVisibility(View.VISIBLE);
        invalidDataView.setVisibility(View.GONE);
        itemView.setEnabled(true);

        // Example: with 48 filtered hours and maxHoursToShow 12, the adapter gets a view of
        // entries 0 to 11. With 8 hours it gets the whole list unchanged.
        List<HourlyWeather> hours = hourlyWeatherFacade.getFilteredHourlyList();

        // limit the list to at most maxHoursToShow entries
        List<HourlyWeather> subList = hours.size() > maxHoursToShow ? hours.subList(0, maxHoursToShow) : hours;

        // replace all of the rows
        hourlyRowAdapter.setHourlyWeatherList(subList);
        // Forces the visible rows to rebind from the list that was just set.
        hourlyRowList.invalidateViews();
    }

    public void setNoHourlyWeather() {
        contentView.setVisibility(View.GONE);
        invalidDataView.setVisibility(View.VISIBLE);
        // Disabling the item here and enabling it again in updateContents keeps its enabled state
        // tied to which panel is showing.
        itemView.setEnabled(false);
        // An empty list, not null, leaves the adapter with zero rows.
        hourlyRowAdapter.setHourlyWeatherList(new ArrayList<>());
    }

    @Override
    public String toString() {
        return super.toString() +
                " : HourlyModuleViewHolder{" +
            "hourlyRowAdapter=" + hourlyRowAdapter +
            ", contentView=" + contentView +
            ", invalidDataView=" + invalidDataView +
            ", hourlyRowList=" + hourlyRowList +
            '}';
    }
}
