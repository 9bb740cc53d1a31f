/*
 * Lists search results supplied by setData in a RecyclerView, one row per item with no header.
 * Tapping a row records it as a recent in the FavoritesProvider when one is set, then reports the
 * selection through the inherited item-selection listener, flagged as a new region when the item
 * was neither a favorite nor a recent.
 */
package com.weather.alps.search.modules;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weather.alps.R;
import com.weather.alps.analytics.LocalyticsLocationEvent;
import com.weather.alps.search.SearchView;
import com.weather.alps.search.model.SearchItem;
import com.weather.alps.search.providers.FavoritesProvider;
import com.weather.alps.testmode.TestModeUtils;

import java.util.Collections;
import java.util.List;

public final class ResultsModule<SearchItemT extends SearchItem> extends DefaultSearchModule<SearchItemT> {
    private final SearchResultsAdapter adapter = new SearchResultsAdapter();

    /**
     * May stay null; the click handler then skips recents and treats each tapped item as a new
     * region.
     */
    FavoritesProvider<SearchItemT> favoritesProvider;

    private String currentQuery = "";
    /**
     * Starts empty so the adapter reports zero rows before any data arrives.
     */
    List<SearchItemT> results = Collections.emptyList();

    public ResultsModule(SearchView<SearchItemT> searchView) {
        super(searchView.getContext(), searchView);
    }

    @Override
    protected void setupAdapter(RecyclerView recyclerView) {
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void setFavoritesProvider(FavoritesProvider<SearchItemT> favoritesProvider) {
        // Does not redraw the list; the provider is read only when a row is tapped.
        this.favoritesProvider = favoritesProvider;
    }

    public void setData(String query, List<SearchItemT> results) {
        this.currentQuery = query;
        this.results = results;
        adapter.notifyDataSetChanged();
    }

    public void clearData() {
        // Only the list is reset; currentQuery keeps its last value.
        this.results = Collections.emptyList();
        adapter.notifyDataSetChanged();
    }

    final class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchResultsItemViewHolder> {

        @Override
        public SearchResultsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            final View view = layoutInflater.inflate(R.layout.search_result_item, parent, false);
            return new SearchResultsItemViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(SearchResultsItemViewHolder holder, int position) {
            final SearchItemT item = results.get(position);
            String strName = item.getName();
            holder.name.setText(strName);
            holder.itemView.setOnClickListener(view -> {
                // Stays true when no provider is set.
                boolean isNewRegion = true;

                if (favoritesProvider != null) {
                    // The favorite and recent checks run before addRecent, so they see the
                    // provider as it was before this tap.
                    isNewRegion = !favoritesProvider.isFavorite(item)
                            && !favoritesProvider.isRecent(item);

                    favoritesProvider.addRecent(item);
                }
                getItemSelectionListener().onItemSelected(item, isNewRegion, LocalyticsLocationEvent.SearchBy.AUTO_SUGGEST);
            });

            // The coordinates row is visible only in test mode, though its text is set either way.
            holder.testModeLatlng.setVisibility(TestModeUtils.isTestMode() ? View.VISIBLE : View.GONE);
            holder.testModeLatlng.setText("Position: " + item.getLatitude() + ", " + item.getLongitude());
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        final class SearchResultsItemViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView testModeLatlng;

            SearchResultsItemViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                testModeLatlng = itemView.findViewById(R.id.test_mode_latlng);
            }

            @Override
            public String toString() {
                return super.toString() + " : SearchResultsItemViewHolder{" +
                        "name=" + name +
                        ", testModeLatlng=" + testModeLatlng +
                        "}";
            }
        }
    }
}
