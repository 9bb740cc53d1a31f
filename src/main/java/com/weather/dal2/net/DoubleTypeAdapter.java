package com.weather.dal2.net;

/**
 * Parses a string as a {@link Double}.
 */
public final class DoubleTypeAdapter extends DefaultNumberTypeAdapter<Double> {

    /* (non-Javadoc)
     * @see com.weather.dal2.net.DefaultNumberTypeAdapter#parse(java.lang.String)
     */
    @Override
    protected Double parse(String numberStr) {
        // Accepts forms such as "1e3", "NaN" and "Infinity"; other non-numeric text throws
        // NumberFormatException.
        return Double.valueOf(numberStr);
    }

}
