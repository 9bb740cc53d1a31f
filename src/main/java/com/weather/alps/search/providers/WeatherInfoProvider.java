/*
 * Declares how a search list gets weather display data per item: an icon and color through a
 * callback, a fallback icon, the current temperature and the item's IANA time zone name.
 */
package com.weather.alps.search.providers;

import android.graphics.drawable.Drawable;

import com.weather.alps.facade.Temperature;
import com.weather.alps.search.model.SearchItem;

public interface WeatherInfoProvider<T extends SearchItem> {

    public void fetchIconData(T item, OnWeatherIconDataLoadedListener onWeatherIconDataLoadedListener);

    public Drawable getDefaultIcon();

    public Temperature getCurrentTemperature(T searchItem);

    public String getLocalIanaTimezone(T searchItem);



    public interface OnWeatherIconDataLoadedListener {
        public void onWeatherIconDataLoaded(int color, Drawable weatherIcon);
    }

}
