/*
 * Holds a list of search items together with an int error code.
 */
package com.weather.alps.search.model;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class SearchResult<SearchItemT extends SearchItem> {

    private final List<SearchItemT> results;
    private final int error;

    public SearchResult(final List<SearchItemT> results, final int error) {
        this.results = results;
        this.error = error;
    }

    public List<SearchItemT> getResults() {
        // Returns a new immutable copy on every call, so callers cannot change the stored list;
        // Guava's copyOf throws if the list or any element is null.
        return ImmutableList.copyOf(results);
    }

    public int getError() {
        return error;
    }

}
