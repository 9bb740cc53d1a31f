package com.weather.alps.front.today;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.weather.alps.R;
import com.weather.alps.analytics.LocalyticsBaseEvent;
import com.weather.alps.config.AppConfig;
import com.weather.alps.facade.PlusThreeFacade;
import com.weather.alps.front.FrontPageFragment;
import com.weather.alps.locations.CurrentLocationChange;
import com.weather.alps.locations.LocationManager;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * The front page's Today tab: the current location's conditions and forecast, in the modules of
 * {@link TodayModuleAdapter}. While started it follows the weather data the bus brings (on the
 * main thread) and shows that of the current location; until there are current conditions of the
 * current location it shows its no-data view.
 */
public final class TodayFragment extends FrontPageFragment<LocalyticsBaseEvent> {

    private TodayModuleAdapter adapter;

    public static TodayFragment createInstance() {
        return new TodayFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The adapter outlives the view, so a view made again shows the data already there.
        if (adapter == null) {
            adapter = new TodayModuleAdapter(AppConfig.isTodayCtaEnabled());
        }
        listView.setAdapter(adapter);
        toggleDataDisplay(adapter.hasData());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        DataAccessLayer.BUS.register(this);
    }

    @Override
    public void onStop() {
        DataAccessLayer.BUS.unregister(this);
        super.onStop();
    }

    /**
     * New data of a location; only the current location's is shown.
     */
    @Subscribe
    public void onWeatherData(final PlusThreeFacade data) {
        final SavedLocation location = data.getCurrentData().getSavedLocation();
        if (location == null || !location.equals(LocationManager.getInstance().getCurrentLocation())) {
            return;
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onWeatherData: %s", data);
        adapter.setData(data);
        toggleDataDisplay(adapter.hasData());
    }

    /**
     * A new current location: the last one's data goes until the new one's comes.
     */
    @Subscribe
    public void onCurrentLocationChange(final CurrentLocationChange change) {
        adapter.setData(null);
        toggleDataDisplay(false);
    }

    @Nullable
    @Override
    protected LocalyticsBaseEvent getEvent() {
        return null;
    }

    @Override
    protected int getFragmentId() {
        return R.layout.fragment_today;
    }
}
