package com.weather.dal2.net;

/**
 * Parses a string as a {@link Long}.
 */
public final class LongTypeAdapter extends DefaultNumberTypeAdapter<Long> {

    /* (non-Javadoc)
     * @see com.weather.dal2.net.DefaultNumberTypeAdapter#parse(java.lang.String)
     */
    @Override
    protected Long parse(String numberStr) {
        // Parsing through Double truncates decimals, so "2.9" gives 2, and out-of-range values
        // clamp to Long bounds.
        return Double.valueOf(numberStr).longValue();
    }

}
