/*
 * Base class for search modules that show their items as a vertical list inside one row's
 * RecyclerView. updateModule configures the holder's list only once, with a linear layout, a
 * divider decoration tied to R.id.icon, and nested scrolling turned off. It then calls the
 * subclass's setupAdapter on every update. Subclasses reach the selection listener given at
 * construction through getItemSelectionListener.
 */
package com.weather.alps.search.modules;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.weather.alps.search.model.SearchItem;
import com.weather.alps.ui.SimpleItemDivider;
import com.weather.privacy.R;

public abstract class DefaultSearchModule<SearchItemT extends SearchItem> extends SearchModule<DefaultSearchModule.DefaultViewHolder> {

    private final ItemSelectionListener<SearchItemT> itemSelectionListener;

    DefaultSearchModule(@NonNull final Context context,
                        @NonNull final ItemSelectionListener<SearchItemT> itemSelectionListener) {
        super(context);
        this.itemSelectionListener = itemSelectionListener;
    }

    @Override
    public void updateModule(final DefaultViewHolder holder) {
        // A null layout manager marks a list that is not yet configured. Checking it keeps a
        // reused holder from getting another divider decoration on each update.
        if (holder.getList().getLayoutManager() == null) {
            final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.divider);
            final SimpleItemDivider simpleItemDivider = new SimpleItemDivider(drawable, R.id.icon);
            holder.getList().setLayoutManager(new LinearLayoutManager(getContext()));
            holder.getList().addItemDecoration(simpleItemDivider);
            // The inner list is kept out of nested scrolling with its parent container.
            ViewCompat.setNestedScrollingEnabled(holder.getList(), false);
        }
        // Runs on every update, including the first, after the list is configured.
        setupAdapter(holder.getList());
    }

    /**
     * This is where sub classes should call setAdapter() on list
     * @param list list is guaranteed to already have LayoutManager and ItemDecoration
     */
    protected abstract void setupAdapter(RecyclerView list);

    ItemSelectionListener<SearchItemT> getItemSelectionListener() {
        return itemSelectionListener;
    }

    public static final class DefaultViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView list;

        public DefaultViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain a RecyclerView with the id list.
            list = itemView.findViewById(R.id.list);
        }

        public RecyclerView getList() {
            return list;
        }

        @Override public String toString() {
            return "DefaultViewHolder{" +
                    "list=" + list +
                    '}';
        }
    }
}
