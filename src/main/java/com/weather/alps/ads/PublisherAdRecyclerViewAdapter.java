package com.weather.alps.ads;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.weather.alps.ui.InsettableHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * RecyclerView.Adapter implementation that embeds ads within the list elements.
 */
public final class PublisherAdRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Positions in the wrapped adapter leave out ads. Positions in this adapter include them.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> originalAdapter;
    private final boolean shouldInsetSides;
    private final InsettableHolder.TopBottomInsetBehavior shouldInsetTopBottom;

    final AdPlacer adPlacer;

    private RecyclerView.AdapterDataObserver originalAdapterDataObserver;

    /**
     * @param originalAdapter     The nested RecyclerView.Adapter within this class. Cannot be null.
     * @param adPlacer            A simple interface that declares where the ad should reside in the recyclerview
     * @param shouldInsetSides    Indicates whether or not the ViewHolder contained within should inset on the sides in relation to the Recyclerview.
     * @param shouldInsetTopBottom Indicates whether or not the ViewHolder contained within should inset on the top and bottom in relation to the Recyclerview.
     */
    public PublisherAdRecyclerViewAdapter(final RecyclerView.Adapter<RecyclerView.ViewHolder> originalAdapter, final AdPlacer adPlacer, final boolean shouldInsetSides, final InsettableHolder.TopBottomInsetBehavior shouldInsetTopBottom) {
        this.originalAdapter = originalAdapter;
        this.adPlacer = adPlacer;
        // adPlacer must be set before this, because the observer's callbacks use it. Call
        // destroy() to unregister the observer.
        setupDataObserver();
        this.shouldInsetSides = shouldInsetSides;
        this.shouldInsetTopBottom = Preconditions.checkNotNull(shouldInsetTopBottom);
    }

    private void setupDataObserver() {
        originalAdapterDataObserver = new OriginalAdapterDataObserver();
        originalAdapter.registerAdapterDataObserver(originalAdapterDataObserver);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup root, final int viewType) {
        // -1 is reserved for ad rows, so the wrapped adapter must not use -1 as a view type.
        if (viewType == -1) {
            final LayoutInflater layoutInflater = LayoutInflater.from(root.getContext());
            final View adLayout = layoutInflater.inflate(2131427369, root, false);
            return new RecyclerViewAdViewHolder(adLayout, shouldInsetSides, shouldInsetTopBottom);
        } else {
            return originalAdapter.onCreateViewHolder(root, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // position counts both ads and content rows.
        if (adPlacer.hasAdAtPosition(position)) {
            final RecyclerViewAdViewHolder recyclerViewHolder2 = (RecyclerViewAdViewHolder) holder;
            adPlacer.bindAdView(recyclerViewHolder2.getAdContainer(), position);
        } else {
            // If an ad is still stored for a position that now holds content, detach and destroy
            // it before the content is bound there.
            adPlacer.removeAd(position);
            originalAdapter.onBindViewHolder(holder, adPlacer.getOriginalPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        // Counts every ad position, whether or not its ad is configured or loaded.
        return adPlacer.getAdCount() + originalAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(final int position) {
        if (adPlacer.hasAdAtPosition(position)) {
            // Must match the ad type checked in onCreateViewHolder.
            return -1;
        } else {
            return originalAdapter.getItemViewType(adPlacer.getOriginalPosition(position));
        }
    }

    public Map<Integer, String> getAdPositions() {
        return adPlacer.getAdPositions();
    }

    public void refresh() {
        adPlacer.refreshAllAds();
    }

    public void pause() {
        adPlacer.pauseAllAds();
    }

    public void destroy() {
        // Unregister so the wrapped adapter no longer holds a reference to this wrapper.
        originalAdapter.unregisterAdapterDataObserver(originalAdapterDataObserver);
        adPlacer.destroyAllAds();
    }

    /**
     * Forwards data set change notifications from the original adapter to this wrapping adapter,
     * shifting the positions by the ads placed before them.
     */
    final class OriginalAdapterDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount) {
            // Only the start position is moved into combined positions; the count is passed on
            // unchanged.
            PublisherAdRecyclerViewAdapter.this.notifyItemRangeChanged(adPlacer.originalToOffsetPosition(positionStart), itemCount);
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            PublisherAdRecyclerViewAdapter.this.notifyItemRangeInserted(adPlacer.originalToOffsetPosition(positionStart), itemCount);
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            PublisherAdRecyclerViewAdapter.this.notifyItemRangeRemoved(adPlacer.originalToOffsetPosition(positionStart), itemCount);
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            // Moves are not translated; every row is rebound instead.
            PublisherAdRecyclerViewAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * This is a relatively simple class that references the ads at certain positions within the PublisherAdRecyclerViewAdapter. It also will use AlpsAd to
     * bind a view to the correct ad.
     */
    public abstract static class AdPlacer {
        @SuppressLint("UseSparseArrays")
        private final Map<Integer, AlpsAd> adMap = new HashMap<>();
        private final Collection<AdLoadedListener> adLoadedListeners = new ArrayList<>();

        /**
         * Builds and loads an ad on its first bind, and resumes a paused ad on later binds.
         */
        void bindAdView(final ViewGroup adContainer, final int position) {
            final String slotName = getAdPositions().get(position);
            AlpsAd ad = adMap.get(position);
            // An unconfigured ad is stored and attached, but it is not loaded.
            if (ad == null) {
                ad = new AlpsAd.Builder(adContainer.getContext()).setSlotName(slotName).setSectionName(getSectionName()).setAdCount(getAdCount(position)).build();
                adMap.put(position, ad);
                if (ad.isConfigured()) {
                    ad.load();
                }
            } else if (ad.isPaused()) {
                ad.resume();
            }

            ad.attach(adContainer);
            for (final AdLoadedListener adLoadedListener : adLoadedListeners) {
                // Fires on every bind, not when the ad request finishes.
                adLoadedListener.onAdLoaded();
            }
        }

        void removeAd(final int position) {
            final AlpsAd ad = adMap.get(position);
            if (ad != null) {
                ad.detach();
                ad.destroy();
                adMap.remove(position);
            }
        }

        void refreshAllAds() {
            for (final AlpsAd ad : adMap.values()) {
                if (ad.isConfigured()) {
                    ad.load();
                }
            }
        }

        void pauseAllAds() {
            for (final AlpsAd ad : adMap.values()) {
                ad.pause();
            }
        }

        void destroyAllAds() {
            for (final AlpsAd ad : adMap.values()) {
                ad.destroy();
            }
            adMap.clear();
        }

        boolean hasAdAtPosition(final int position) {
            return getAdPositions().containsKey(position);
        }

        /**
         * Example: with ads at 2 and 5, combined position 6 becomes 6 − 2 = 4 in the wrapped
         * adapter.
         */
        int getOriginalPosition(final int position) {
            int result = position;
            for (final Integer adPosition : getAdPositions().keySet()) {
                if (adPosition <= position) {
                    --result;
                }
            }
            return result;
        }

        /**
         * Example: with ads at 2 and 5, original position 3 becomes 3 + 1 = 4.
         */
        int originalToOffsetPosition(final int position) {
            int result = position;
            for (final Integer adPosition : new TreeSet<>(getAdPositions().keySet())) {
                if (adPosition <= result) {
                    ++result;
                }
            }
            return result;
        }

        /**
         * The 1-based ordinal of the ad at this position. With ads at 2 and 5, position 5 gives 2.
         * Returns 0 when there are no ad positions.
         */
        int getAdCount(final int position) {
            int result = 0;
            if (getAdCount() == 0) {
                return result;
            }

            for (final Integer adPosition : getAdPositions().keySet()) {
                if (adPosition <= position) {
                    ++result;
                }
            }
            return result;
        }

        int getAdCount() {
            return getAdPositions().size();
        }

        /**
         * Subclasses must implement this method to return the section name used to look up the ad configuration.
         */
        public abstract String getSectionName();

        /**
         * Subclasses must implement this method to return the configured ad positions, mapped to their slot names.
         */
        public abstract Map<Integer, String> getAdPositions();

        /**
         * A listener added twice is called twice on each bind.
         */
        public void addAdLoadedListener(final AdLoadedListener adLoadedListener) {
            adLoadedListeners.add(adLoadedListener);
        }

        public interface AdLoadedListener {
            void onAdLoaded();
        }
    }
}
