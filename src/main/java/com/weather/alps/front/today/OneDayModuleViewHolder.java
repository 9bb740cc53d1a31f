package com.weather.alps.front.today;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.facade.WxIcons;
import com.weather.dal2.turbo.sun.ObservationSunRecord;

/**
 * Today's forecast: the part of the day still to come (the night once the day part is gone) with
 * its name, icon and phrase, the high and low, and the chance of precipitation.
 */
final class OneDayModuleViewHolder extends RecyclerView.ViewHolder {
    private final TextView title;
    private final ImageView icon;
    private final TextView phrase;
    private final TextView temperatures;
    private final TextView precipitation;

    OneDayModuleViewHolder(final View itemView) {
        super(itemView);
        title = Preconditions.checkNotNull(itemView.findViewById(R.id.one_day_title));
        icon = Preconditions.checkNotNull(itemView.findViewById(R.id.one_day_icon));
        phrase = Preconditions.checkNotNull(itemView.findViewById(R.id.one_day_phrase));
        temperatures = Preconditions.checkNotNull(itemView.findViewById(R.id.one_day_temperatures));
        precipitation = Preconditions.checkNotNull(itemView.findViewById(R.id.one_day_precipitation));
    }

    /**
     * @param dailyWeatherFacade a forecast with at least today in it
     */
    void updateContents(final DailyWeatherFacade dailyWeatherFacade) {
        final DailyWeather today = dailyWeatherFacade.dailyWeatherList.get(0);
        final Integer sky = today.getIcon();
        title.setText(today.isValidMorning() ? today.getDayTitle() : today.getNightTitle());
        icon.setImageResource(WxIcons.getDrawableId(sky == null ? ObservationSunRecord.UNKNOWN_WEATHER_ICON_CODE : sky));
        phrase.setText(today.getHeadline());
        temperatures.setText(itemView.getContext().getString(R.string.one_day_temperatures,
                today.getHiTemp().formatShort(), today.getLoTemp().formatShort()));
        precipitation.setText(today.getPrecipitation().format());
    }
}
