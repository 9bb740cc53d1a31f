/*
 * Shows the hourly forecast as a scrolling list with interleaved ads, alongside a temperature
 * plot, a conditions summary and a sky-based background gradient. The work is split with an
 * HourlyPresenter that onCreateView builds: the fragment forwards lifecycle, scroll, intent and
 * tab-selection events to it, and the presenter calls back into the HourlyContract.View methods,
 * which assert they run on the main thread. Each new forecast arrives through updateHourlyWeather
 * and is kept in forecastData, which then feeds the adapter, the plot, the summary module and the
 * gradient. Dragging the plot blends the background between two neighbouring hours. The plot is
 * built in onCreateView and the adapters in onActivityCreated, and updateHourlyWeather, onPause
 * and onDestroy use them without null checks.
 */
package com.weather.alps.hourly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.weather.alps.front.FrontPageActivity;
import com.weather.alps.front.FrontPageFragment;
import com.weather.alps.gradient.BackgroundInfo;
import com.weather.alps.gradient.GradientUtils;
import com.weather.alps.gradient.WeatherBackground;
import com.weather.alps.locations.LocationManager;
import com.weather.alps.plot.SeriesData;
import com.weather.alps.plot.TwcTemperaturePlot;
import com.weather.alps.tooltip.TooltipCallback;
import com.weather.alps.ui.InsettableHolder;
import com.weather.alps.util.TooltipUtils;
import com.weather.dal2.DataAccessLayer;
import com.weather.util.StringUtils;
import com.weather.util.TwcPreconditions;
import com.weather.util.android.HandlerExecutor;
import com.weather.util.android.IntentProvider;
import com.weather.util.android.bundle.BundleFactory;
import com.weather.util.log.LogUtil;
import com.weather.util.log.LoggingMetaTags;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The fragment that shows the hourly forecast in a list, together with a temperature plot.
 */
public final class HourlyFragment extends FrontPageFragment<LocalyticsDetailedPageEvent> implements ManualAdRefresher, WeatherBackground, HourlyContract.View {

    /**
     * Assigned only through setPresenter in onCreateView; selected and deSelected null-check it
     * because they may be called before the view exists.
     */
    HourlyContract.Presenter presenter;
    private TextView headerDateText;
    private View headerColumnsView;
    private View headerDateView;
    /**
     * Null until the first updateHourlyWeather call, so the plot listener and getWeatherBackground
     * both guard against null and empty lists.
     */
    List<HourlyWeather> forecastData;     //the filtered hourly list from the facade
    HourlyRecyclerAdapter adapter;
    /**
     * Bound to the main looper; it backs the presenter's update executor and also defers tooltip
     * offsetting in moveGraphTipDown.
     */
    private Handler handler;

    /**
     * Created lazily by createGraphTooltip and then reused, so at most one graph tooltip exists
     * per fragment instance.
     */
    private Tooltip.TooltipView hourlyTabGraphTooltip;
    private TwcTemperaturePlot plot;
    /**
     * These two listeners are stored first and only handed to the plot inside setupGraphView, so
     * they must be assigned before the plot is created.
     */
    private TwcTemperaturePlot.InteractionListener plotInteractionListener;
    private TwcTemperaturePlot.ItemChangeListener plotItemChangeListener;
    public static HourlyFragment createInstance() {
        return new HourlyFragment();
    }

    @Override
    protected int getFragmentId() {
        return R.layout.fragment_hourly;
    }

    String getAdSlotName() {
        return ConfigManagerManager.getInstance().getAlpsAdSlotName();
    }

    private void setPlotInteractionListener(final TwcTemperaturePlot.InteractionListener plotInteractionListener) {
        this.plotInteractionListener = plotInteractionListener;
    }

    private void setPlotItemChangeListener(final TwcTemperaturePlot.ItemChangeListener plotItemChangeListener) {
        this.plotItemChangeListener = plotItemChangeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        //create the Handler for the main thread
        handler = new Handler(Looper.getMainLooper());

        // create a HandlerExecutor bound to the same handler
        Executor updateQueue = new HandlerExecutor(handler);

        //set up the presenter
        LocationManager locationManager = LocationManager.getInstance();
        // The fragment passes itself as the view, so the presenter drives the header, tooltip and
        // data methods below.
        setPresenter(new HourlyPresenter(this, LocalyticsHandler.getInstance(), DataAccessLayer.BUS, updateQueue, locationManager));

        //get the header view
        headerDateText = Preconditions.checkNotNull(root.findViewById(R.id.hour_header_date_text));
        headerColumnsView = Preconditions.checkNotNull(root.findViewById(R.id.hour_header_columnar));
        headerDateView = Preconditions.checkNotNull(root.findViewById(R.id.header_grid_date_view));

        setupGraphView();

        return root;
    }

    private void setupGraphView() {
        final View graphView = Preconditions.checkNotNull(root.findViewById(R.id.front_page_temp_plot_graph));

        // onScroll calls super first to keep the base listener's behaviour, then records analytics
        // and tells the presenter, which can react, for example by hiding the tooltip.
        // frontPageEvent may still be null, so both analytics calls are guarded.
        setPlotInteractionListener(new PlotSwipeRefreshInteractionListener() {
            public void onTouch() {
                if (frontPageEvent != null) {
                    frontPageEvent.markGraphTapped();
                }
            }
            public void onScroll() {
                super.onScroll();
                if (frontPageEvent != null) {
                    frontPageEvent.markGraphScrolled();
                }
                presenter.onGraphScrolled();
            }
        });
        // The plot reports the two items around its current position and a weight between them;
        // the listener turns these into a blended background and a chosen hour.
        setPlotItemChangeListener((lastItemIndex, nextItemIndex, weight) -> {
            String message = "onItemChanged: lastItemIndex=%s, nextItemIndex=%s, weight=%s, visibleToUser=%s, forecastData=%s";
            LogUtil.d(TAG, LoggingMetaTags.TWC_PLOT, message, lastItemIndex, nextItemIndex, weight, visibleToUser, forecastData);

            //If this fragment is visible && forecastData is not empty, update the hourlyConditions module based on the plot data
            if ( visibleToUser && forecastData != null && !forecastData.isEmpty()) {
                // The plot's indices are clamped to the list's last index before use. Example:
                // with 24 hours, maxIndex is 23, so lastItemIndex 23 and nextItemIndex 24 both
                // become 23.
                int maxIndex = forecastData.size() - 1;
                int nearestTempIndex = (int) Math.min(maxIndex, lastItemIndex);
                int nextHourIndex = (int) Math.min(maxIndex, nextItemIndex);
                HourlyWeather lastWeatherData = forecastData.get(nearestTempIndex);
                HourlyWeather nextWeatherData = forecastData.get(nextHourIndex);
                setConditionGradient(lastWeatherData, nextWeatherData, weight);
                // Rounds the blend to a single hour: weight 0.3 picks the earlier hour, while
                // weight 0.5 or more picks the later one.
                int nearestIndex = weight < 0.5 ? nearestTempIndex : nextHourIndex;   //Use the plot's weight to find the nearest index.

                conditionsSummaryModuleViewHolder.updateHourlyWeather(forecastData.get(nearestIndex));
            }
        });

        // Built after both setters above have run, because the listener fields are read right
        // here; assigning them later would leave the plot with nulls.
        plot = new TwcTemperaturePlot();
        plot.setInteractionListener(this.plotInteractionListener);
        plot.setItemChangeListener(this.plotItemChangeListener);
        plot.setPlotDataType(graphView, SeriesData.DataType.HOURLY);
    }
    /**
     * Does nothing when the fragment has no view, context or activity, which happens when the plot
     * or presenter calls in after detachment. Otherwise it blends the two hours' backgrounds by
     * weight, caches the result as the last background and pushes it to a FrontPageActivity host.
     */
    void setConditionGradient(HourlyWeather lastWeatherData, HourlyWeather nextWeatherData, float weight) {
        View rootView = getView();
        FragmentActivity activity = getActivity();
        Context context = getContext();
        if(rootView!=null && context!=null && activity!=null) {
            // A missing sky code falls back to the fixed code 44 here, in the next block and in
            // getWeatherBackground.
            int lastSkyCode = lastWeatherData.getSky() == null ? 44 : lastWeatherData.getSky();
            boolean lastSkyDay = lastWeatherData.isDaytime();

            int nextSkyCode = nextWeatherData.getSky() == null ? 44 : nextWeatherData.getSky();
            boolean nextSkyDay = nextWeatherData.isDaytime();

            this.setLastBackground(GradientUtils.getLerpBackgroundInfo(context, lastSkyCode, lastSkyDay, nextSkyCode, nextSkyDay, weight));
            if (activity instanceof FrontPageActivity ) {
                ((FrontPageActivity) activity).setBackground(getLastBackground());
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final boolean shouldInsetSides = getResources().getBoolean(R.bool.recycler_should_inset_sides);

        // The list view gets the ad-wrapping adapter, not the plain one, so list positions include
        // ad rows; adAdapter must exist before onPause and onDestroy, which use it unguarded.
        PublisherAdRecyclerViewAdapter.AdPlacer adRule = new HourlyAdRule();
        adRule.addAdLoadedListener(adLoadedListener);
        adapter = new HourlyRecyclerAdapter();
        adAdapter = new PublisherAdRecyclerViewAdapter(adapter, adRule, shouldInsetSides, InsettableHolder.TopBottomInsetBehavior.ALWAYS);
        listView.setAdapter(adAdapter);
        listView.addOnScrollListener(new FrontPageFragment.ScrolledToBottomListener(adapter));
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When row 0 is no longer laid out it has scrolled away, so the column header
                // shows; otherwise it shows only once that row's top reaches the list top.
                // Example: top 12 hides the header, while top -5 or 0 shows it.
                boolean showColumnHeader = true;
                View firstView = linearLayoutManager.findViewByPosition(0);
                if (firstView != null ) {
                    showColumnHeader = firstView.getTop() <= 0;
                }
                // The presenter decides from these values whether to call changeHeader or
                // setHeaderVisible.
                presenter.onScrolled(adapter.getItemCount(), linearLayoutManager.findFirstVisibleItemPosition(), showColumnHeader);
            }
        });
        // Runs after the adapters are attached, so anything the presenter does in response to the
        // launch intent already has a list to work with.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            handleNewIntent(activity.getIntent());
        }
    }

    @Override
    public BackgroundInfo getWeatherBackground() {
        Context context = getContext();
        // Only computes a background when none is cached; it uses the first hour's sky and daytime
        // flag. updateHourlyWeather clears the cache, so the next call rebuilds it from new data.
        if (context != null && this.getLastBackground() == null && forecastData != null && !forecastData.isEmpty()) {
            final HourlyWeather first = forecastData.get(0);
            this.setLastBackground(GradientUtils.getBackgroundInfo(context, (first.getSky() == null) ? 44 : first.getSky(), first.isDaytime()));
        }
        return this.getLastBackground();
    }

    @Override
    public void onResume() {
        // Logging only; the base onResume runs before the presenter resumes.
        View plotView = root.findViewById(R.id.front_page_nested_scroll_plot_container);
        LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onResume: plotView=%s,\n " +
                        "isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                plotView,    isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser );
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        View plotView = root.findViewById(R.id.front_page_nested_scroll_plot_container);
        LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "onPause: plotView=%s,\n isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                plotView,
                isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser);
        // The presenter and ads pause before the base class, the reverse of onResume.
        presenter.onPause();
        adAdapter.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The ad adapter is released before the base class tears down the fragment.
        adAdapter.destroy();
        super.onDestroy();
    }

    /////LOCALYTICS/////

    @Override
    protected LocalyticsDetailedPageEvent getEvent() {
        return new LocalyticsDetailedPageEvent(LocalyticsEvent.HOURLY_SCREEN, LocalyticsDetailedPageEvent.DetailName.HOURLY);
    }

    private void handleNewIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // The extras and the intent are wrapped before they reach the presenter, which handles
            // the content.
            presenter.handleNewIntent(BundleFactory.create(extras), new IntentProvider(intent));
        }
    }


    public void setPresenter(final HourlyContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void changeHeader(int firstVisiblePosition) {
        TwcPreconditions.checkOnMainThread();
        // The adapter maps a list position to the hourly entry at or after it; when it returns
        // null the header keeps its previous date.
        HourlyWeather hourlyWeather = adapter.getNextHourlyWeather(firstVisiblePosition);
        if (hourlyWeather != null) {
            headerDateText.setText(hourlyWeather.getFormattedDate());
        }
    }

    @Override
    public void setHeaderVisible(final boolean isVisible) {
        TwcPreconditions.checkOnMainThread();
        // INVISIBLE rather than GONE keeps the header's layout space, so hiding it does not shift
        // the list.
        headerColumnsView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        headerDateView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the hourly weather conditions that the presenter passes on.
     */
    @Override
    public void updateHourlyWeather(final HourlyWeatherFacade hourlyWeatherFacade) {
        TwcPreconditions.checkOnMainThread();
        // The data views are enabled first; disableHourlyView reverses this.
        toggleDataDisplay(true);
                // The list, adapter, plot and summary are all refreshed from the same filtered
                // list. An empty list sends null to the summary module and skips the gradient.
                forecastData = hourlyWeatherFacade.getFilteredHourlyList();
                adapter.setData(forecastData, hourlyWeatherFacade.savedLocation);
                plot.update(SeriesData.createSeriesDataFromHourly(forecastData));
                HourlyWeather firstWeatherData = forecastData.isEmpty() ? null : forecastData.get(0);
                conditionsSummaryModuleViewHolder.updateHourlyWeather(firstWeatherData);
                // Clearing the cache lets getWeatherBackground recompute from the new first hour
                // when it is next asked.
                this.setLastBackground(null);  // getWeatherBackground will fix, unless VisibleToUser
                if (visibleToUser && firstWeatherData != null ) {
                    // Passing the same hour twice with weight 0 gives exactly that hour's
                    // background, so the visible tab's gradient matches the new data at once.
                    setConditionGradient(firstWeatherData, firstWeatherData, 0.0f);   // Now that we have a new background, also need to change the gradient.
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

    /////// Tooltips /////////////////////////////////////////////////////////////////////////////

    @Override
    public void showHourlyTabGraphTooltip() {
        TwcPreconditions.checkOnMainThread();
        // createGraphTooltip leaves the field null when there is no context, so nothing is shown
        // then; an already visible tooltip is not shown a second time.
        createGraphTooltip();
        if (hourlyTabGraphTooltip == null) {
            return;
        }
        boolean alreadyShown = hourlyTabGraphTooltip.isShown();
        LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "showHourlyTabGraphTooltip: alreadyShown=%s", alreadyShown);
        if (!alreadyShown) {
            hourlyTabGraphTooltip.show();
        }
    }


    private void createGraphTooltip() {
        // The tooltip is built only on the first request; later calls reuse it.
        if (hourlyTabGraphTooltip == null) {
            final Context context = getContext();
            if(context != null) {
            	View plotView = root.findViewById(R.id.front_page_nested_scroll_plot_container);
            	LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createGraphTooltip: plotView=%s,\n " +
        						"isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
        						plotView,    isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser );
            	// The callback wraps the presenter's tracker for this tooltip, so show and close
            	// events reach the presenter.
            	final Tooltip.Callback hourlyGraphTipCallback = new TooltipCallback(presenter.getTooltipTracker(HourlyTooltip.HOURLY_TAB_GRAPH));
                hourlyTabGraphTooltip = getTipView(context, plotView, hourlyGraphTipCallback, R.string.tooltip_hourly);
                LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "createGraphTooltip: hourlyGraphTipCallback=%s", hourlyGraphTipCallback);
                moveGraphTipDown(hourlyTabGraphTooltip);
            }
        }

    }

    private void moveGraphTipDown(final Tooltip.TooltipView tipView) {
        // The offset is posted to run on a later main-loop pass, and by then the activity may be
        // gone, hence the null check.
        handler.post(() -> {
            final Activity activity = getActivity();
            if(activity != null) {
                final Resources resources = activity.getResources();
                final int xOffset = resources.getDimensionPixelSize(R.dimen.front_page_modules_margin);
                final int yOffset = resources.getDimensionPixelSize(R.dimen.tooltip_graph_vertical_offset);
                TooltipUtils.safeOffset(tipView, xOffset, yOffset);
            }
        });
    }

    private Tooltip.TooltipView getTipView(Context context, View anchor, final Tooltip.Callback callback,
                                           int tipTextResourceId) {
        // The tooltip is anchored above the plot container with an overlay and an arrow. It closes
        // on any touch without consuming the touch, and its width is capped by a dimension
        // resource.
        return Tooltip.make(
                context,
                new Tooltip.Builder()
                        .anchor(anchor, Tooltip.Gravity.TOP)
                        .withStyleId(R.style.CustomToolTipLayoutStyle)
                        .withCallback(callback)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 2147483647L)
                        .text(StringUtils.preventLineWrapOnLastWord(getString(tipTextResourceId)))
                        .maxWidth(getResources(), R.dimen.tooltip_width)
                        .withOverlay(true)
                        .withArrow(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.SLOW)
                        .build());
    }

    @Override
    public void hideHourlyTabGraphTooltip() {
        TwcPreconditions.checkOnMainThread();
        LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "hideHourlyTabGraphTooltip");
        // The tooltip may never have been created, for example when no context was available.
        if (hourlyTabGraphTooltip != null) {
            hourlyTabGraphTooltip.hide();
        }
    }

    @Override
    public void selected() {
        TwcPreconditions.checkOnMainThread();
        LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "selected: visibleToUser=%s", visibleToUser);
        super.selected();
        if (presenter != null) {
            presenter.selected();
        }
    }

    @Override
    public void deSelected() {
        TwcPreconditions.checkOnMainThread();
        LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "deSelected: visibleToUser=%s", visibleToUser);
        super.deSelected();
        if (presenter != null) {
            presenter.deSelected();
        }
    }

    @Override
    public void visibilityChanged(final boolean isVisibleToUser) {
        TwcPreconditions.checkOnMainThread();
        // Only logs the fragment state; root is null when this is called before onCreateView.
        if(root == null) {
            LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "visibilityChanged: root=null, no plotView yet.\n " +
                    "isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                    isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser );
        } else {
            View plotView = root.findViewById(R.id.front_page_nested_scroll_plot_container);
            LogUtil.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "visibilityChanged: plotView=%s,\n " +
                            "isVisible=%s, isAdded=%s, isResumed=%s, getUserVisibleHint=%s, visibleToUser=%s",
                    plotView,
                    isVisible(), isAdded(), isResumed(), getUserVisibleHint(), visibleToUser);
        }
    }

    @Override
    public void refreshAds() {
        // adAdapter is null until onActivityCreated.
        if (adAdapter != null) {
            adAdapter.refresh();
        }
    }
    /**
     * Maps positions in the combined list to ad slot names for PublisherAdRecyclerViewAdapter. The
     * result is cached and rebuilt only when the item count or the first hour's time offset
     * changes.
     */
    final class HourlyAdRule extends PublisherAdRecyclerViewAdapter.AdPlacer {

        private ImmutableMap<Integer, String> cacheAdMap;
        private int cacheItemCount;
        private String cacheTimezoneOffset;

        @Override
        public String getSectionName() {
            return "hourly";
        }

        @Override
        public Map<Integer, String> getAdPositions() {
            int listSize = adapter.getItemCount();
            HourlyWeather hourlyWeatherDatum = adapter.getNextHourlyWeather(0);
            // An empty offset stands in when the adapter has no hourly entry at position 0, so it
            // can still be compared with the cached offset.
            String timezoneOffset =  hourlyWeatherDatum == null ? "" : hourlyWeatherDatum.getTimeOffset();

            //Lazy cache - most of the times this method is called, it will just be returning from the previous getAdPositions calls
            if (cacheAdMap == null || listSize != cacheItemCount || !timezoneOffset.equals(cacheTimezoneOffset)) {
                final String adSlotName = Preconditions.checkNotNull(getAdSlotName());
                ImmutableMap.Builder<Integer, String> mapBuilder = ImmutableMap.builder();
                String sectionName = getSectionName();
                // A disabled section yields an empty map, which is cached like any other result.
                if(!AdUtils.getAdEnabled(sectionName)) { //If no ad should be shown for this section
                    cacheAdMap = mapBuilder.build();
                } else {
                    int adCount = 0;
                    boolean insertItemAtBottom = false;
                    //Insert an Ad at the first hour of a day, after the first hours of the list
                    if(listSize > 6) {
                        List<Object> mahCards = adapter.getCards();
                        for (int i = 7; i < listSize; i++) {
                            Object object = mahCards.get(i);
                            if (object instanceof HourlyWeather) {
                                HourlyWeather hourly = (HourlyWeather)object;
                                if (hourly.isFirstHourOfDay()) {
                                    mapBuilder.put(i, adSlotName);
                                    adCount++;
                                    break;
                                }
                            }
                        }

                        //Insert an Ad at the end of the hourly list
                        for (int i = listSize - 1; i >= 0 ; i--) {
                            Object object = mahCards.get(i);
                            if (object instanceof HourlyWeather) {
                                int insertionPoint = i + 1 + adCount;
                                adCount++;
                                mapBuilder.put(insertionPoint, adSlotName);
                                insertItemAtBottom = i + 1 >= listSize;
                                break;
                            }
                        }
                        //Insert after the last item, if no ad was inserted at the bottom so far
                        if (!insertItemAtBottom && AdUtils.getInsertAdAfterLastItem(sectionName)) {
                            mapBuilder.put(listSize + adCount, adSlotName);
                        }
                    }

                    cacheAdMap = mapBuilder.build();
                }
                // The cache keys are updated in both branches, so a disabled section is not
                // rebuilt on every call.
                cacheItemCount = listSize;
                cacheTimezoneOffset = timezoneOffset;
            }
            return cacheAdMap;
        }
    }
}
