package com.weather.dal2.net;

/**
 * Parses a string as a {@link Float}.
 */
public final class FloatTypeAdapter extends DefaultNumberTypeAdapter<Float> {

    /* (non-Javadoc)
     * @see com.weather.dal2.net.DefaultNumberTypeAdapter#parse(java.lang.String)
     */
    @Override
    protected Float parse(String numberStr) {
        // Values beyond float range become Infinity, and decimals round to the nearest float.
        return Float.valueOf(numberStr);
    }

}
