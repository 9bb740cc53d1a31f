/*
 * Shows the favorite locations as a list that can be reordered by dragging. setupAdapter attaches
 * a single FavoritesAdapter and an ItemTouchHelper to the list. The adapter reads every row and
 * the row count from favoritesProvider and weatherInfoProvider, so setProviders must be called
 * before the list binds; shouldShow stays false until favorites exist. Dragging a row up or down
 * moves that favorite in the provider. Tapping a row reports a selection through the SearchView.
 * Tapping the favorite icon removes the favorite, adds it to recents and notifies the SearchView.
 */
package com.weather.alps.search.modules;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.weather.privacy.R;
import com.weather.alps.analytics.LocalyticsLocationEvent;
import com.weather.alps.search.SearchView;
import com.weather.alps.search.model.SearchItem;
import com.weather.alps.search.providers.FavoritesProvider;
import com.weather.alps.search.providers.WeatherInfoProvider;
import com.weather.alps.testmode.TestModeUtils;

public final class FavoritesModule<SearchItemT extends SearchItem> extends DefaultSearchModule<SearchItemT> {

    @Nullable FavoritesProvider<SearchItemT> favoritesProvider;
    @Nullable WeatherInfoProvider<SearchItemT> weatherInfoProvider;
    /**
     * One adapter instance is kept for the module's lifetime, so setProviders can refresh whatever
     * list it is attached to.
     */
    final FavoritesModule<SearchItemT>.FavoritesAdapter adapter = new FavoritesAdapter();
    /**
     * Receives onItemUnfavorited after the favorite icon removes a row.
     */
    final FavoritedStatusChangedListener<SearchItemT> favoritedStatusChangedListener;
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new DragListener());
    
    public FavoritesModule(@NonNull final SearchView<SearchItemT> searchView) {
        super(searchView.getContext(), searchView);
        this.favoritedStatusChangedListener = searchView;
    }

    @Override
    public boolean shouldShow() {
        // Hidden while there is no provider or the provider has no favorites.
        return favoritesProvider != null && !favoritesProvider.getFavorites().isEmpty();
    }

    @Override
    protected void setupAdapter(final RecyclerView list) {
        list.setAdapter(adapter);

        // Disable item animations.
        list.setItemAnimator(null);

        // ItemTouchHelper ignores a second attach to the same list and detaches from a previous
        // one, so calling this on every update does not stack touch handlers.
        itemTouchHelper.attachToRecyclerView(list);
        // Rebinds every row so temperatures, clocks and icons reflect the current provider data.
        adapter.notifyDataSetChanged();
    }

    public void setProviders(FavoritesProvider<SearchItemT> favoritesProvider,
                             WeatherInfoProvider<SearchItemT> weatherInfoProvider) {
        this.favoritesProvider = favoritesProvider;
        this.weatherInfoProvider = weatherInfoProvider;
        // Refreshes any attached list so it reads its rows from the new providers.
        this.adapter.notifyDataSetChanged();
    }

    private final class DragListener extends  ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            // Vertical drag only, and no swipe directions are allowed.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        /**
         * Left empty because getMovementFlags allows no swipe.
         */
        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir) {

        }

        @Override
        public boolean onMove(final RecyclerView recyclerView,
                              final RecyclerView.ViewHolder viewHolder,
                              final RecyclerView.ViewHolder target) {
            final int oldPos = viewHolder.getAdapterPosition();
            final int newPos = target.getAdapterPosition();
            final int numFavorites = FavoritesModule.this.favoritesProvider.getFavorites().size();
            // Moves that start or end at or past the favorites count are refused. For example,
            // with 3 favorites, dragging row 1 onto row 3 gives newPos 3 >= 3, so the method
            // returns false and nothing moves.
            if (oldPos >= numFavorites || newPos >= numFavorites) {
                return false;
            }

            FavoritesModule.this.adapter.onItemMove(oldPos, newPos);
            // Returning true tells ItemTouchHelper that the move was applied.
            return true;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Clamps the vertical drag offset so the dragged row cannot go past the list's bottom.
            // Example: row top 100, height 80, list height 400, dY 250 gives topY 350 and bottomY
            // 430 > 400, so dY becomes 400 - 80 - 100 = 220 and the row's bottom sits at 400. When
            // topY falls below 0, dY becomes 0, so the row is drawn at its laid-out spot rather
            // than at the top edge.
            final float topY = viewHolder.itemView.getTop() + dY;
            final float bottomY = topY + viewHolder.itemView.getHeight();
            if (topY < 0) {
                dY = 0;
            } else if (bottomY > recyclerView.getHeight()) {
                dY = recyclerView.getHeight() - viewHolder.itemView.getHeight() - viewHolder.itemView.getTop();
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    private final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesModule<SearchItemT>.FavoritesAdapter.SearchFavoritesItemViewHolder> {

        @NonNull
        @Override
        public SearchFavoritesItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

            // attachToRoot is false because RecyclerView adds the row view itself.
            final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_favorite_item, parent, false);
            return new SearchFavoritesItemViewHolder(rowView);

        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final SearchFavoritesItemViewHolder holder, final int position) {
            // The position indexes directly into the provider's list, the same list that
            // getItemCount measures.
            final SearchItemT searchItem = FavoritesModule.this.favoritesProvider.getFavorites().get(position);
            holder.name.setText(searchItem.getName());

            holder.temperature.setText(FavoritesModule.this.weatherInfoProvider.getCurrentTemperature(searchItem).formatShort());
            final String localIanaTimeZone = FavoritesModule.this.weatherInfoProvider.getLocalIanaTimezone(searchItem);
            // A null time zone hides the clock. TextClock accepts null in setTimeZone and then
            // uses the device's zone.
            holder.localTime.setVisibility(localIanaTimeZone == null ? View.GONE: View.VISIBLE);
            holder.localTime.setTimeZone(localIanaTimeZone);
            // A tap reports the item with false as the second argument and FAVORITE as how it was
            // found.
            holder.itemView.setOnClickListener(v -> FavoritesModule.this.getItemSelectionListener().onItemSelected(searchItem, false, LocalyticsLocationEvent.SearchBy.FAVORITE));

            holder.favoriteIcon.setOnClickListener(v -> {
                FavoritesModule.this.favoritesProvider.removeFavorite(FavoritesModule.this.getContext(), searchItem);
                FavoritesModule.this.favoritesProvider.addRecent(searchItem);
                FavoritesModule.this.favoritedStatusChangedListener.onItemUnfavorited(searchItem);
                // Order on unfavorite: remove from favorites, add to recents, notify the
                // SearchView, then remove the row. The holder's current adapter position is used
                // because earlier drags or removals may have shifted the row away from the
                // position it was bound at.
                notifyItemRemoved(holder.getAdapterPosition());
            });
            // mutate() gives this row its own drawable state, so the color filter applied when the
            // icon arrives tints only this row's background. checkNotNull fails fast if the
            // resource cannot be loaded.
            final Drawable drawable = Preconditions.checkNotNull(ContextCompat.getDrawable(FavoritesModule.this.getContext(), R.drawable.og_wallpaper_4)).mutate();
            holder.weatherBackground.setBackground(drawable);
            if (FavoritesModule.this.weatherInfoProvider != null) {
                // Shows the default icon first, so a reused row does not keep the previous
                // location's icon until the fetch returns.
                holder.weatherIcon.setImageDrawable(FavoritesModule.this.weatherInfoProvider.getDefaultIcon());
                // When the icon data arrives, the background is tinted with its color and the icon
                // is swapped in.
                FavoritesModule.this.weatherInfoProvider.fetchIconData(searchItem, (color, icon) -> {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    holder.weatherIcon.setImageDrawable(icon);
                });
            }

            // Coordinates are visible only in test mode, but the text is set on every bind.
            holder.testModeLatlng.setVisibility(TestModeUtils.isTestMode()
                    ? View.VISIBLE : View.GONE);
            holder.testModeLatlng.setText("Position: " + searchItem.getLatitude() + ", " + searchItem.getLongitude());
        }

        void onItemMove(int fromPosition, int toPosition) {
            // The provider's order is changed before notifying, so any rebind reads the new order.
            FavoritesModule.this.favoritesProvider.moveFavorite(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the provider, so the providers must be set before the
            // list asks for it.
            return FavoritesModule.this.favoritesProvider.getFavorites().size();
        }

        final class SearchFavoritesItemViewHolder extends RecyclerView.ViewHolder {

            final ImageView weatherIcon;
            final ImageView weatherBackground;
            final TextView name;
            final ImageButton favoriteIcon;
            final TextView testModeLatlng;
            final TextView temperature;
            final TextClock localTime;

            /**
             * Looks up every view by id once per holder, from the search_favorite_item layout.
             */
            SearchFavoritesItemViewHolder(@NonNull final View itemView) {
                super(itemView);
                weatherIcon = itemView.findViewById(R.id.weatherIcon);
                weatherBackground = itemView.findViewById(R.id.weatherBackground);
                name = itemView.findViewById(R.id.name);
                favoriteIcon = itemView.findViewById(R.id.favoriteIcon);
                testModeLatlng = itemView.findViewById(R.id.testModeLatlng);
                temperature = itemView.findViewById(R.id.temperature);
                localTime = itemView.findViewById(R.id.localTime);
            }

            @Override
            public String toString() {
                return super.toString() + " : SearchFavoritesItemViewHolder{" +
                        "weatherIcon=" + weatherIcon +
                        ", weatherBackground=" + weatherBackground +
                        ", name=" + name +
                        ", favoriteIcon=" + favoriteIcon +
                        ", testModeLatlng=" + testModeLatlng +
                        ", temperature=" + temperature +
                        ", localTime=" + localTime +
                        '}';
            }
        }
    }

}
