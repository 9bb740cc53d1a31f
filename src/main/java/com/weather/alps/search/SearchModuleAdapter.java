/*
 * Adapts an ordered list of search modules, one row per module, to a RecyclerView. Each module
 * reports its view type, and onCreateViewHolder maps type 0 to the default module layout and type
 * 1 to the follow-me layout. Binding is delegated to the module's updateModule. addModule skips
 * modules whose shouldShow is false, and for a module already in the list it only refreshes that
 * row instead of adding a duplicate.
 */
package com.weather.alps.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weather.alps.search.modules.DefaultSearchModule;
import com.weather.alps.search.modules.FollowMeModule;
import com.weather.alps.search.modules.SearchModule;

import java.util.ArrayList;
import java.util.List;

final class SearchModuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<SearchModule<?>> modules = new ArrayList<>();

    @Override
    public int getItemViewType(int position) {
        return modules.get(position).getItemViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than 0 or 1 throws, so every module must report one of these two
        // types.
        switch (viewType) {
            case 0:
                View defaultSearchModule = inflater.inflate(2131427458, parent, false);
                return new DefaultSearchModule.DefaultViewHolder(defaultSearchModule);
            case 1:
                View followMeViewHolder = inflater.inflate(2131427451, parent, false);
                return new FollowMeModule.FollowMeViewHolder(followMeViewHolder);
            default:
                throw new IllegalArgumentException("Unknown module view type " + viewType);
        }
    }

    /**
     * The raw cast is needed because the list holds wildcard-typed modules, while updateModule
     * takes the holder for that module's type.
     */
    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SearchModule) modules.get(position)).updateModule(holder);
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
    void addModule(SearchModule module) {
        addModule(modules.size(), module);
    }

    @SuppressWarnings("RawUseOfParameterizedType")
    void addModule(int position, SearchModule module) {
        if (!module.shouldShow()) {
            return;
        }
        // Uses equals through List.indexOf. When the module is already present, the requested
        // position is ignored and its existing row is refreshed instead.
        int existingIndex = SearchModuleAdapter.this.indexOf(module);
        if (modules.contains(module)) {
            SearchModuleAdapter.this.notifyItemChanged(existingIndex);
            return;
        }
        // The position must lie between 0 and the current size, or List.add throws.
        modules.add(position, module);
        notifyItemInserted(position);
    }

    void addModules(SearchModule... modules) {
        for (SearchModule module : modules) {
            addModule(module);
        }
    }

    void removeModule(SearchModule module) {
        int position = modules.indexOf(module);
        if (position >= 0) {
            modules.remove(position);
            notifyItemRemoved(position);
        }
    }

    void clear(boolean animated) {
        if (animated) {
            // Removes from the end, one item at a time, so that earlier indices stay valid and the
            // item animator receives a separate removal for each row.
            while (!modules.isEmpty()) {
                int index = modules.size() - 1;
                modules.remove(index);
                notifyItemRemoved(index);
            }
        } else {
            // A single full refresh with no per-item animation.
            modules.clear();
            notifyDataSetChanged();
        }
    }

    void updateModules() {
        notifyDataSetChanged();
    }

    @SuppressWarnings("RawUseOfParameterizedType")
    int indexOf(SearchModule module) {
        return modules.indexOf(module);
    }
}
