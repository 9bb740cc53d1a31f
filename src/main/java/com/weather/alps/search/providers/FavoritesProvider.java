/*
 * Declares the operations a search screen uses to read, add, remove and reorder two lists of one
 * search item type, recents and favorites, plus checks on membership, capacity and deletability;
 * implementations choose the storage.
 */
package com.weather.alps.search.providers;

import android.content.Context;

import com.weather.alps.search.model.SearchItem;

import java.util.List;

public interface FavoritesProvider<T extends SearchItem> {

    public List<T> getRecents();

    public List<T> getFavorites();

    public void addRecent(T searchItem);

    public void addFavorite(T searchItem);

    public void removeRecent(T searchItem);

    public void removeFavorite(Context context, T searchItem);

    public boolean isFavorite(T searchItem);

    public boolean isRecent(T searchItem);

    public void moveFavorite(int from, int to);

    public boolean isFavoritesFull();

    public void clearRecents();

    public boolean canDeleteRecent(T item);
}
