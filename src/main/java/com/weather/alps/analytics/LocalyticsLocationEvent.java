/*
 * Builds the attribute map for a location event: counts of recent and favourite locations, yes/no
 * flags for the search methods used, and the previous screen. Callers set the flags through
 * setSearchByAttributes before the map is generated. Flags are only ever set to true and never
 * cleared, so repeated calls on one instance accumulate. The counts and the previous screen are
 * read when generateEventMap runs.
 */
package com.weather.alps.analytics;

import android.support.v4.util.ArrayMap;

import com.weather.dal2.locations.FixedLocations;
import com.weather.dal2.locations.RecentLocations;

import java.util.Map;

public final class LocalyticsLocationEvent extends LocalyticsBaseEvent {

    private boolean searchByRecent;
    private boolean searchByFavorite;
    private boolean searchByAutoSuggest;
    
    /**
     * FOLLOW_ME and any unlisted value fall through the switch and change no flag.
     */
    public void setSearchByAttributes(final int searchBy) {
        switch (searchBy) {
            case SearchBy.RECENT:
                searchByRecent = true;
                break;
            case SearchBy.FAVORITE:
                searchByFavorite = true;
                break;
            case SearchBy.AUTO_SUGGEST:
                searchByAutoSuggest = true;
                break;
        }
    }

    private enum LocationEvent implements Attribute {
        RECENT_COUNT("recent search count"),
        FAVORITE_COUNT("favorite list count"),
        SEARCH_BY_RECENT("search by recent searches"), 
        SEARCH_BY_FAVORITE("search by favorite searches"), 
        SEARCH_BY_AUTOSUGGEST("search by autosuggest searches"),
        PREVIOUS_SCREEN("previous screen");

        private final String name;
        
        private LocationEvent(final String name) {
            this.name = name;
        }
        
        @Override
        public String getName() {
            return this.name;
        }
    }
    
    /**
     * Intentional pseudo enum of the ways a location can be searched for.
     */
    public static final class SearchBy {
        /**
         * Holds only int constants; the protected constructor stops outside code from
         * instantiating it.
         */
        protected SearchBy() {}
        
        public static final int RECENT = 1;
        public static final int FAVORITE = 2;
        public static final int AUTO_SUGGEST = 3;
        public static final int FOLLOW_ME = 4;
    }
    
    @Override
    protected LocalyticsEvent getEvent() {
        return LocalyticsEvent.LOCATION;
    }

    @Override
    protected Map<Attribute, String> generateEventMap() {
        // Sizes are taken from the current recent and favourite lists at map-generation time and
        // stored as decimal strings, e.g. 3 recents become "3".
        final String recentsString = String.valueOf(RecentLocations.getInstance().getRecentLocations().size());
        final String favoritesString = String.valueOf(FixedLocations.getInstance().viewLocations().size());
        // getName is called directly on the handler's last screen.
        final String previousScreen = LocalyticsHandler.getInstance().getLastScreen().getName();

        final Map<Attribute, String> eventMap = new ArrayMap<Attribute, String>();
        
        eventMap.put(LocationEvent.RECENT_COUNT, recentsString);
        eventMap.put(LocationEvent.FAVORITE_COUNT, favoritesString);
        
        // Each flag is written as "yes" or "no", so all three keys are always present in the map.
        eventMap.put(LocationEvent.SEARCH_BY_RECENT, searchByRecent ? "yes" : "no");
        eventMap.put(LocationEvent.SEARCH_BY_FAVORITE, searchByFavorite ? "yes" : "no");
        eventMap.put(LocationEvent.SEARCH_BY_AUTOSUGGEST, searchByAutoSuggest ? "yes" : "no");
        
        eventMap.put(LocationEvent.PREVIOUS_SCREEN, previousScreen);
        return eventMap;
    }
}
