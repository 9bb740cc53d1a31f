/*
 * Base for search modules: holds the Context given at construction and gives defaults of view type
 * 0 and always shown, which subclasses may override, while each must implement updateModule. It
 * also declares the callbacks modules use to report recent and favorite changes and item
 * selection.
 */
package com.weather.alps.search.modules;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.weather.alps.search.model.SearchItem;

public abstract class SearchModule<ViewHolderT extends RecyclerView.ViewHolder> {
    private final Context context;

    SearchModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getItemViewType() {
        return 0;
    }

    public boolean shouldShow() {
        return true;
    }

    public abstract void updateModule(ViewHolderT viewHolder);

    public interface FavoritedStatusChangedListener<SearchItemT extends SearchItem> {
        void onRecentRemoved();

        void onItemFavorited(SearchItemT freshUnfavorite);

        void onItemUnfavorited(SearchItemT freshUnfavorite);
    }

    public interface ItemSelectionListener<SearchItemT extends SearchItem> {
        void onItemSelected(SearchItemT item, boolean isNewRegion, int searchBy);

        void endSearch();
    }
}
