/*
 * Shows the Daily tab and drives a DailyPresenter, made in onCreateView, through the fragment's
 * lifecycle: resume and pause start and stop the presenter's bus subscription, and tab selection
 * shows or hides the graph's tip. The presenter calls back through DailyContract.View on the main
 * thread. Each forecast it hands over is cut to the count stored in the arguments, then given to
 * both the list adapter and the temperature plot, so graph and rows show the same days. The day
 * adapter is wrapped by an ad adapter in onActivityCreated, which the pause, destroy and refresh
 * calls reach.
 */
package com.weather.alps.front.daily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.weather.alps.R;
import com.weather.alps.ads.ManualAdRefresher;
import com.weather.alps.ads.PublisherAdRecyclerViewAdapter;
import com.weather.alps.ads.StandardRecyclerViewAdRule;
import com.weather.alps.analytics.LocalyticsDetailedPageEvent;
import com.weather.alps.analytics.LocalyticsEvent;
import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.LocalyticsTags;
import com.weather.alps.config.ConfigManagerManager;
import com.weather.alps.facade.DailyWeather;
import com.weather.alps.facade.DailyWeatherFacade;
import com.weather.alps.front.FrontPageFragment;
import com.weather.alps.front.GraphTipUtils;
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

/**
 * The front page's Daily tab: the graph of the coming days' highs and lows over the list of those
 * days, at most the forecast count given at creation.
 */
public final class DailyFragment extends FrontPageFragment<LocalyticsDetailedPageEvent> implements ManualAdRefresher, DailyContract.View {

    /**
     * Arguments key for the number of days to show; kept in the arguments so the count is there
     * again when the system recreates the fragment.
     */
    private static final String FORECAST_COUNT = "com.weather.alps.front.daily.forecastCount";

    // UI
    private TwcTemperaturePlot plot;
    /**
     * Made at the first showGraphTooltip that has a context, then reused for later shows and
     * hides; null until then.
     */
    private Tooltip.TooltipView graphTooltipView;

    /**
     * Created in onActivityCreated, after onCreateView, and wrapped by the ad adapter that the
     * list actually holds.
     */
    DailyRecyclerAdapter adapter;

    /**
     * Created in onCreateView; null before it, which selected and deSelected check for.
     */
    DailyContract.Presenter presenter;

    // main thread handler
    private Handler handler;

    /**
     * Use this rather than the constructor: updateDailyWeather reads FORECAST_COUNT from the
     * arguments, so they must be set.
     */
    public static DailyFragment createInstance(final int forecastCount) {
        final DailyFragment fragment = new DailyFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt(FORECAST_COUNT, forecastCount);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Called before anything else here, since root, which this method searches and returns, is
        // inherited and only read after this call.
        super.onCreateView(inflater, container, savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
        // The executor posts to the main-thread handler, so the presenter's bus callbacks reach
        // the view on the main thread whatever thread posted the event.
        presenter = new DailyPresenter(this, LocalyticsHandler.getInstance(), DataAccessLayer.BUS, new HandlerExecutor(handler),
                LocationManager.getInstance());

        plot = new TwcTemperaturePlot();
        plot.setInteractionListener(new PlotSwipeRefreshInteractionListener() {
            @Override
            public void onTouch() {
                // frontPageEvent may not exist yet; a tap is only marked when it does.
                if (frontPageEvent != null) {
                    frontPageEvent.markGraphTapped();
                }
            }

            @Override
            public void onScroll() {
                super.onScroll();
                if (frontPageEvent != null) {
                    frontPageEvent.markGraphScrolled();
                }
                // Lets the presenter hide the graph's tip once the user has moved the graph.
                presenter.onGraphScrolled();
            }
        });
        // The plot draws into the layout's daily_temperature_plot view, the same view
        // showGraphTooltip anchors the tip to; checkNotNull fails at once if the layout lacks it.
        plot.setPlotDataType(Preconditions.checkNotNull(root.findViewById(R.id.daily_temperature_plot)), SeriesData.DataType.DAILY);
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new DailyRecyclerAdapter();
        final StandardRecyclerViewAdRule placer = new StandardRecyclerViewAdRule(ConfigManagerManager.getInstance().getAlpsAdSlotName(), adapter, "daily");
        placer.addAdLoadedListener(adLoadedListener);
        adAdapter = new PublisherAdRecyclerViewAdapter(adapter, placer, getResources().getBoolean(R.bool.half_sized_ad_slot),
                InsettableHolder.TopBottomInsetBehavior.ALWAYS);
        // The list holds the ad-wrapping adapter, not the day adapter itself.
        listView.setAdapter(adAdapter);
        listView.addOnScrollListener(new ScrolledToBottomListener(adapter));

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final Intent intent = activity.getIntent();
            if (intent != null) {
                // Lets the presenter tag the Daily screen when the opening intent leads to this
                // tab; the returned flag is not used here.
                presenter.handleNewIntent(BundleFactory.create(intent.getExtras()), new IntentProvider(intent));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        // The presenter stops following the bus before the ads pause and before the base class
        // pauses.
        presenter.onPause();
        adAdapter.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // adAdapter is set only in onActivityCreated, so it can still be null if the fragment is
        // destroyed before that.
        if (adAdapter != null) {
            adAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected LocalyticsDetailedPageEvent getEvent() {
        return new LocalyticsDetailedPageEvent(LocalyticsEvent.DAILY_SCREEN, LocalyticsDetailedPageEvent.DetailName.DAILY);
    }

    /**
     * Lists and plots the first days of the forecast, up to the forecast count.
     */
    @Override
    public void updateDailyWeather(final DailyWeatherFacade dailyWeatherFacade) {
        TwcPreconditions.checkOnMainThread();
        // Turns the data display back on after disableDailyView turned it off.
        toggleDataDisplay(true);
        final List<DailyWeather> all = dailyWeatherFacade.dailyWeatherList;
        // Keeps at most the forecast count: with 15 days and a count of 10, days 0 to 9 are shown;
        // with 5 days, all 5. The plot below gets the same sublist, so graph and rows match.
        final List<DailyWeather> days = all.subList(0, Math.min(all.size(), getArguments().getInt(FORECAST_COUNT)));
        adapter.setData(days);
        plot.update(SeriesData.createSeriesDataFromDaily(days));
    }

    @Override
    public void disableDailyView() {
        TwcPreconditions.checkOnMainThread();
        toggleDataDisplay(false);
    }

    @Override
    public LocalyticsTags.ScreenName getLocalyticsScreen() {
        return LocalyticsTags.ScreenName.DAILY_DETAILS;
    }

    /**
     * Shows the graph's tip, made once, unless it is already on screen.
     */
    @Override
    public void showGraphTooltip() {
        TwcPreconditions.checkOnMainThread();
        final Context context = getContext();
        // Without a context nothing is made, and the null check below then shows nothing.
        if (graphTooltipView == null && context != null) {
            final View plotView = root.findViewById(R.id.daily_temperature_plot);
            // Built with the DAILY_TAB_GRAPH tracker, the same tip whose completion the
            // presenter's selected checks before asking for the tip again.
            graphTooltipView = GraphTipUtils.getGraphTipView(context, plotView,
                    new TooltipCallback(presenter.getTooltipTracker(DailyTooltip.DAILY_TAB_GRAPH)), R.string.daily_tab_discovery_tip);
            // Posted to the handler, so the move runs after show() below has put the tip on
            // screen.
            GraphTipUtils.moveGraphTipDown(graphTooltipView, plotView, handler, this);
        }
        LogUtils.d(TAG, LoggingMetaTags.TWC_TOOLTIPS, "showGraphTooltip: graphTooltipView=%s", graphTooltipView);
        if (graphTooltipView != null && !graphTooltipView.isShown()) {
            graphTooltipView.show();
        }
    }

    @Override
    public void hideGraphTooltip() {
        TwcPreconditions.checkOnMainThread();
        if (graphTooltipView != null) {
            graphTooltipView.hide();
        }
    }

    @Override
    public void selected() {
        TwcPreconditions.checkOnMainThread();
        super.selected();
        // The presenter is made in onCreateView, so selection can come before it exists.
        if (presenter != null) {
            presenter.selected();
        }
    }

    @Override
    public void deSelected() {
        TwcPreconditions.checkOnMainThread();
        super.deSelected();
        if (presenter != null) {
            presenter.deSelected();
        }
    }

    @Override
    public void refreshAds() {
        if (adAdapter != null) {
            adAdapter.refresh();
        }
    }

    @Override
    protected int getFragmentId() {
        // Layout for this tab; it must contain daily_temperature_plot, which onCreateView and
        // showGraphTooltip look up.
        return R.layout.fragment_daily;
    }
}
