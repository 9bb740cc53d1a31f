package com.weather.alps.front;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.squareup.otto.Subscribe;
import com.weather.alps.facade.WeatherDataManager;
import com.weather.alps.feed.FrontPageTab;
import com.weather.alps.locations.CurrentLocationChange;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.smartratings.SmartRatingsStatus;
import com.weather.alps.tooltip.CountingTooltipTracker;
import com.weather.alps.tooltip.StandardCountingTooltipStoreFactory;
import com.weather.alps.tooltip.TooltipConfig;
import com.weather.dal2.DataAccessLayer;
import com.weather.dal2.locations.SavedLocation;
import com.weather.dal2.turbo.sun.TurboSunSets;
import com.weather.dal2.weatherconnections.NetworkStatus;
import com.weather.dal2.weatherconnections.WeatherDataError;
import com.weather.util.TwcPreconditions;
import com.weather.util.app.AbstractTwcApplication;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;
import com.weather.util.prefs.TwcPrefs;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The front page's logic. While the view is started it follows the bus: the current location's
 * weather data (its time, and the old-data snackbar when the data has expired), failed refreshes
 * and changes of the current location. Bus events may come on any thread; the view is always
 * called through the executor (the main thread).
 */
public final class FrontPagePresenter implements FrontPageContract.Presenter {

    private static final String TAG = "FrontPagePresenter";
    /** How long the spinner stays after new data came, so it is seen to finish. */
    static final int REFRESH_DONE_DELAY_MS = 500;
    /** How long after the first launch the app is first asked to be rated. */
    static final long RATINGS_FIRST_ASK_AFTER_MS = TimeUnit.DAYS.toMillis(3);

    private final FrontPageContract.View view;
    private final LocationManager locationManager;
    private final WeatherDataManager weatherDataManager;
    private final Executor executor;
    private final Map<FrontPageTooltip, CountingTooltipTracker> trackers = new EnumMap<>(FrontPageTooltip.class);

    public FrontPagePresenter(final FrontPageContract.View view, final LocationManager locationManager,
                              final WeatherDataManager weatherDataManager, final Executor executor) {
        this.view = view;
        this.locationManager = locationManager;
        this.weatherDataManager = weatherDataManager;
        this.executor = executor;
    }

    @Override
    public CountingTooltipTracker getTooltipTracker(final FrontPageTooltip tooltip) {
        CountingTooltipTracker tracker = trackers.get(tooltip);
        if (tracker == null) {
            tracker = new CountingTooltipTracker(tooltip, SystemClock::uptimeMillis,
                    new StandardCountingTooltipStoreFactory().create(tooltip.getName()));
            trackers.put(tooltip, tracker);
        }
        return tracker;
    }

    @Override
    public void forceRefreshWeatherData(final NetworkStatus networkStatus) {
        TwcPreconditions.checkOnMainThread();
        if (locationManager.hasLocation()) {
            view.showRefresh();
            weatherDataManager.doForcedRefresh(networkStatus);
        } else {
            view.hideRefresh(0);
        }
    }

    @Override
    public void refreshWeatherData(final NetworkStatus networkStatus) {
        TwcPreconditions.checkOnMainThread();
        if (locationManager.hasLocation()) {
            weatherDataManager.doRefresh(networkStatus);
        }
    }

    @Override
    public void viewIsStarting() {
        TwcPreconditions.checkOnMainThread();
        DataAccessLayer.BUS.register(this);
        final SavedLocation location = locationManager.getCurrentLocation();
        if (location != null) {
            showLocation(location);
        }
    }

    @Override
    public void viewIsStopping() {
        TwcPreconditions.checkOnMainThread();
        DataAccessLayer.BUS.unregister(this);
    }

    @Override
    public void checkLocationStatus() {
        TwcPreconditions.checkOnMainThread();
        if (!locationManager.hasLocation()) {
            view.navigateToNoLocationView();
        }
    }

    /**
     * The Today tab shows the tab tips, one at a time: the Hourly tab's until it has been seen its
     * number of times, then the Daily tab's. Other tabs hide them.
     */
    @Override
    public void onTabSelected(final FrontPageTab tab, final TabNavMethod tabNavMethod) {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onTabSelected: tab=%s, tabNavMethod=%s", tab, tabNavMethod);
        if (tab != FrontPageTab.TODAY) {
            view.hideHourlyTabTooltip();
            view.hideDailyTabTooltip();
        } else if (new TooltipConfig().isEnabled()) {
            if (!getTooltipTracker(FrontPageTooltip.TODAY_TAB_HOURLY).isCompleted()) {
                view.showHourlyTabTooltip();
            } else if (!getTooltipTracker(FrontPageTooltip.TODAY_TAB_DAILY).isCompleted()) {
                view.showDailyTabTooltip();
            }
        }
    }

    /**
     * Asks to rate the app a few days after the first launch, and once more in a later version when
     * the user asked to be asked later.
     */
    @Override
    public void showSmartRatingsDialog() {
        TwcPreconditions.checkOnMainThread();
        final SmartRatingsStatus status = SmartRatingsStatus.getStored();
        final String appVersion = getAppVersion();
        final long firstLaunch = TwcPrefs.getInstance().getLong(TwcPrefs.Keys.FIRST_LAUNCH_TIME, Long.MAX_VALUE);
        final boolean ask = status == SmartRatingsStatus.NOT_ASKED && System.currentTimeMillis() - firstLaunch >= RATINGS_FIRST_ASK_AFTER_MS
                || status == SmartRatingsStatus.ASK_LATER && !appVersion.equals(SmartRatingsStatus.getStoredVersion());
        if (ask) {
            view.showSmartRatingsDialog(status, appVersion);
        }
    }

    private static String getAppVersion() {
        final Context context = AbstractTwcApplication.getAppContext();
        try {
            final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public void setCurrentLocation(final SavedLocation location, final boolean isFollowMe, final NetworkStatus networkStatus,
                                   final boolean isNewRegion) {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "setCurrentLocation: location=%s, isFollowMe=%s, isNewRegion=%s", location, isFollowMe, isNewRegion);
        view.hideOldDataSnackbar();
        view.showRefresh();
        if (isFollowMe) {
            locationManager.setFollowMeAsCurrent("FrontPagePresenter.setCurrentLocation");
        } else {
            locationManager.setCurrentLocation(location, "FrontPagePresenter.setCurrentLocation");
        }
    }

    private void showLocation(final SavedLocation location) {
        view.setLocationName(location.getActiveAndFollowMeName());
        view.toggleFollowMeIndicator(locationManager.isFollowMeAsCurrent());
    }

    @Subscribe
    public void onCurrentLocationChange(final CurrentLocationChange change) {
        executor.execute(() -> showLocation(change.getLocation()));
    }

    /**
     * Data for the current location: the spinner stops, the time of the data is shown, and so is
     * the old-data snackbar while the data has expired.
     */
    @Subscribe
    public void onWeatherData(final TurboSunSets data) {
        final SavedLocation location = locationManager.getCurrentLocation();
        if (location == null || !data.hasDataFor(location)) {
            return;
        }
        final Long creationTime = data.getCreationTime();
        final boolean expired = data.isExpired();
        executor.execute(() -> {
            view.hideRefresh(REFRESH_DONE_DELAY_MS);
            if (creationTime != null) {
                view.showLastUpdatedTime(creationTime, System.currentTimeMillis());
            }
            if (expired) {
                view.showOldDataSnackbar();
            } else {
                view.hideOldDataSnackbar();
            }
        });
    }

    /**
     * The current location's data could not be got: the spinner stops, and when the user asked for
     * the refresh and older data was shown instead, the view says so.
     */
    @Subscribe
    public void onWeatherDataError(final WeatherDataError error) {
        if (error.getLocation() == null || !error.getLocation().equals(locationManager.getCurrentLocation())) {
            return;
        }
        executor.execute(() -> {
            view.hideRefresh(0);
            if (error.wasManualRefresh() && error.wasStaleDataPosted()) {
                view.showStaleDataMessage();
            }
        });
    }
}
