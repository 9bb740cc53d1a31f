/*
 * Shows the hourly forecast page: a list of hourly cards with ads mixed in, a temperature plot, a
 * date header that hides and shows, and a background gradient that follows the plot. The fragment
 * is the view for a presenter built in onCreateView. The presenter gets lifecycle, scroll,
 * selection and intent events and calls back into updateHourlyWeather, changeHeader,
 * setHeaderVisible and the tooltip methods, which all check they run on the main thread.
 * forecastData, set by updateHourlyWeather, feeds the plot listener and the background code, while
 * the ad placer reads the same rows through the list adapter. The cached background is cleared on
 * each data update and filled again by plot movement or lazily by getWeatherBackground.
 */
package com.weather.alps.front.hourly;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.weather.alps.R;
import com.weather.alps.ads.ManualAdRefresher;
import com.weather.alps.ads.PublisherAdRecyclerViewAdapter;
import com.weather.alps.ads.config.AdUtils;
import com.weather.alps.analytics.LocalyticsDetailedPageEvent;
import com.weather.alps.analytics.LocalyticsEvent;
import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.LocalyticsTags;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.facade.HourlyWeather;
import com.weather.alps.facade.HourlyWeatherFacade;
import com.weather.alps.front.FrontPageContract;
import com.weather.alps.front.FrontPageFragment;
import com.weather.alps.front.GraphTipUtils;
import com.weather.alps.gradient.BackgroundInfo;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.gradient.WeatherBackground;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.plot.SeriesData;
import com.weather.alps.plot.TwcTemperaturePlot;
import com.weather.alps.tooltip.TooltipCallback;
import com.weather.alps.ui.InsettableHolder;
import com.weather.dal2.DataAccessLayer;
import com.weather.util.TwcPreconditions;
import com.weather.util.android.HandlerExecutor;
import com.weather.util.android.IntentProvider;
import com.weather.util.android.bundle.BundleFactory;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.List;
import java.util.Map;

/**
 * Acts as the presenter's view, as the source of the page background, and as the target of manual
 * ad refreshes.
 */
public final class HourlyFragment extends FrontPageFragment<LocalyticsDetailedPageEvent> implements ManualAdRefresher, HourlyContract.View, WeatherBackground {

    // UI
    private TwcTemperaturePlot plot;
    /**
     * Built once by createGraphTooltip and then reused; stays null until a context is available,
     * so show and hide both check for null.
     */
    private Tooltip.TooltipView graphTooltipView;
    private View headerColumnsView;
    private View headerDateView;
    private TextView headerDateText;

    // Adapters
    HourlyRecyclerAdapter adapter;

    // The presenter
    HourlyContract.Presenter presenter;

    // Backing data
    List<HourlyWeather> forecastData;

    // main thread handler
    private Handler handler;

    public HourlyFragment() {
        // no-op
    }

    public static HourlyFragment createInstance() {
        return new HourlyFragment();
    }

    /**
     * Package-private so HourlyAdRule can read it; getAdPositions rejects a null result.
     */
    String getAdSlotName() {
        return ConfigManagerManager.getInstance().getAlpsAdSlotName();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs before the lookups below, which read root and return it as this fragment's view.
        super.onCreateView(inflater, container, savedInstanceState);

        // init main thread handler
        handler = new Handler(Looper.getMainLooper());
        // Wraps the main-thread handler, so work the presenter sends to this executor runs on the
        // main thread, as the view methods' checkOnMainThread calls require.
        HandlerExecutor executor = new HandlerExecutor(handler);

        // get the location manager singleton
        final LocationManager locationManager = LocationManager.getInstance();

        // The presenter only exists from here on, so selected and deSelected check it for null,
        // while the other callbacks assume onCreateView has already run.
        setPresenter(new HourlyPresenter(this, LocalyticsHandler.getInstance(), DataAccessLayer.BUS, executor, locationManager));
        // Setup UI
        this.headerDateText = Preconditions.checkNotNull(root.findViewById(R.id.hourlyDateNameText));
        this.headerColumnsView = Preconditions.checkNotNull(root.findViewById(R.id.conditions_plot_horizontal_scrollable));
        this.headerDateView = Preconditions.checkNotNull(root.findViewById(R.id.hourly_date_row));

        // Looked up by a numeric resource id; setupGraphView rejects a null result.
        View plotView = root.findViewById(2131296544);
        setupGraphView(plotView);

        return root;
    }

    private void setupGraphView(View plotView) {
        Preconditions.checkNotNull(plotView);
        this.plot = new TwcTemperaturePlot();

        // onScroll calls the base listener first so its own handling is kept. frontPageEvent may
        // be null, so the analytics marks are guarded.
        plot.setInteractionListener(new PlotSwipeRefreshInteractionListener() {
            @Override
            public void onTouch() {
                if (HourlyFragment.this.frontPageEvent != null) {
                    HourlyFragment.this.frontPageEvent.markGraphTapped();
                }
            }

            @Override
            public void onScroll() {
                super.onScroll();
                if (HourlyFragment.this.frontPageEvent != null) {
                    HourlyFragment.this.frontPageEvent.markGraphScrolled();
                }
                // Runs even when no analytics event exists, so the presenter learns of every plot
                // scroll.
                presenter.onGraphScrolled();
            }
        });

        // As the plot moves between items, this listener drives both the background gradient and
        // the conditions summary module.
        plot.setItemChangeListener(new HourlyChangeListener());
        plot.setPlotDataType(plotView, SeriesData.DataType.HOURLY);
    }

    /**
     * Maps plot item changes onto forecastData; the plot indexes are used directly as list
     * indexes, so both must come from the same list.
     */
    final class HourlyChangeListener implements TwcTemperaturePlot.ItemChangeListener {

        @Override
        public void onItemChanged(int lastItemIndex, int nextItemIndex, float weight) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_PLOT, "onItemChanged: lastItemIndex=%s, nextItemIndex=%s, weight=%s, visibleToUser=%s, forecastData=%s",
                       lastItemIndex, nextItemIndex, weight, visibleToUser, forecastData);

            // Does nothing when the page is hidden or there is no data. Each index is clamped to
            // the last hour; with 24 hours, nextItemIndex 25 becomes 23.
            if (visibleToUser && forecastData != null && !forecastData.isEmpty()) {
                int boundNowIndex = Math.min(forecastData.size() - 1, lastItemIndex);
                int boundNextItemIndex = Math.min(forecastData.size() - 1, nextItemIndex);

                HourlyWeather nowData = forecastData.get(boundNowIndex);
                HourlyWeather nextItemData = forecastData.get(boundNextItemIndex);

                setConditionGradient(nowData, nextItemData, weight);

                // The summary switches at the midpoint: weight 0.49 keeps boundNowIndex, and
                // weight 0.5 takes boundNextItemIndex.
                int indexForModule = weight < 0.5 ? boundNowIndex : boundNextItemIndex;
                HourlyWeather summaryItem = forecastData.get(indexForModule);

                conditionsSummaryModuleViewHolder.updateHourlyWeather(summaryItem);
            }
        }
    }

    /**
     * Blends the backgrounds of two hours by weight. It returns early while the fragment is
     * detached, because the context is needed to build the gradient.
     */
    void setConditionGradient(HourlyWeather nowData, HourlyWeather nextItemData, float weight) {
        View view = getView();
        FragmentActivity activity = getActivity();
        Context context = getContext();
        if (view == null || context == null || activity == null) {
            return;
        }

        // A null sky code falls back to the same default used in getWeatherBackground.
        final int nowSky = nowData.getSky() != null ? nowData.getSky() : 44;
        final int nextSky = nextItemData.getSky() != null ? nextItemData.getSky() : 44;
        BackgroundInfo backgroundInfo = GradientUtils.getLerpBackgroundInfo(context, nowSky, nowData.isDaytime(), nextSky, nextItemData.isDaytime(), weight);

        // The result is cached first, so getWeatherBackground can return it later. It is pushed to
        // the activity only when the activity is the front page.
        setLastBackground(backgroundInfo);
        if (activity instanceof FrontPageContract.View) {
            ((FrontPageContract.View)activity).setBackground(getLastBackground());
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The half-size flag comes from resources and is handed to the ad adapter.
        final boolean isHalfSize = getResources().getBoolean(R.bool.half_sized_ad_slot);
        final HourlyAdRule placer = new HourlyAdRule();
        placer.addAdLoadedListener(adLoadedListener);
        adapter = new HourlyRecyclerAdapter();
        // The ad adapter wraps the hourly adapter and places ads at the positions HourlyAdRule
        // computes. That rule reads the adapter field only when asked, so the field must be set
        // before the list asks for positions.
        adAdapter = new PublisherAdRecyclerViewAdapter(adapter, placer, isHalfSize, InsettableHolder.TopBottomInsetBehavior.ALWAYS);
        listView.setAdapter(adAdapter);
        listView.addOnScrollListener(new ScrolledToBottomListener(adapter));

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // hack to get the position of the first element
                View firstItem = linearLayoutManager.findViewByPosition(0);
                // The header shows when the first item's view is gone (recycled off-screen) or its
                // top is at or above the list top: a top of -10 shows it, a top of 40 does not.
                // The presenter decides what to do with this.
                final boolean showHeader = (firstItem == null || (firstItem.getTop() <= 0));
                presenter.onScrolled(adapter.getItemCount(), linearLayoutManager.findFirstVisibleItemPosition(), showHeader);
            }
        });

        // Runs after the presenter and adapters exist, so the presenter can act on the launching
        // intent's extras.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            handleNewIntent(activity.getIntent());
        }
    }

    @Override
    public BackgroundInfo getWeatherBackground() {
        Context context = getContext();
        if (context != null) {
            // Only compute the gradient when none is cached
            if (getLastBackground() == null) {
                if (forecastData != null && !forecastData.isEmpty()) {
                    // Compute the gradient from the first hour
                    final HourlyWeather item = this.forecastData.get(0);
                    final int hourlyEntryCode = item.getSky() != null ? item.getSky() : 44;
                    setLastBackground(GradientUtils.getBackgroundInfo(context, hourlyEntryCode, item.isDaytime()));
                }
            }
        }

        return getLastBackground();
    }

    @Override
    public void onResume() {
        // Logs the tooltip-related visibility state before the base class resumes, then resumes
        // the presenter.
        final View plotView = root.findViewById(R.id.hourly_temperature_plot);
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onResume: plotView=%s,\n isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                   plotView, isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser);
        super.onResume();

        presenter.onResume();
    }

    @Override
    public void onPause() {
        final View plotView = root.findViewById(R.id.hourly_temperature_plot);
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onPause: plotView=%s,\n isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                   plotView, isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser);

        // The presenter and ads pause before the base class pauses.
        presenter.onPause();
        adAdapter.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // adAdapter is created in onActivityCreated and released here.
        adAdapter.destroy();
        super.onDestroy();
    }

    @Override
    protected LocalyticsDetailedPageEvent getEvent() {
        return new LocalyticsDetailedPageEvent(LocalyticsEvent.HOURLY_SCREEN, LocalyticsDetailedPageEvent.DetailName.HOURLY);
    }

    /**
     * A null intent is ignored; the extras are wrapped in a bundle and the intent in a provider
     * for the presenter.
     */
    private void handleNewIntent(final Intent intent) {
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            presenter.handleNewIntent(BundleFactory.create(extras), new IntentProvider(intent));
        }
    }

    public void setPresenter(HourlyContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void changeHeader(final int visibleItemPosition) {
        TwcPreconditions.checkOnMainThread();
        // The adapter maps a list position to the next hourly row; when it returns null, the
        // header keeps its previous date.
        final HourlyWeather hour = this.adapter.getNextHourlyWeather(visibleItemPosition);
        if (hour != null) {
            this.headerDateText.setText(hour.getFormattedDate());
        }
    }

    @Override
    public void setHeaderVisible(boolean visible) {
        TwcPreconditions.checkOnMainThread();
        // INVISIBLE keeps the layout space, so hiding the header does not shift the list.
        this.headerColumnsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        this.headerDateView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void updateHourlyWeather(final HourlyWeatherFacade hourlyWeatherFacade) {
        TwcPreconditions.checkOnMainThread();
        // We have data
        toggleDataDisplay(true);

        // Replaces the list that HourlyChangeListener and getWeatherBackground read.
        this.forecastData = hourlyWeatherFacade.getFilteredHourlyList();

        // The list and the plot are fed from this same list, so plot item indexes match
        // forecastData indexes.
        this.adapter.setData(this.forecastData, hourlyWeatherFacade.savedLocation);

        // update plot view
        plot.update(SeriesData.createSeriesDataFromHourly(this.forecastData));

        // Get the first hour...
        final HourlyWeather hourlyWeather = this.forecastData.isEmpty() ? null : this.forecastData.get(0);

        // ...and update the module with it
        this.conditionsSummaryModuleViewHolder.updateHourlyWeather(hourlyWeather);

        // Reset these as we are about to update them
        setLastBackground(null);

        // The background was just cleared. When visible, it is rebuilt at once for the first hour
        // with weight 0; otherwise getWeatherBackground fills it lazily later.
        if (visibleToUser && hourlyWeather != null) {
            setConditionGradient(hourlyWeather, hourlyWeather, 0);
        }
    }

    @Override
    public LocalyticsTags.ScreenName getLocalyticsScreen() {
        TwcPreconditions.checkOnMainThread();
        return LocalyticsTags.ScreenName.HOURLY_DETAILS;
    }

    @Override
    public void disableHourlyView() {
        TwcPreconditions.checkOnMainThread();
        toggleDataDisplay(false);
    }

    /* (non-Javadoc)
     * @see com.weather.alps.front.hourly.HourlyContract.View#showGraphTooltip()
     */
    @Override
    public void showGraphTooltip() {
        TwcPreconditions.checkOnMainThread();
        // Builds the tooltip on first use; it may stay null when there is no context.
        createGraphTooltip(HourlyTooltip.HOURLY_TAB_GRAPH);
        if (graphTooltipView == null) {
            // not created, no context
            return;
        }
        // Checked so that a second request does not show the tooltip again.
        final boolean alreadyShown = graphTooltipView.isShown();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "showGraphTooltip: alreadyShown=%s", alreadyShown);
        if (!alreadyShown) {
            graphTooltipView.show();
        }
    }

    private void createGraphTooltip(final HourlyTooltip tooltipType) {
        // Only the first successful call builds the view; later calls reuse it.
        boolean graphAlreadyCreated = (graphTooltipView != null);
        if (!graphAlreadyCreated) {
            final Context context = getContext();
            if (context == null) {
                return;
            }
            final View plotView = root.findViewById(R.id.hourly_temperature_plot);
            LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createGraphTooltip: plotView=%s,\n isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                       plotView, isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser);

            // The callback reports to the presenter's tracker for this tooltip type.
            final TooltipCallback hourlyGraphTipCallback = new TooltipCallback(presenter.getTooltipTracker(tooltipType));
            graphTooltipView = GraphTipUtils.getGraphTipView(context, plotView, hourlyGraphTipCallback, R.string.hourly_tab_discovery_tip);
            LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createGraphTooltip: hourlyTabGraphTooltip=%s, hourlyGraphTipCallback=%s", graphTooltipView, hourlyGraphTipCallback);
            // Uses the main-thread handler to move the tip down relative to the plot view.
            GraphTipUtils.moveGraphTipDown(graphTooltipView, plotView, handler, this);
        }
    }

    /* (non-Javadoc)
     * @see com.weather.alps.front.hourly.HourlyContract.View#hideGraphTooltip()
     */
    @Override
    public void hideGraphTooltip() {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "hideGraphTooltip");
        // Does nothing if the tooltip was never built.
        if (graphTooltipView != null) {
            graphTooltipView.hide();
        }
    }

    @Override
    public void selected() {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "selected: visibleToUser=%s", visibleToUser);
        super.selected();
        // The presenter is null until onCreateView, but tab selection can arrive earlier.
        if (presenter != null) {
            presenter.selected();
        }
    }

    @Override
    public void deSelected() {
        TwcPreconditions.checkOnMainThread();
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "deSelected: visibleToUser=%s", visibleToUser);
        super.deSelected();
        if (presenter != null) {
            presenter.deSelected();
        }
    }

    @Override
    public void visibilityChanged(boolean visible) {
        TwcPreconditions.checkOnMainThread();
        // Before the view exists there is no plot to inspect, so this only logs.
        if (root == null) {
            LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "visibilityChanged: root=null, no plotView yet.\n isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                       isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser);
            return;
        }
        final View plotView = root.findViewById(R.id.hourly_temperature_plot);
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "visibilityChanged: plotView=%s,\n isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                   plotView, isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser);
    }

    @Override
    public void refreshAds() {
        // adAdapter is null until onActivityCreated, so a refresh before then does nothing.
        if (this.adAdapter != null) {
            this.adAdapter.refresh();
        }
    }

    @Override
    protected int getFragmentId() {
        return 2131427389;
    }

    /**
     * Computes where ads go among the hourly rows and caches the map until the item count or the
     * first hour's timezone offset changes.
     */
    final class HourlyAdRule extends PublisherAdRecyclerViewAdapter.AdPlacer {
        private int cacheItemCount;
        private String cacheTimezoneOffset;
        private ImmutableMap<Integer, String> cacheAdMap;

        @Override
        public Map<Integer, String> getAdPositions() {
            // Zero leading non-weather rows, so the total equals the adapter count and the first
            // hour is at position 0.
            final int notWeatherItems = 0;
            final int hourlyItemCount = adapter.getItemCount();
            final int totalItemCount = notWeatherItems + hourlyItemCount;

            final HourlyWeather firstHour = adapter.getNextHourlyWeather(notWeatherItems);
            // An empty list gives an empty offset, so the cache check still has a string to
            // compare.
            final String timezoneOffset = firstHour == null ? "" : firstHour.getTimeOffset();
            // The cache is reused only when both the count and the offset match the last
            // computation.
            if ((cacheAdMap != null) && (totalItemCount == cacheItemCount) && timezoneOffset.equals(cacheTimezoneOffset)) {
                return cacheAdMap;
            }

            final String adSlotName = Preconditions.checkNotNull(HourlyFragment.this.getAdSlotName());

            final ImmutableMap.Builder<Integer, String> map = ImmutableMap.builder();

            final String sectionName = getSectionName();
            // When ads are disabled for the section, an empty map is built and cached.
            if (AdUtils.getAdEnabled(sectionName)) {

                // With 6 items or fewer, no ads are placed.
                if (totalItemCount > 6) {
                    //The first ad goes at the first hour of a new day,
                    //searching from position 7 onwards.
                    List<Object> allItems = adapter.getCards();
                    int adCount = 0;
                    // The first ad goes at the first row marked isFirstHourOfDay, searching from
                    // index 7. Only one such ad is placed, because of the break.
                    for (int i = 7; i < totalItemCount; i++) {
                        Object model = allItems.get(i);
                        if (model instanceof HourlyWeather && ((HourlyWeather)model).isFirstHourOfDay()) {
                            map.put(i, adSlotName);
                            adCount++;
                            break;
                        }
                    }
                    //now put an ad after the last hourly item
                    boolean placedAfterLastItem = false;
                    // Finds the last hourly row and puts an ad just after it. The key adds adCount
                    // because an earlier ad shifts later positions. With 30 items, an ad at 10 and
                    // the last hour at 29, afterItem is 30 and the key is 31.
                    for (int i = totalItemCount - 1; i >= 0; i--) {
                        if (allItems.get(i) instanceof HourlyWeather) {
                            int afterItem = i + 1;
                            map.put(afterItem + adCount, adSlotName);
                            adCount++;

                            if (afterItem >= totalItemCount) {
                                placedAfterLastItem = true;
                            }
                            break;
                        }
                    }

                    // If the last row was not hourly, an ad at the end can still be added when the
                    // section allows it. With 30 items, the last hour at 27 and adCount 2, the key
                    // is 32.
                    if (!placedAfterLastItem && AdUtils.getInsertAdAfterLastItem(sectionName)) {
                        // last ad position should be after the last item
                        map.put((totalItemCount + adCount), adSlotName);
                    }
                }
            }

            // The count and offset are stored with the map, so the next call can reuse it.
            cacheAdMap = map.build();
            cacheItemCount = totalItemCount;
            cacheTimezoneOffset = timezoneOffset;

            return cacheAdMap;
        }

        @Override
        public String getSectionName() {
            // This section name decides whether ads are enabled and whether a trailing ad is
            // allowed.
            return "hourly";
        }

    }
}
