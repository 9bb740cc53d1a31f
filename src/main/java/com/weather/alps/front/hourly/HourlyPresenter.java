package com.weather.alps.front.hourly;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.locations.CurrentLocationChange;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.tooltip.CountingTooltipTracker;
import com.weather.alps.tooltip.StandardCountingTooltipStoreFactory;
import com.weather.alps.tooltip.TooltipConfig;
import com.weather.dal2.locations.SavedLocation;
import com.weather.util.TwcPreconditions;
import com.weather.util.android.IntentProvider;
import com.weather.util.android.bundle.ReadonlyBundle;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.concurrent.Executor;

/**
 * The Hourly tab's logic. While the tab is resumed it follows the bus for the current location's
 * hourly forecast, which the weather data manager posts on each refresh. Bus events may come on
 * any thread; the view is always called through the executor (the main thread).
 */
public final class HourlyPresenter implements HourlyContract.Presenter {

    private static final String TAG = "HourlyPresenter";

    private final HourlyContract.View view;
    private final LocalyticsHandler localyticsHandler;
    private final Bus bus;
    private final Executor executor;
    private final LocationManager locationManager;

    public HourlyPresenter(final HourlyContract.View view, final LocalyticsHandler localyticsHandler, final Bus bus,
                           final Executor executor, final LocationManager locationManager) {
        this.view = view;
        this.localyticsHandler = localyticsHandler;
        this.bus = bus;
        this.executor = executor;
        this.locationManager = locationManager;
    }

    /**
     * Follows the bus; without a location there will be nothing to show.
     */
    @Override
    public void onResume() {
        TwcPreconditions.checkOnMainThread();
        bus.register(this);
        if (!locationManager.hasLocation()) {
            view.disableHourlyView();
        }
    }

    @Override
    public void onPause() {
        TwcPreconditions.checkOnMainThread();
        bus.unregister(this);
    }

    /**
     * The graph's tip has done its work once the user moves the graph.
     */
    @Override
    public void onGraphScrolled() {
        TwcPreconditions.checkOnMainThread();
        view.hideGraphTooltip();
    }

    /**
     * The sticky header shows the date of the first visible row; the ads after the last hour keep
     * the last hour's date.
     */
    @Override
    public void onScrolled(final int itemCount, final int firstVisiblePosition, final boolean showHeader) {
        TwcPreconditions.checkOnMainThread();
        if (itemCount > 0 && firstVisiblePosition != RecyclerView.NO_POSITION) {
            view.changeHeader(Math.min(firstVisiblePosition, itemCount - 1));
        }
        view.setHeaderVisible(showHeader);
    }

    /**
     * @return a tracker of the tip's views, counted in its store (preferences)
     */
    @Override
    public CountingTooltipTracker getTooltipTracker(final HourlyTooltip tooltip) {
        return new CountingTooltipTracker(tooltip, SystemClock::uptimeMillis, new StandardCountingTooltipStoreFactory().create(tooltip.getName()));
    }

    /**
     * A link that opens the front page at this tab (from a feed or a notification) tags the tab's
     * screen.
     */
    @Override
    public boolean handleNewIntent(final ReadonlyBundle extras, final IntentProvider intentProvider) {
        TwcPreconditions.checkOnMainThread();
        final boolean toThisTab = extras.getInt("com.weather.alps.feed.FrontPageIndex", -1) == FrontPageTab.HOURLY.toValue();
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "handleNewIntent: toThisTab=%s, intent=%s", toThisTab, intentProvider.getIntent());
        if (toThisTab) {
            localyticsHandler.tagScreen(view.getLocalyticsScreen());
        }
        return toThisTab;
    }

    /**
     * The graph's tip shows on selection until it has been seen its number of times.
     */
    @Override
    public void selected() {
        TwcPreconditions.checkOnMainThread();
        if (new TooltipConfig().isEnabled() && !getTooltipTracker(HourlyTooltip.HOURLY_TAB_GRAPH).isCompleted()) {
            view.showGraphTooltip();
        }
    }

    @Override
    public void deSelected() {
        TwcPreconditions.checkOnMainThread();
        view.hideGraphTooltip();
    }

    /**
     * A new current location: the last one's hours go until the new one's come.
     */
    @Subscribe
    public void onCurrentLocationChange(final CurrentLocationChange change) {
        executor.execute(view::disableHourlyView);
    }

    /**
     * The current location's hours are shown; when they have all passed there is nothing to show.
     */
    @Subscribe
    public void onHourlyWeather(final HourlyWeatherFacade facade) {
        final SavedLocation location = locationManager.getCurrentLocation();
        if (location == null || !location.equals(facade.savedLocation)) {
            return;
        }
        executor.execute(() -> {
            if (facade.getFilteredHourlyList().isEmpty()) {
                view.disableHourlyView();
            } else {
                view.updateHourlyWeather(facade);
            }
        });
    }
}
