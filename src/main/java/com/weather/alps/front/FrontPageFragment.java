package com.weather.alps.front;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.weather.alps.R;
import com.weather.alps.ads.PublisherAdRecyclerViewAdapter;
import com.weather.alps.analytics.LocalyticsBaseEvent;
import com.weather.alps.analytics.LocalyticsHandler;
import com.weather.alps.analytics.LocalyticsTags;
import com.weather.alps.gradient.BackgroundInfo;
import com.weather.alps.plot.TwcTemperaturePlot;
import com.weather.alps.ui.InsetItemDecoration;
import com.weather.alps.ui.InsettableHolder;
import com.weather.alps.ui.OnLastUpdatedListener;
import com.weather.alps.ui.Selectable;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

/**
 * The base of the front page's tabs. Its layout ({@link #getFragmentId()}) holds {@code tab_content}
 * (the content, faded while paging) with the {@code tab_list} RecyclerView in it, {@code tab_no_data}
 * (shown instead of the content when there is no data), and may hold {@code last_updated} (a
 * TextView) and {@code conditions_summary} (see {@link ConditionsSummaryModuleViewHolder}).
 * <p>
 * While the tab is visible to the user it collects a page event ({@link #getEvent()}), posted when
 * it stops being visible.
 *
 * @param <EventT> the tab's page event
 */
public abstract class FrontPageFragment<EventT extends LocalyticsBaseEvent> extends Fragment
        implements Selectable, OnLastUpdatedListener, LocalyticsTags.ScreenNameProvider {

    protected final String TAG = LogUtils.getTag(getClass());

    protected View root;
    protected RecyclerView listView;
    protected LinearLayoutManager linearLayoutManager;
    /** Set by the subclass once it builds its list. */
    protected PublisherAdRecyclerViewAdapter adAdapter;
    /**
     * Rows move when an ad comes in, so their insets are worked out again: after the layout pass,
     * since ads are bound during one.
     */
    protected final PublisherAdRecyclerViewAdapter.AdPlacer.AdLoadedListener adLoadedListener =
            () -> listView.post(listView::invalidateItemDecorations);
    /** Null when the layout has no conditions summary. */
    @Nullable
    protected ConditionsSummaryModuleViewHolder conditionsSummaryModuleViewHolder;
    /** The page event while the tab is visible to the user, else null. */
    @Nullable
    protected EventT frontPageEvent;
    protected boolean visibleToUser;

    @Nullable
    private BackgroundInfo lastBackground;
    @Nullable
    private String lastUpdated;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        root = inflater.inflate(getFragmentId(), container, false);
        listView = root.findViewById(R.id.tab_list);
        linearLayoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(linearLayoutManager);
        listView.addItemDecoration(new InsetItemDecoration(getResources().getDimensionPixelSize(R.dimen.front_page_list_padding),
                getResources().getDimensionPixelSize(R.dimen.front_page_list_margin), InsettableHolder.TopBottomInsetBehavior.TOP_FIRST_BOTTOM_LAST));

        final View summary = root.findViewById(R.id.conditions_summary);
        if (summary != null) {
            conditionsSummaryModuleViewHolder = new ConditionsSummaryModuleViewHolder(summary);
        }
        showLastUpdated();
        return root;
    }

    /**
     * Shows the content, or the no-data view in its place.
     */
    protected void toggleDataDisplay(final boolean hasData) {
        root.findViewById(R.id.tab_content).setVisibility(hasData ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.tab_no_data).setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLastUpdated(final String lastUpdated) {
        this.lastUpdated = lastUpdated;
        showLastUpdated();
    }

    private void showLastUpdated() {
        final TextView lastUpdatedText = root == null ? null : root.findViewById(R.id.last_updated);
        if (lastUpdatedText != null && lastUpdated != null) {
            lastUpdatedText.setText(lastUpdated);
        }
    }

    @Nullable
    protected BackgroundInfo getLastBackground() {
        return lastBackground;
    }

    protected void setLastBackground(@Nullable final BackgroundInfo lastBackground) {
        this.lastBackground = lastBackground;
    }

    /**
     * @return a new page event for a visit to this tab, or null for none
     */
    @Nullable
    protected abstract EventT getEvent();

    @LayoutRes
    protected abstract int getFragmentId();

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser == visibleToUser) {
            return;
        }
        visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            frontPageEvent = getEvent();
        } else if (frontPageEvent != null) {
            frontPageEvent.postTo(LocalyticsHandler.getInstance());
            frontPageEvent = null;
        }
        visibilityChanged(isVisibleToUser);
    }

    /**
     * Called when the tab becomes visible to the user or stops being visible.
     */
    protected void visibilityChanged(final boolean visible) {
    }

    /**
     * The tab became the front page's current tab: its screen is tagged.
     */
    @Override
    public void selected() {
        LocalyticsHandler.getInstance().tagScreen(getLocalyticsScreen());
    }

    @Override
    public void deSelected() {
        LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "deSelected");
    }

    @Override
    public LocalyticsTags.ScreenName getLocalyticsScreen() {
        return LocalyticsTags.ScreenName.FRONT_PAGE;
    }

    /**
     * Notes in the log each time the user scrolls to the end of the adapter's rows.
     */
    protected final class ScrolledToBottomListener extends RecyclerView.OnScrollListener {
        private final RecyclerView.Adapter<?> adapter;
        private boolean atBottom;

        public ScrolledToBottomListener(final RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            final boolean bottom = !recyclerView.canScrollVertically(1) && adapter.getItemCount() > 0;
            if (bottom && !atBottom) {
                LogUtils.d(TAG, LoggingMetaTags.TWC_UI, "onScrolled: reached the bottom, itemCount=%s", adapter.getItemCount());
            }
            atBottom = bottom;
        }
    }

    /**
     * Keeps a drag on a tab's plot from pulling the page to refresh: the pull-to-refresh layout
     * around the tab is off from the first move until the touch ends.
     */
    protected abstract class PlotSwipeRefreshInteractionListener implements TwcTemperaturePlot.InteractionListener {
        @Override
        public void onScroll() {
            setSwipeRefreshEnabled(false);
        }

        @Override
        public void onEnd() {
            setSwipeRefreshEnabled(true);
        }

        private void setSwipeRefreshEnabled(final boolean enabled) {
            for (ViewParent parent = root == null ? null : root.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof SwipeRefreshLayout) {
                    ((SwipeRefreshLayout) parent).setEnabled(enabled);
                    return;
                }
            }
        }
    }
}
