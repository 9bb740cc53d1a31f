/*
 * Derives weather display data for a location item from the CurrentWeatherFacade that
 * WeatherDataManager returns for its SavedLocation. The sky code picks both a gradient, which is
 * sampled for one color, and an icon drawable. The facade also supplies the current temperature.
 * The listener is called synchronously on the caller's thread before fetchIconData returns.
 */
package com.weather.alps.search.providers.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.weather.alps.facade.CurrentWeatherFacade;
import com.weather.alps.facade.Temperature;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.facade.WxIcons;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.search.model.LocationSearchItem;
import com.weather.alps.search.providers.WeatherInfoProvider;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.UnitType;

public final class LocationWeatherInfoProvider implements WeatherInfoProvider<LocationSearchItem> {

    private final Context context;
    private final WeatherDataManager weatherDataManager;

    public LocationWeatherInfoProvider(Context context,
                                  WeatherDataManager weatherDataManager) {
        this.context = context;
        this.weatherDataManager = weatherDataManager;
    }

    @Override
    public void fetchIconData(LocationSearchItem item, OnWeatherIconDataLoadedListener onWeatherIconDataLoadedListener) {
        // A null item returns without calling the listener, so the caller gets no color or icon
        // for it.
        if (item == null) {
            return;
        }

        SavedLocation savedLocation = item.getLocation();

        CurrentWeatherFacade currentWeatherFacade = weatherDataManager.getCurrentWeatherFacade(savedLocation);
        // Samples the gradient at band position 0.5 to get one color int for the item.
        int color = GradientUtils.getWeatherGradient(context.getResources(), currentWeatherFacade.getSkyCode(),
                currentWeatherFacade.isDay()).sampleColorAtBand(0.5f);
        int idRes = WxIcons.getDrawableId(currentWeatherFacade.getSkyCode());
        Drawable weatherIcon = ContextCompat.getDrawable(context, idRes);

        onWeatherIconDataLoadedListener.onWeatherIconDataLoaded(color, weatherIcon);
    }

    @Override
    public Drawable getDefaultIcon() {
        // Resolves the drawable for the fixed sky code 44 through the same WxIcons mapping that
        // fetchIconData uses.
        int idRes = WxIcons.getDrawableId(44);
        return ContextCompat.getDrawable(context, idRes);
    }

    @Override
    public Temperature getCurrentTemperature(LocationSearchItem searchItem) {
        if (searchItem == null) {
            // A null item yields a metric Temperature holding a null value, so callers get an
            // object rather than null in this case.
            return new Temperature(null, UnitType.METRIC);
        }

        CurrentWeatherFacade currentWeatherFacade = weatherDataManager.getCurrentWeatherFacade(searchItem.getLocation());

        return currentWeatherFacade.getCurrentTemp();
    }
    @Override
    public String getLocalIanaTimezone(LocationSearchItem searchItem) {
        return searchItem.getLocation().getIanaTimezone();
    }

}
