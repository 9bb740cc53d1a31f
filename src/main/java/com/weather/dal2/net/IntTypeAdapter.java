package com.weather.dal2.net;

/**
 * Parses a string as an {@link Integer}.
 */
public final class IntTypeAdapter extends DefaultNumberTypeAdapter<Integer> {

    /* (non-Javadoc)
     * @see com.weather.dal2.net.DefaultNumberTypeAdapter#parse(java.lang.String)
     */
    @Override
    protected Integer parse(String numberStr) {
        // Parsing through Double accepts decimal text and truncates it, so "3.7" gives 3 and "1e3"
        // gives 1000.
        return Double.valueOf(numberStr).intValue();
    }

}
