/*
 * Supplies one follow-me item of the caller's search item type.
 */
package com.weather.alps.search.providers;

import com.weather.alps.search.model.SearchItem;

public interface FollowMeProvider<T extends SearchItem> {

    public T getFollowMeLocation();

}
