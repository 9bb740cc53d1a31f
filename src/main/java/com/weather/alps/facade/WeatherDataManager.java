package com.weather.alps.facade;

import android.content.Context;
import android.support.annotation.Nullable;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.weather.alps.locations.CurrentLocationChange;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.map.MapFetcher;
import com.weather.alps.notifications.OngoingTempNotificationJobIntentService;
import com.weather.alps.widget.WeatherWidgetUtils;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.DailyForecastSunRecord;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.WeatherRequestManager;
import com.weather.util.DataUnits;
import com.weather.util.UnitType;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's weather data: refreshes the saved locations through the data layer, turns the data it
 * posts on the bus into facades, keeps them (in memory and in the {@link WeatherDataStore}) and
 * serves them. Each location's new facades are posted on the bus: its
 * {@link CurrentWeatherFacade}, {@link HourlyWeatherFacade}, {@link DailyWeatherFacade} and
 * {@link PlusThreeFacade}, and the widgets showing the location are redrawn. Data arriving in
 * other units than the current ones is dropped; a change of units (a {@link UnitType} posted on
 * the bus) refetches.
 */
public final class WeatherDataManager {

    private static final String TAG = "WeatherDataManager";

    private final Context context;
    private final LocationManager locationManager;
    private final WeatherDataStore store;
    private final Bus bus;
    private final WeatherRequestManager requestManager;
    /** The data of each location, by its point. */
    private final Map<String, PlusThreeFacade> data = new HashMap<>();
    /** The locations asked for, by their point, to give the data (which names only a point) its location. */
    private final Map<String, SavedLocation> requested = new HashMap<>();

    /**
     * @param mapFetcher the static map client, which the map module uses on its own; nothing here
     *                   needs it
     */
    public WeatherDataManager(final Context context, final LocationManager locationManager, final WeatherDataStore store,
                              final Bus bus, final WeatherRequestManager requestManager, final MapFetcher mapFetcher) {
        this.context = context;
        this.locationManager = locationManager;
        this.store = store;
        this.bus = bus;
        this.requestManager = requestManager;
    }

    /**
     * Starts listening to the bus for weather data, location and unit changes.
     */
    public void register() {
        bus.register(this);
    }

    /**
     * Refreshes the current location and the saved ones (follow-me and favourites), from the cache
     * where it is fresh enough.
     */
    public void doRefresh(final NetworkStatus networkStatus) {
        refresh(getRefreshLocations(), networkStatus, false);
    }

    /**
     * Fetches the current location's data anew from the network: a refresh the user asked for.
     */
    public void doForcedRefresh(final NetworkStatus networkStatus) {
        final SavedLocation current = locationManager.getCurrentLocation();
        if (current != null) {
            refresh(Collections.singletonList(current), networkStatus, true);
        }
    }

    /**
     * The periodic refresh in the background: the same locations as {@link #doRefresh}.
     */
    public void doBackgroundRefresh(final NetworkStatus networkStatus) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_WXD, "doBackgroundRefresh: networkStatus=%s", networkStatus);
        refresh(getRefreshLocations(), networkStatus, false);
    }

    /**
     * Fetches anew the data of the saved locations that widgets show.
     */
    public void doForcedWidgetRefresh(final NetworkStatus networkStatus) {
        final List<SavedLocation> widgetLocations = new ArrayList<>();
        for (final SavedLocation location : locationManager.getFollowMeAndFixedLocations()) {
            if (!location.getWidgetIds().isEmpty()) {
                widgetLocations.add(location);
            }
        }
        refresh(widgetLocations, networkStatus, true);
    }

    private Set<SavedLocation> getRefreshLocations() {
        final Set<SavedLocation> locations = new LinkedHashSet<>();
        final SavedLocation current = locationManager.getCurrentLocation();
        if (current != null) {
            locations.add(current);
        }
        locations.addAll(locationManager.getFollowMeAndFixedLocations());
        return locations;
    }

    private void refresh(final Iterable<SavedLocation> locations, final NetworkStatus networkStatus, final boolean forced) {
        synchronized (requested) {
            for (final SavedLocation location : locations) {
                requested.put(location.getLatLong(), location);
            }
        }
        requestManager.refreshWxData(locations, networkStatus, forced);
    }

    /**
     * Posts the ongoing temperature notification anew (or removes it), from the last data of the
     * location that has it.
     */
    public void postOnGoingTempNotifications() {
        OngoingTempNotificationJobIntentService.enqueueWork(context);
    }

    /**
     * The user switched units: the data is fetched again in the new ones.
     */
    @Subscribe
    public void onUnitTypeChange(final UnitType unitType) {
        LogUtils.d(TAG, LoggingMetaTags.TWC_WXD, "onUnitTypeChange: %s", unitType);
        refresh(getRefreshLocations(), new NetworkStatus(context), false);
    }

    /**
     * A new current location gets its data.
     */
    @Subscribe
    public void onCurrentLocationChange(final CurrentLocationChange change) {
        final List<SavedLocation> locations = new ArrayList<>();
        locations.add(change.getLocation());
        refresh(locations, new NetworkStatus(context), false);
    }

    @Subscribe
    public void onWeatherData(final TurboSunSets turboSunSets) {
        final SavedLocation location;
        synchronized (requested) {
            location = requested.get(turboSunSets.latLong);
        }
        if (location == null || turboSunSets.getUnitType() != DataUnits.getCurrentUnitType()) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_WXD, "onWeatherData: dropped data for %s in %s", turboSunSets.latLong, turboSunSets.getUnitType());
            return;
        }
        final PlusThreeFacade facades = createFacades(location, turboSunSets);
        synchronized (data) {
            data.put(location.getLatLong(), facades);
        }
        store.save(location, facades);
        LogUtils.d(TAG, LoggingMetaTags.TWC_WXD, "onWeatherData: %s", facades);
        bus.post(facades.getCurrentData());
        if (facades.getHourlyData() != null) {
            bus.post(facades.getHourlyData());
        }
        if (facades.getDailyData() != null) {
            bus.post(facades.getDailyData());
        }
        bus.post(facades);
        WeatherWidgetUtils.refreshWidgetsForLocations(context, location);
    }

    private static PlusThreeFacade createFacades(final SavedLocation location, final TurboSunSets turboSunSets) {
        final DailyForecastSunRecord dailyRecord = turboSunSets.getDailyForecastSunRecord();
        final DailyWeatherFacade daily = dailyRecord == null ? null : new DailyWeatherFacade(location, turboSunSets);
        final List<Long> sunrises = new ArrayList<>();
        final List<Long> sunsets = new ArrayList<>();
        if (daily != null) {
            for (final DailyWeather day : daily.dailyWeatherList) {
                sunrises.add(day.getSunriseMs());
                sunsets.add(day.getSunsetMs());
            }
        }
        final HourlyWeatherFacade hourly = turboSunSets.getHourlyForecastSunRecord() == null ? null
                : new HourlyWeatherFacade(location, turboSunSets, sunrises, sunsets);
        final DailyWeather today = daily == null || daily.dailyWeatherList.isEmpty() ? null : daily.dailyWeatherList.get(0);
        return new PlusThreeFacade(new CurrentWeatherFacade(location, turboSunSets, today), daily, hourly);
    }

    /**
     * @return the location's last data, from memory or else from the store; null when there is none
     */
    @Nullable
    private PlusThreeFacade getData(@Nullable final SavedLocation location) {
        if (location == null) {
            return null;
        }
        synchronized (data) {
            PlusThreeFacade facades = data.get(location.getLatLong());
            if (facades == null) {
                facades = store.load(location);
                if (facades != null) {
                    data.put(location.getLatLong(), facades);
                }
            }
            return facades;
        }
    }

    /**
     * @return the location's current conditions; an empty facade when there is no data (or no location)
     */
    public CurrentWeatherFacade getCurrentWeatherFacade(@Nullable final SavedLocation location) {
        final PlusThreeFacade facades = getData(location);
        return facades == null ? new CurrentWeatherFacade(location) : facades.getCurrentData();
    }

    /**
     * @return the location's hourly forecast, or null when there is none
     */
    @Nullable
    public HourlyWeatherFacade getHourlyWeatherFacade(@Nullable final SavedLocation location) {
        final PlusThreeFacade facades = getData(location);
        return facades == null ? null : facades.getHourlyData();
    }

    /**
     * @return the location's daily forecast, or null when there is none
     */
    @Nullable
    public DailyWeatherFacade getDailyWeatherFacade(@Nullable final SavedLocation location) {
        final PlusThreeFacade facades = getData(location);
        return facades == null ? null : facades.getDailyData();
    }

    /**
     * A new follower of the daily forecast (a tab made after the data came) gets the current
     * location's at once; none when there is no data. The same for the hourly and the whole data.
     */
    @Produce
    @Nullable
    public DailyWeatherFacade produceDailyWeatherFacade() {
        return getDailyWeatherFacade(locationManager.getCurrentLocation());
    }

    @Produce
    @Nullable
    public HourlyWeatherFacade produceHourlyWeatherFacade() {
        return getHourlyWeatherFacade(locationManager.getCurrentLocation());
    }

    @Produce
    @Nullable
    public PlusThreeFacade producePlusThreeFacade() {
        return getData(locationManager.getCurrentLocation());
    }

    /**
     * @return the location's current, daily and hourly data together, or null when there is none
     */
    @Nullable
    public PlusThreeFacade getPlusThreeFacade(@Nullable final SavedLocation location) {
        return getData(location);
    }
}
