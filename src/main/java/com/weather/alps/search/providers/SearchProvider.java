/*
 * Runs a search query off the main thread and reports the outcome to a registered listener.
 * doSearch cancels any running task, then starts an AsyncTask whose background step calls the
 * subclass's getSearchResults. The result, or the cancellation, is then delivered on the UI thread
 * through the listener. Only one task is held at a time, in searchTask, so a new query replaces
 * the previous one rather than running alongside it.
 */
package com.weather.alps.search.providers;

import android.os.AsyncTask;

import com.weather.alps.search.model.SearchError;
import com.weather.alps.search.model.SearchItem;
import com.weather.alps.search.model.SearchResult;
import com.weather.util.log.LogUtils;
import com.weather.util.log.LoggingMetaTags;

import java.util.List;

public abstract class SearchProvider<SearchItemT extends SearchItem> {

    private SearchTask<SearchItemT> searchTask;
    private OnSearchResultsLoadedListener<SearchItemT> onSearchResultsLoadedListener;

    /**
     * The listener is captured when the task is created, so a listener set after doSearch does not
     * receive that search's result.
     */
    public void doSearch(String query) {
        cancelSearch();
        searchTask = new SearchTask<>(query, this, onSearchResultsLoadedListener);
        searchTask.execute();
    }

    public void cancelSearch() {
        if (searchTask != null) {
            // cancel(true) may interrupt the background thread, and AsyncTask then calls
            // onCancelled instead of onPostExecute, so the listener sees onSearchCancelled rather
            // than stale results.
            searchTask.cancel(true);
        }
        searchTask = null;
    }

    /**
     * Called on the AsyncTask background thread, so implementations may block on network I/O but
     * must not touch views.
     */
    public abstract SearchResult<SearchItemT> getSearchResults(final String query);

    public void setOnSearchResultsLoadedListener(OnSearchResultsLoadedListener<SearchItemT> l) {
        this.onSearchResultsLoadedListener = l;
    }

    private static final class SearchTask<SearchItemT extends SearchItem>
            extends AsyncTask<Void, Void, SearchResult<SearchItemT>> {
        private static final String LOG_TAG = "SearchTask";
        private final String query;
        SearchProvider<SearchItemT> searchProvider;
        OnSearchResultsLoadedListener<SearchItemT> onSearchResultsLoadedListener;
        /**
         * Set when the task is constructed, so the elapsed times in the logs include the wait
         * before the background step starts.
         */
        private final long start = System.currentTimeMillis();

        SearchTask(String query,
                          SearchProvider<SearchItemT> searchProvider,
                          OnSearchResultsLoadedListener<SearchItemT> onSearchResultsLoadedListener) {
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_DAL_NET, "init: query=%s", query);
            this.query = query;
            this.searchProvider = searchProvider;
            this.onSearchResultsLoadedListener = onSearchResultsLoadedListener;
        }

        @Override
        protected SearchResult<SearchItemT> doInBackground(Void... params) {
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_DAL_NET, "doInBackground: query=%s, elapsed=%s", query, (System.currentTimeMillis() - start));
            return searchProvider.getSearchResults(query);
        }

        @Override
        protected void onPostExecute(SearchResult<SearchItemT> searchResult) {
            LogUtils.d(LOG_TAG, LoggingMetaTags.TWC_DAL_NET, "onPostExecute: searchResult=%s, elapsed=%s", searchResult, (System.currentTimeMillis() - start));

            if(onSearchResultsLoadedListener != null) {
                // Only VALID and NO_CONNECTIVITY are routed; any other error code reaches neither
                // callback.
                switch(searchResult.getError()) {
                    case SearchError.VALID:

                        onSearchResultsLoadedListener.onSearchResultsLoaded(query,
                                searchResult.getResults());
                        break;

                    case SearchError.NO_CONNECTIVITY:

                        onSearchResultsLoadedListener.onSearchError(query, searchResult.getError());
                        break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            if(onSearchResultsLoadedListener != null) {
                onSearchResultsLoadedListener.onSearchCancelled();
            }
        }

    }

    public interface OnSearchResultsLoadedListener<SearchItemT extends SearchItem> {
        public void onSearchCancelled();

        public void onSearchResultsLoaded(String query, List<SearchItemT> searchItems);

        public void onSearchError(String query, int error);

    }

}
