package com.weather.alps.ads;

import android.support.v7.widget.RecyclerView;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.weather.alps.ads.config.AdUtils;

import java.util.Map;

/**
 * A PublisherAdRecyclerViewAdapter.AdPlacer which relies on {@link AdUtils}
 * for knowing where to place the ads.
 */
public final class StandardRecyclerViewAdRule extends PublisherAdRecyclerViewAdapter.AdPlacer {

    /**
     * Built from the config on first use and rebuilt only when the adapter's item count changes; a
     * config change alone does not rebuild it.
     */
    private final String adSlotName;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private final String sectionName;
    private ImmutableMap<Integer, String> cacheAdMap;
    private int cacheItemCount;

    /**
     * @param adSlotName an identifier for the {@link com.weather.alps.ads.config.AdConfig.AdSlot}
     *                   which is to be used for this rule
     * @param adapter the adapter
     * @param sectionName the simple name for the section
     */
    public StandardRecyclerViewAdRule(final String adSlotName, final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
                                      final String sectionName) {
        this.adSlotName = Preconditions.checkNotNull(adSlotName);
        this.adapter = Preconditions.checkNotNull(adapter);
        this.sectionName = Preconditions.checkNotNull(sectionName);
    }

    @Override
    public String getSectionName() {
        return sectionName;
    }

    @Override
    public Map<Integer, String> getAdPositions() {
        // Keys of the result are positions in the combined list of items and ads, not adapter
        // positions.
        final int itemCount = adapter.getItemCount();
        if (cacheAdMap != null && itemCount == cacheItemCount) {
            return cacheAdMap;
        }
        final ImmutableMap.Builder<Integer, String> adPositions = ImmutableMap.builder();
        if (AdUtils.getAdEnabled(sectionName)) {
            if (itemCount > 1) { // only want to put ads in the list if there are at least two items
                boolean noAddAfter = false;
                int count = 0;
                // Relies on the items being sorted and unique, so every key is larger than the
                // last and the builder never sees a duplicate key.
                for (final int item : AdUtils.getInsertAdBeforeItems(sectionName)) {
                    // Config items are 1-based and an ad goes before the item, so its index among
                    // the original items is item - 1. Each earlier ad shifts it by one: with {3,
                    // 6} and 10 items, the ads go at 2 and 6.
                    final int position = item - 1;
                    // A position equal to itemCount is still allowed and puts the ad directly
                    // after the last item.
                    if (itemCount < position) {
                        break;
                    } else {
                        adPositions.put(count + position, adSlotName);
                    }
                    count++;
                    // an ad was already placed after the last item
                    if (position >= itemCount) {
                        noAddAfter = true;
                        break;
                    }
                }
                // Skipped when the loop already placed an ad after the last item, so the list
                // never ends with two ads. With {3, 6} and 10 items this adds a third ad at 12.
                if (!noAddAfter && AdUtils.getInsertAdAfterLastItem(sectionName)) {
                    adPositions.put(itemCount + count, adSlotName);
                }
            }
        }
        cacheAdMap = adPositions.build();
        cacheItemCount = itemCount;
        return cacheAdMap;
    }
}
