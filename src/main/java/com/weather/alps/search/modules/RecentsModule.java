/*
 * Shows the user's recent search items in a RecyclerView as one header row followed by one row per
 * recent, all read live from a FavoritesProvider. The header's clear button, a swipe on a row, and
 * a row's favorite icon each change the provider's recents, then notify the adapter and the
 * SearchView, which serves as the FavoritedStatusChangedListener. Tapping a row reports it through
 * the inherited item-selection listener. Adapter position 0 is the header, so a recents index is
 * the adapter position minus one.
 */
package com.weather.alps.search.modules;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.alps.R;
import com.weather.alps.analytics.LocalyticsLocationEvent;
import com.weather.alps.search.SearchView;
import com.weather.alps.search.model.SearchItem;
import com.weather.alps.search.providers.FavoritesProvider;
import com.weather.alps.testmode.TestModeUtils;

public final class RecentsModule<SearchItemT extends SearchItem> extends DefaultSearchModule<SearchItemT> {

    /**
     * The same SearchView passed to the constructor; it is told after each removal from recents
     * and each move into favorites.
     */
    private final SearchModule.FavoritedStatusChangedListener<SearchItemT> favoritedStatusChangedListener;
    private final RecentsAdapter adapter = new RecentsAdapter();
    /**
     * Swipe handling for the list, attached to the RecyclerView in setupAdapter.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new DragListener());

    /**
     * Null until setFavoritesProvider runs, and the adapter reads it with no null check, so it
     * must be set before the list asks the adapter for rows.
     */
    private FavoritesProvider<SearchItemT> favoritesProvider;

    public RecentsModule(SearchView<SearchItemT> searchView) {
        super(searchView.getContext(), searchView);
        favoritedStatusChangedListener = searchView;
    }

    @Override
    public boolean shouldShow() {
        // Returns false when no provider is set or the provider has no recents.
        return favoritesProvider != null && !favoritesProvider.getRecents().isEmpty();
    }

    @Override
    protected void setupAdapter(RecyclerView recyclerView) {
        recyclerView.setAdapter(adapter);
        // Item animations are turned off, so removals and the clear-all refresh redraw rows with
        // no animation.
        recyclerView.setItemAnimator(null);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.notifyDataSetChanged();
    }

    public void setFavoritesProvider(FavoritesProvider<SearchItemT> favoritesProvider) {
        this.favoritesProvider = favoritesProvider;
        // Rebinds every row, since the adapter's count and rows come straight from the new
        // provider.
        adapter.notifyDataSetChanged();
    }

    private final class RecentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Any type other than 1 gets the header layout; getItemViewType returns 0 only for
            // position 0 and 1 for every other position.
            if (viewType != 1) {
                final View view = layoutInflater.inflate(R.layout.search_recents_header, parent, false);
                return new SearchRecentHeaderViewHolder(view);
            }
            final View view = layoutInflater.inflate(R.layout.search_recent_item, parent, false);
            return new SearchRecentItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0: // header
                    setupHeaderView((SearchRecentHeaderViewHolder) holder);
                    break;
                case 1: // normal result item
                    // Position 1 maps to recents index 0 because the header holds position 0.
                    final SearchItemT favorite = favoritesProvider.getRecents().get(position - 1);
                    setupRecentItemView((SearchRecentItemViewHolder) holder, favorite);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // For example, 3 recents give 4 rows: the header at 0 and the recents at 1 to 3.
            return favoritesProvider.getRecents().size() + 1; // account for header
        }

        /**
         * Takes an adapter position, not a recents index, so it subtracts one for the header.
         */
        void onRecentSwiped(int position) {
            final SearchItemT recentItem = favoritesProvider.getRecents().get(position - 1);
            favoritesProvider.removeRecent(recentItem);
            // Notifies with the adapter position, which still counts the header.
            notifyItemRemoved(position);
            favoritedStatusChangedListener.onRecentRemoved();
        }

        private void setupHeaderView(SearchRecentHeaderViewHolder holder) {
            // Runs only when the user confirms in the dialog: it clears all recents, tells the
            // listener, then redraws the whole list, which leaves only the header row.
            final DialogInterface.OnClickListener clearAllConfirmationListener = (dialog, which) -> {
                favoritesProvider.clearRecents();
                favoritedStatusChangedListener.onRecentRemoved();
                notifyDataSetChanged();
            };
            // The null negative listener means Cancel closes the dialog and changes nothing.
            holder.clearButton.setOnClickListener(view -> new AlertDialog.Builder(view.getContext())
                    .setMessage(R.string.search_clear_all_recents_confirmation_message)
                    .setPositiveButton(R.string.search_clear_all_recents_confirm_button, clearAllConfirmationListener)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show());
        }

        @SuppressLint("SetTextI18n")
        private void setupRecentItemView(SearchRecentItemViewHolder vh, final SearchItemT recentItem) {
            vh.name.setText(recentItem.getName());

            // click on item
            vh.itemView.setOnClickListener(view -> {
                // The item is passed to addRecent before the selection is reported, with
                // isNewRegion false and SearchBy.RECENT because the row comes from recents.
                favoritesProvider.addRecent(recentItem);
                getItemSelectionListener().onItemSelected(recentItem, false, LocalyticsLocationEvent.SearchBy.RECENT);
            });

            // click on favorite button
            vh.favoriteIcon.setOnClickListener(view -> {
                // When favorites are full nothing changes and a short toast is shown. Otherwise
                // the item moves from recents to favorites, the listener is told, and the row is
                // removed at the holder's current adapter position rather than the position it was
                // bound at.
                if (!favoritesProvider.isFavoritesFull()) {
                    favoritesProvider.addFavorite(recentItem);
                    favoritesProvider.removeRecent(recentItem);
                    favoritedStatusChangedListener.onItemFavorited(recentItem);
                    notifyItemRemoved(vh.getAdapterPosition());
                } else {
                    Toast.makeText(getContext(), R.string.search_favorites_full_toast, Toast.LENGTH_SHORT).show();
                }
            });

            // The coordinates row is visible only in test mode, though its text is set either way.
            vh.testModeLatlng.setVisibility(TestModeUtils.isTestMode() ? View.VISIBLE : View.GONE);
            vh.testModeLatlng.setText("Position: " + recentItem.getLatitude() + ", " + recentItem.getLongitude());
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 0 : 1;
        }
    }

    private final class DragListener extends ItemTouchHelper.SimpleCallback {

        DragListener() {
            // Zero drag and zero swipe flags by default; getSwipeDirs grants swipes row by row.
            super(0, 0);
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only item rows the provider says can be deleted get left and right swipes; the
            // header and all other rows fall through to the default from the zero flags. The index
            // is range-checked because the adapter position may be stale or -1 (NO_POSITION):
            // adapter position 3 maps to recents index 2 only if at least 3 recents remain.
            if (viewHolder instanceof SearchRecentItemViewHolder) {
                final int position = viewHolder.getAdapterPosition() - 1;
                if (position >= 0 && position < favoritesProvider.getRecents().size()) {
                    final SearchItemT item = favoritesProvider.getRecents().get(position);
                    if (favoritesProvider.canDeleteRecent(item)) {
                        return ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    }
                }
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // not supported
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Either direction deletes the recent; the direction is not used.
            adapter.onRecentSwiped(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Holds the name, favorite icon and test-mode coordinates views of one recent row.
     */
    private static final class SearchRecentItemViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final ImageView favoriteIcon;
        final TextView testModeLatlng;

        SearchRecentItemViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            favoriteIcon = itemView.findViewById(R.id.favorite_icon);
            testModeLatlng = itemView.findViewById(R.id.test_mode_latlng);
        }

        @Override
        public String toString() {
            return super.toString() + " : SearchRecentItemViewHolder{" +
                    "}";
        }
    }

    private static final class SearchRecentHeaderViewHolder extends RecyclerView.ViewHolder {
        final Button clearButton;

        SearchRecentHeaderViewHolder(View itemView) {
            super(itemView);
            clearButton = itemView.findViewById(R.id.clear_button);
        }

        @Override
        public String toString() {
            return super.toString() + " : SearchRecentHeaderViewHolder{" +
                    "}";
        }
    }
}
